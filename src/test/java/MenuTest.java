/*
 * Checks the main menu and the screens reached from it or from a paused fight, painting frames one
 * at a time through Phone with one memory-store emulator shared by every test. mainMenu opens the
 * menu and plays the 16 frames after which it takes keys. Several tests reuse BattleTest.menuRow
 * and BattleTest.fight, so the row numbers and frame counts here match those helpers.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The main menu and the screens it and the fight open, begun behind the activation check.
 */
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start( "memory" );
    }

    static void mainMenu()
    {
        MainCanvas.setState( MainCanvas.STATE_MAIN_MENU );
        Phone.frames( 16 );
    }

    @Test
    public void theMainMenuTakesKeysOnceSettledWrapsAndActsAtFrame24()
    {
        MainCanvas.setState( MainCanvas.STATE_MAIN_MENU );
        // After 15 frames the rows are still moving, so the DOWN press is ignored; one more frame
        // makes the menu take keys.
        Phone.frames( 15 );
        Phone.press( MainCanvas.KEY_DOWN );
        assertEquals( "keys wait until the rows settle", 0, MainCanvas.menuIndex );
        Phone.frame();
        // Each key of the up group wraps row 0 to row 7 of the eight rows, and each key of the
        // down group wraps back to 0.
        int[] up = { MainCanvas.KEY_UP, MainCanvas.KEY_LEFT, MainCanvas.KEY_2, MainCanvas.KEY_4 };
        int[] down = { MainCanvas.KEY_DOWN, MainCanvas.KEY_RIGHT, MainCanvas.KEY_6, MainCanvas.KEY_8 };
        for( int i = 0; i < 4; i++ )
        {
            Phone.press( up[ i ] );
            assertEquals( 7, MainCanvas.menuIndex );
            Phone.press( down[ i ] );
            assertEquals( 0, MainCanvas.menuIndex );
        }
        // Each confirm key leaves the menu on frame 24: 16 frames before the press, seven more
        // still on the menu, and the eighth opens the character select.
        int[] confirms = { MainCanvas.KEY_SOFT_LEFT, MainCanvas.KEY_FIRE, MainCanvas.KEY_5 };
        for( int i = 0; i < 3; i++ )
        {
            mainMenu();
            Phone.press( confirms[ i ] );
            Phone.frames( 7 );
            assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
            Phone.frame();
            assertEquals( MainCanvas.STATE_CHARACTER_SELECT, MainCanvas.currentState );
        }
    }

    @Test
    public void settingsCycleTheDifficultyAndGoBack()
    {
        BattleTest.menuRow( 4 );
        assertEquals( MainCanvas.STATE_SETTINGS, MainCanvas.currentState );
        // The screen first shows the middle label; four presses step through 2, 0, 1 and 2, which
        // leaves roundIndex at 2.
        String[] labels = { "简单", "中等", "困难" };
        for( int i = 0; i < 4; i++ )
        {
            Phone.frame();
            assertTrue( Phone.shows( labels[ ( 1 + i ) % 3 ] ) );
            Phone.press( MainCanvas.KEY_FIRE );
        }
        assertEquals( 2, BattleCanvas.roundIndex );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
        // roundIndex is shared by later tests, so it goes back to 1.
        BattleCanvas.roundIndex = 1;
    }

    @Test
    public void helpTurnsItsFourPagesAndGoesBackToTheMenu()
    {
        BattleTest.menuRow( 5 );
        assertEquals( MainCanvas.STATE_HELP, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.shows( "操作说明" ) );
        // The right key and 6 both turn a page; four presses end on page 3, the last of the four,
        // so the fourth press turns no further.
        int[] next = { MainCanvas.KEY_RIGHT, MainCanvas.KEY_6, MainCanvas.KEY_RIGHT, MainCanvas.KEY_6 };
        for( int i = 0; i < 4; i++ )
        {
            Phone.press( next[ i ] );
            Phone.frame();
        }
        assertEquals( 3, MainCanvas.menuIndex );
        assertTrue( Phone.shows( "熟悉游戏操作设置" ) );
        // The left key and 4 each go back one page, from 3 to 1.
        Phone.press( MainCanvas.KEY_LEFT );
        Phone.press( MainCanvas.KEY_4 );
        assertEquals( 1, MainCanvas.menuIndex );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
    }

    @Test
    public void creditsScrollAndStartAgain()
    {
        BattleTest.menuRow( 6 );
        assertEquals( MainCanvas.STATE_CREDITS, MainCanvas.currentState );
        // In credits, menuIndex counts frames up to 240 and starts again at 0 on the next frame.
        Phone.frames( 240 );
        assertEquals( 240, MainCanvas.menuIndex );
        Phone.frame();
        assertEquals( 0, MainCanvas.menuIndex );
        assertTrue( Phone.shows( "工作室" ) );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
    }

    @Test
    public void theFightPausesAndItsMenuResumesHelpsOrLeaves()
    {
        BattleTest.fight( 1, 0, 1 );
        // The right soft key pauses: the clock does not move while paused, and a second press
        // resumes it, so one frame takes it down by one.
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        Phone.frame();
        assertTrue( Phone.shows( "暂停" ) );
        int clock = BattleCanvas.countdown;
        Phone.frames( 5 );
        assertEquals( "the fight stands still", clock, BattleCanvas.countdown );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        Phone.frame();
        assertEquals( clock - 1, BattleCanvas.countdown );

        // The left soft key opens the fight menu, which also holds the clock; fire on its first
        // row resumes the battle.
        Phone.press( MainCanvas.KEY_SOFT_LEFT );
        assertEquals( MainCanvas.STATE_FIGHT_MENU, MainCanvas.currentState );
        Phone.frames( 5 );
        assertEquals( clock - 1, BattleCanvas.countdown );
        Phone.press( MainCanvas.KEY_FIRE );
        assertEquals( MainCanvas.STATE_BATTLE, MainCanvas.currentState );

        Phone.frame();
        Phone.press( MainCanvas.KEY_SOFT_LEFT );
        // The second row opens help, whose right soft key returns to the fight menu; from there UP
        // and fire leave for the main menu.
        Phone.press( MainCanvas.KEY_DOWN );
        Phone.press( MainCanvas.KEY_FIRE );
        assertEquals( MainCanvas.STATE_HELP, MainCanvas.currentState );
        Phone.frame();
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( "help returns to the fight's menu", MainCanvas.STATE_FIGHT_MENU, MainCanvas.currentState );
        Phone.press( MainCanvas.KEY_UP );
        Phone.press( MainCanvas.KEY_FIRE );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
    }

    @Test
    public void anInterruptionReturnsToTheScreenWhereItLeft()
    {
        BattleTest.fight( 1, 0, 1 );
        int clock = BattleCanvas.countdown;
        // hideNotify and showNotify play an interruption such as a call: the fight then shows the
        // interruption pause with the clock held until a key such as 3 resumes it.
        MainCanvas.instance.hideNotify();
        MainCanvas.instance.showNotify();
        Phone.frames( 5 );
        assertTrue( Phone.shows( "来电暂停" ) );
        assertEquals( clock, BattleCanvas.countdown );
        Phone.press( MainCanvas.KEY_3 );
        assertEquals( MainCanvas.STATE_BATTLE, MainCanvas.currentState );
        Phone.frame();
        assertEquals( clock - 1, BattleCanvas.countdown );
    }

    @Test
    public void moreGamesHandsThePageToThePhoneAndTheMenuSlidesInAgain() throws Exception
    {
        final StringBuffer shown = new StringBuffer();
        // The emulator reports a platform request through Message, so the listener collects the
        // text it shows.
        Message.addListener( ( level, title, text, error ) -> shown.append( text ) );
        BattleTest.menuRow( 3 );
        // Waits up to two seconds, 20 ms at a time, for the request to be reported.
        for( int i = 0; i < 100 && shown.length() == 0; i++ ) Phone.sleep( 20 );
        assertTrue( shown.toString().contains( "http://localhost:8765/more" ) );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
        // The menu stays open with frameCounter back at 0, so its rows slide in again and 16
        // frames must pass before keys count.
        assertEquals( 0, MainCanvas.frameCounter );
        Phone.frames( 16 );
        // The menu is still on row 3, so three UP presses reach row 0, which opens the character
        // select.
        for( int i = 0; i < 3; i++ ) Phone.press( MainCanvas.KEY_UP );
        Phone.press( MainCanvas.KEY_FIRE );
        Phone.frames( 8 );
        assertEquals( MainCanvas.STATE_CHARACTER_SELECT, MainCanvas.currentState );
    }
}
