/*
 * Starts its own emulator with the game on the MIDlet class path and lets the game's thread run
 * the frames. Its classes then belong to the emulator's loader, so the test reaches every field
 * and method by reflection on that loader. It picks character 0 for both sides, sets the state
 * byte 13, waits for the second fighter and reads the first pixel of two cached images.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A mirror match, run as on a phone through MicroEmulator's own MIDlet class loader (the only one
 * with which BattleCanvas.loadRecoloredImage finds the image), with the game's own frame loop.
 */
public class MirrorMatchTest
{
    ClassLoader game;

    Field field( String className, String name ) throws Exception
    {
        // A class loaded by the test's own loader would be a different class with separate
        // statics, so every lookup goes through game.
        Field field = game.loadClass( className ).getDeclaredField( name );
        field.setAccessible( true );
        return field;
    }

    int colourOf( int imageId ) throws Exception
    {
        Image[] cache = (Image[]) field( "Sprites", "imageCache" ).get( null );
        int[] rgb = new int[ 1 ];
        cache[ imageId ].getRGB( rgb, 0, 1, 0, 0, 1, 1 );
        return rgb[ 0 ] & 0xFFFFFF;
    }

    @Test
    public void theSecondFighterIsRecolouredFromTheFirstsPalette() throws Exception
    {
        Headless.main( new String[] { "--rms", "memory", "--appclasspath", "target/classes", "GameMIDlet", "--propertiesjad", "src/main/game.jad" } );
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Object canvas = field( "MainCanvas", "instance" ).get( null );
        field( "MainCanvas", "pendingPick" ).set( canvas, new byte[] { 0, 0 } );
        field( "MainCanvas", "battleMode" ).setByte( null, (byte) 1 );
        game.loadClass( "MainCanvas" ).getDeclaredMethod( "setState", byte.class ).invoke( null, (byte) 13 );
        Field fighters = field( "BattleCanvas", "players" );
        // Polls for up to 10 seconds until the second fighter exists, then waits one more second
        // for its images to load.
        for( int i = 0; i < 100 && ( (Object[]) fighters.get( null ) )[ 1 ] == null; i++ ) Thread.sleep( 100 );
        Thread.sleep( 1000 );

        Object second = ( (Object[]) fighters.get( null ) )[ 1 ];
        // The second fighter of a mirror match uses sprite kind 45, and its image's first pixel is
        // the first fighter's image (42) recoloured.
        assertEquals( 45, field( "Fighter", "spriteKind" ).getByte( second ) );
        assertEquals( 0x337645, colourOf( 42 ) );
        assertEquals( 0x383376, colourOf( 45 ) );
    }
}
