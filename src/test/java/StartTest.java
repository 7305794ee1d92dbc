import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/**
 * The start: sound prompt, logo, the activation check and its request, and the more-games
 * screens.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start( "memory" );
    }

    static void billingAt( int port )
    {
        // Replaces the Billing-URL that initialize read from the JAD.
        StoryScreen.billingUrl = "http://localhost:" + port + "/activate";
    }

    /** Confirms the prompt and plays frames until the answer shows with its 返回 key. */
    static void confirm() throws InterruptedException
    {
        // STATE_ENDING_CREDITS is the pay prompt that handleStartKey opens when chargeMode is not
        // 0.
        MainCanvas.setState( MainCanvas.STATE_ENDING_CREDITS );
        Phone.frame();
        Phone.press( MainCanvas.KEY_SOFT_LEFT );
        assertEquals( MainCanvas.STATE_CONFIRM, MainCanvas.currentState );
        Phone.frame();
        // Confirming shows the wait text while the request runs in its own thread.
        assertTrue( Phone.shows( "请稍后" ) );
        // Up to 500 frames, each followed by 10 ms of sleep, for the answer screen.
        assertTrue( Phone.showsWithin( "返回", 500 ) );
    }

    @Test
    public void aSoundPromptGoesOnToTheLogoAndTheActivationPrompt() throws Exception
    {
        assertEquals( MainCanvas.STATE_SOUND_PROMPT, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.shows( "是否开启声音？" ) );
        // The right soft key turns sound off and the left turns it on; the left also goes on to
        // the logo, STATE_RESULT_WIN.
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertFalse( Options.soundEnabled );
        MainCanvas.setState( MainCanvas.STATE_SOUND_PROMPT );
        Phone.press( MainCanvas.KEY_SOFT_LEFT );
        assertTrue( Options.soundEnabled );
        assertEquals( MainCanvas.STATE_RESULT_WIN, MainCanvas.currentState );

        // The logo shows for 19 frames; the JAD's charge mode 1 then asks to pay 4 yuan.
        Phone.frames( 19 );
        assertEquals( MainCanvas.STATE_RESULT_WIN, MainCanvas.currentState );
        Phone.frame();
        assertEquals( MainCanvas.STATE_ENDING_CREDITS, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.texts.toString().contains( "4元" ) );

        // Charge mode 0 asks for a free activation instead; a key skips the logo.
        StoryScreen.chargeMode = 0;
        MainCanvas.setState( MainCanvas.STATE_RESULT_WIN );
        Phone.frame();
        Phone.press( MainCanvas.KEY_5 );
        // chargeMode is restored before asserting, so a failure here does not leave mode 0 for
        // later tests.
        StoryScreen.chargeMode = 1;
        assertEquals( MainCanvas.STATE_HELP_LIST, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.shows( "确定" ) );
    }

    @Test
    public void bWithNoServerTheNetworkErrorShowsWithItsReason() throws Exception
    {
        // Binding port 0 finds a free port; closing it leaves nothing listening there, so the
        // request fails to connect and run stores the exception's message.
        java.net.ServerSocket free = new java.net.ServerSocket( 0 );
        billingAt( free.getLocalPort() );
        free.close();
        confirm();
        assertTrue( Phone.shows( "联网错误" ) );
        assertTrue( Phone.shows( StoryScreen.errorMessage ) );
        // A failed request does not activate the game.
        assertEquals( 0, MainCanvas.unusedIndex );
    }

    @Test
    public void cPaidAnswerActivatesAndSavesAndTheNextStartSkipsThePrompt() throws Exception
    {
        HttpServer paid = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        paid.createContext( "/", exchange -> {
            // A 200 response with the one-byte body "0", the answer that run treats as paid,
            // setting difficulty and unusedIndex to 1 and saving.
            exchange.sendResponseHeaders( 200, 1 );
            OutputStream out = exchange.getResponseBody();
            out.write( '0' );
            out.close();
        } );
        paid.start();
        billingAt( paid.getAddress().getPort() );
        try
        {
            confirm();
        }
        finally
        {
            // Stopped even if confirm fails, so the port is freed.
            paid.stop( 0 );
        }
        assertTrue( Phone.shows( "游戏开通成功," ) );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        // The right soft key on the success screen goes on to the splash.
        assertEquals( MainCanvas.STATE_RESULT_LOSE, MainCanvas.currentState );

        // The activation is saved: loaded again, the logo goes straight on to the splash, the
        // title and the main menu.
        MainCanvas.unusedIndex = 0;
        // Both are cleared so that loadGame must bring the activation back from the record store.
        MainCanvas.difficulty = 0;
        MainCanvas.instance.gameWorld.loadGame();
        MainCanvas.setState( MainCanvas.STATE_RESULT_WIN );
        // Twenty frames of the logo, then twenty of the splash, lead to the press-any-key screen.
        Phone.frames( 20 );
        assertEquals( MainCanvas.STATE_RESULT_LOSE, MainCanvas.currentState );
        Phone.frames( 20 );
        assertEquals( MainCanvas.STATE_PRESS_ANY_KEY, MainCanvas.currentState );
        assertTrue( Phone.showsWithin( "按任意键", 8 ) );
        Phone.press( MainCanvas.KEY_1 );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
        // Clears the activation again, so later tests see an unactivated game.
        MainCanvas.unusedIndex = 0;
        MainCanvas.difficulty = 0;
    }

    @Test
    public void dMainMenuRowSevenLeadsToTheMoreGamesPage() throws Exception
    {
        for( int pass = 0; pass < 2; pass++ )
        {
            MainCanvas.setState( MainCanvas.STATE_MAIN_MENU );
            Phone.frames( 16 );
            // UP from row 0 wraps to row 7, the more-games screen.
            Phone.press( MainCanvas.KEY_UP );
            Phone.press( MainCanvas.KEY_FIRE );
            Phone.frames( 8 );
            assertEquals( MainCanvas.STATE_MORE_GAMES, MainCanvas.currentState );
            Phone.frame();
            assertTrue( Phone.shows( "返回" ) && Phone.shows( "继续" ) );
            // The first pass goes back with the left soft key and the menu opens again; the second
            // goes on with the right soft key to the exit screen.
            Phone.press( pass == 0 ? MainCanvas.KEY_SOFT_LEFT : MainCanvas.KEY_SOFT_RIGHT );
        }
        assertEquals( MainCanvas.STATE_MORE_GAMES_EXIT, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.shows( "访问" ) && Phone.shows( "退出" ) );
        final StringBuffer logged = new StringBuffer();
        Message.addListener( ( level, title, text, error ) -> logged.append( text ) );
        // The left soft key ("访问") hands the page to the phone; the listener waits up to two
        // seconds for the emulator to report it.
        Phone.press( MainCanvas.KEY_SOFT_LEFT );
        for( int i = 0; i < 100 && logged.length() == 0; i++ ) Phone.sleep( 20 );
        assertTrue( logged.toString().contains( "http://localhost:8765/more" ) );
        // The game is still the current MIDlet, so it did not quit when the page was handed over.
        assertTrue( MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet );
    }

    @Test
    public void zzTheStandInAnswersUnpaidAndItsPromptQuits() throws Exception
    {
        // Runs the billing server source under stubs in its own Java process on port 8766.
        Process standIn = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/BillingServer.java", "8766" ).start();
        try
        {
            // Blocks until the process writes its first byte, which the test takes as the server
            // being ready.
            standIn.getInputStream().read();
            billingAt( 8766 );
            confirm();
        }
        finally
        {
            standIn.destroy();
        }
        // "扣费失败" is the message for result code "1" in StoryScreen.resultMessages, and that answer
        // leaves the game unactivated.
        assertTrue( Phone.shows( "扣费失败" ) );
        assertEquals( 0, MainCanvas.unusedIndex );
        // The right soft key on the answer goes back to the pay prompt, and there its right soft
        // key ("退出") quits, so the game is no longer the current MIDlet.
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( MainCanvas.STATE_ENDING_CREDITS, MainCanvas.currentState );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertFalse( MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet );
    }
}
