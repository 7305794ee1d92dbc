import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas and runs the frame loop. Each frame counts frameCount up, paints
 * once (the game advances its logic inside paint) and sleeps delay milliseconds.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    static GameMIDlet instance;
    static int frameCount;
    static int delay = 100;

    MainCanvas canvas;
    Thread loop;

    protected void startApp()
    {
        if( canvas == null )
        {
            instance = this;
            canvas = new MainCanvas();
            Display.getDisplay( this ).setCurrent( canvas );
            MainCanvas.setState( MainCanvas.STATE_SOUND_PROMPT );
        }
        loop = new Thread( this );
        loop.start();
    }

    protected void pauseApp()
    {
        loop = null;
    }

    protected void destroyApp( boolean unconditional )
    {
        loop = null;
    }

    public void run()
    {
        while( loop == Thread.currentThread() )
        {
            frameCount++;
            canvas.repaint();
            canvas.serviceRepaints();
            try
            {
                Thread.sleep( delay );
            }
            catch( InterruptedException e )
            {
            }
        }
    }

    /**
     * Hands the more-games page to the phone, and quits only when the phone must close the MIDlet
     * before it can show the page.
     */
    public void openMoreGames()
    {
        try
        {
            if( platformRequest( getAppProperty( "More-Games-URL" ) ) ) quit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    static void quit()
    {
        instance.destroyApp( true );
        instance.notifyDestroyed();
    }
}
