/**
 * Settings chosen by the player.
 */
public class Options
{
    static boolean soundEnabled;
}
