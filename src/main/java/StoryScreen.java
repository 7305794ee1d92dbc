import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen and the activation check, the request that activates the game on the billing
 * server, and the two more-games screens. The settings come from the JAD.
 */
public class StoryScreen implements Runnable
{
    BattleCanvas world;

    static String billingUrl;
    /**
     * 0: activation without charge; otherwise the game is opened for prices[priceIndex] yuan.
     */
    static int chargeMode;
    static int priceIndex;
    static final int[] prices = { 1, 2, 4, 6, 8, 10 };
    /**
     * Rows of {result code, message} that the billing server may answer instead of "0" (paid).
     */
    static final String[][] resultMessages = {
        { "1", "扣费失败" },
        { "2", "余额不足" },
        { "3", "服务器忙,请稍后再试" }
    };
    static volatile boolean requestFinished;
    static int resultIndex;
    static String errorMessage;

    public StoryScreen( BattleCanvas world )
    {
        this.world = world;
    }

    public void initialize()
    {
        billingUrl = GameMIDlet.instance.getAppProperty( "Billing-URL" );
        chargeMode = Integer.parseInt( GameMIDlet.instance.getAppProperty( "Charge-Mode" ) );
        priceIndex = Integer.parseInt( GameMIDlet.instance.getAppProperty( "Price-Index" ) );
    }

    public void paintStart( Graphics g )
    {
        MainCanvas.instance.drawKeyAnim( g, MainCanvas.STATE_RESULT_WIN );
    }

    /**
     * An activated game (the saved byte MainCanvas.unusedIndex is 1) goes on to the splash; any
     * other goes to the prompt of its charge mode.
     */
    public void handleStartKey( int keyCode )
    {
        if( MainCanvas.unusedIndex == 1 ) MainCanvas.setState( MainCanvas.STATE_RESULT_LOSE );
        else MainCanvas.setState( chargeMode == 0 ? MainCanvas.STATE_HELP_LIST : MainCanvas.STATE_ENDING_CREDITS );
    }

    static void paintConfirm( Graphics g )
    {
        MainCanvas.drawWrappedText( "本游戏需要激活后才能使用,本次激活不收取任何费用。是否激活?", Camera.cameraX + 15, Camera.cameraY + 100, 0xFFFFFF, 1200, 13 );
        setSoftKeys( "确定", "退出" );
    }

    static void paintNotice()
    {
        MainCanvas.drawWrappedText( "开通本游戏需支付" + prices[ priceIndex ] + "元,开通后即可畅玩全部内容。是否开通?", Camera.cameraX + 15, Camera.cameraY + 100, 0xFFFFFF, 1200, 13 );
        setSoftKeys( "确定", "退出" );
    }

    /**
     * Sends the request in the background; requestFinished turns true once it is answered.
     */
    public void sendRequest()
    {
        requestFinished = false;
        new Thread( this ).start();
    }

    public void run()
    {
        HttpConnection connection = null;
        InputStream in = null;
        try
        {
            connection = (HttpConnection) Connector.open( billingUrl + "?mode=" + chargeMode + "&price=" + prices[ priceIndex ] );
            connection.setRequestMethod( HttpConnection.GET );
            if( connection.getResponseCode() != HttpConnection.HTTP_OK ) throw new Exception( "HTTP " + connection.getResponseCode() );
            in = connection.openInputStream();
            StringBuffer answer = new StringBuffer();
            for( int c = in.read(); c != -1; c = in.read() ) answer.append( (char) c );
            String code = answer.toString().trim();
            if( code.equals( "0" ) )
            {
                MainCanvas.difficulty = 1;
                MainCanvas.unusedIndex = 1;
                world.saveGame();
            }
            else
            {
                resultIndex = -1;
                errorMessage = "未知结果 " + code;
                for( int i = 0; i < resultMessages.length; i++ )
                {
                    if( resultMessages[ i ][ 0 ].equals( code ) ) resultIndex = i;
                }
            }
        }
        catch( Exception e )
        {
            resultIndex = -1;
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        try
        {
            if( in != null ) in.close();
            if( connection != null ) connection.close();
        }
        catch( Exception e )
        {
        }
        requestFinished = true;
    }

    static void setSoftKeys( String left, String right )
    {
        MainCanvas.instance.drawSoftKeys( left, right, Camera.cameraX, Camera.cameraY, 3000 );
    }

    public void paintMore( Graphics g )
    {
        MainCanvas.instance.drawBackground( 0 );
        MainCanvas.drawWrappedText( "更多精彩游戏,尽在游戏频道。按右软键继续。", Camera.cameraX + 15, Camera.cameraY + 120, 0xFFFFFF, 1200, 13 );
        setSoftKeys( "返回", "继续" );
    }

    public void paintMoreExit( Graphics g )
    {
        MainCanvas.instance.drawBackground( 0 );
        MainCanvas.drawWrappedText( "退出前去看看更多精彩游戏吗?", Camera.cameraX + 15, Camera.cameraY + 120, 0xFFFFFF, 1200, 13 );
        setSoftKeys( "访问", "退出" );
    }
}
