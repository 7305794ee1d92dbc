import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Progress kept in the record store SG2 across starts of the game, with the emulator's record
 * stores in files under a new home folder.
 */
public class SavedProgressTest
{
    @Test
    public void unlockedCharactersAreStillUnlockedAfterTheGameStartsAgain() throws Exception
    {
        System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString() );
        Phone.start( "file" );
        assertEquals( 0, BattleCanvas.saveData[ 1 ][ 0 ] );
        BattleCanvas.saveData[ 1 ][ 0 ] = 1;
        MainCanvas.instance.gameWorld.saveGame();
        GameMIDlet.quit();

        BattleCanvas.saveData[ 1 ][ 0 ] = 0;
        Phone.start( "file" );
        assertEquals( 1, BattleCanvas.saveData[ 1 ][ 0 ] );
        MainCanvas.battleMode = 0;
        MainCanvas.setState( MainCanvas.STATE_CHARACTER_SELECT );
        MainCanvas.selectedCharacter = 1;
        Phone.press( MainCanvas.KEY_FIRE );
        assertEquals( MainCanvas.STATE_VERSUS, MainCanvas.currentState );
    }
}
