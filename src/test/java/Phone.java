/*
 * A Graphics that records each string given to drawString in texts and passes the drawing calls it
 * overrides on to a 240×320 offscreen image, together with static helpers that drive the game.
 * start launches GameMIDlet headless, then pauseApp clears the loop field, so the game's thread
 * leaves its while loop, and join waits for it to end. From then on only frame paints, once per
 * call, counting GameMIDlet.frameCount up as the loop did. Tests use press for an instant key down
 * and up, and shows or showsWithin to check the last frame's texts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless launcher, stops its frame loop and then plays
 * the loop's frames itself, so a test decides when each frame is painted. The texts drawn in the
 * last frame are kept in texts.
 */
class Phone extends Graphics
{
    static final Vector texts = new Vector();
    static Phone screen;
    /**
     * Drawing goes to this image so that painting has a real target, though no test reads its
     * pixels.
     */
    final Graphics real = Image.createImage( 240, 320 ).getGraphics();

    static void start( String rms ) throws InterruptedException
    {
        // "--appclassloader system" loads the game with the test's own class loader, so the tests
        // can touch MainCanvas and BattleCanvas statics directly.
        Headless.main( new String[] { "--rms", rms, "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "src/main/game.jad" } );
        // The thread is saved before pauseApp, which sets loop to null.
        Thread loop = GameMIDlet.instance.loop;
        GameMIDlet.instance.pauseApp();
        loop.join();
        // Lets the emulator finish the paint the loop asked for last.
        sleep( 300 );
        screen = new Phone();
    }

    static void frame()
    {
        // Cleared before each paint, so shows answers for the latest frame only.
        texts.removeAllElements();
        GameMIDlet.frameCount++;
        MainCanvas.instance.paint( screen );
    }

    static void frames( int count )
    {
        for( int i = 0; i < count; i++ ) frame();
    }

    static void press( int key )
    {
        MainCanvas.instance.keyPressed( key );
        MainCanvas.instance.keyReleased( key );
    }

    static void sleep( long millis ) throws InterruptedException
    {
        Thread.sleep( millis );
    }

    /** Plays up to count frames until text is drawn. */
    static boolean showsWithin( String text, int count ) throws InterruptedException
    {
        for( int i = 0; i < count; i++ )
        {
            frame();
            if( shows( text ) ) return true;
            // The short sleep between frames gives background work, such as the billing request
            // thread, time to finish.
            sleep( 10 );
        }
        return false;
    }

    static boolean shows( String text )
    {
        return texts.contains( text );
    }

    public void drawString( String text, int x, int y, int anchor )
    {
        texts.addElement( text );
        real.drawString( text, x, y, anchor );
    }

    public void setFont( Font font ) { real.setFont( font ); }
    public void setColor( int rgb ) { real.setColor( rgb ); }
    public void setClip( int x, int y, int w, int h ) { real.setClip( x, y, w, h ); }
    public void translate( int x, int y ) { real.translate( x, y ); }
    public void fillRect( int x, int y, int w, int h ) { real.fillRect( x, y, w, h ); }
    public void drawRect( int x, int y, int w, int h ) { real.drawRect( x, y, w, h ); }
    public void fillRoundRect( int x, int y, int w, int h, int aw, int ah ) { real.fillRoundRect( x, y, w, h, aw, ah ); }
    public void drawRoundRect( int x, int y, int w, int h, int aw, int ah ) { real.drawRoundRect( x, y, w, h, aw, ah ); }
    public void fillArc( int x, int y, int w, int h, int start, int arc ) { real.fillArc( x, y, w, h, start, arc ); }
    public void drawArc( int x, int y, int w, int h, int start, int arc ) { real.drawArc( x, y, w, h, start, arc ); }

    public void drawRegion( Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor )
    {
        real.drawRegion( image, x, y, w, h, transform, dx, dy, anchor );
    }
}
