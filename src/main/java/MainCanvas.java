/*
 * Runs the game's screens as one state machine on a full-screen MIDP Canvas. currentState chooses
 * which draw routine paint runs and which branch keyPressed takes, and setState switches screens
 * while zeroing the per-screen counters. The draw routines here do not draw at once: they queue
 * sprites through Sprites, each with a z value, and flushSprites sorts that queue by z and draws
 * it at the end of every paint. menuIndex is shared by all screens, as a cursor on menus and as a
 * frame counter on timed screens, so each animated screen relies on setState having reset it.
 * Battle work is passed to BattleCanvas, the start, notice and more-games screens are passed to
 * StoryScreen, and key events also keep a bitmask of held keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores the one live canvas in instance, and most screen state is static, so it
 * is shared across the whole program rather than held per object.
 */
public final class MainCanvas extends Canvas
{
    /**
     * Many draw calls use the literals 120, 160, 240 and 320 directly, so these two constants and
     * those literals must change together for another screen size.
     */
    public static final int SCREEN_WIDTH = 240; //宽度
    public static final int SCREEN_HEIGHT = 320; //高度

    protected static final Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ); //小字体
    protected static final Font defaultFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    protected static final Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );

    /**
     * keyPressed and keyToFlag compare incoming key codes against these values. Directional and
     * soft keys use negative codes, and the digits use their character codes.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -21;
    public static final int KEY_SOFT_RIGHT = -22;
    public static final int KEY_FIRE = -5;
    public static final int KEY_CLEAR = -11;
    /**
     * The digit values are the character codes of '0' to '9' and of '*' and '#', which MIDP also
     * uses as its number-key codes. keyPressed often writes the bare numbers 50, 52, 53, 54 and 56
     * for keys 2, 4, 5, 6 and 8 in place of these names.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;

    /**
     * Each value is a case label in paint and keyPressed, so every value must be distinct. Any
     * state without a case there draws nothing and ignores keys, apart from the sprite flush at
     * the end of paint.
     */
    protected static final byte
        STATE_RESULT_WIN = -3,
        STATE_RESULT_LOSE = -2,
        STATE_SPLASH_INTRO = -1,
        STATE_PRESS_ANY_KEY = 0,
        STATE_LOADING = 1,
        STATE_MAIN_MENU = 2,
        STATE_HELP_MENU = 3,
        STATE_SETTINGS = 4,
        STATE_HELP = 5,
        STATE_BATTLE = 7,
        STATE_PAUSE = 9,
        STATE_CHARACTER_SELECT = 12,
        STATE_VERSUS = 13,
        STATE_TEXT_BOX = 14,
        STATE_CREDITS = 15,
        STATE_FIGHT_MENU = 16,
        STATE_OPTION_A = 19,
        STATE_CURTAIN_OPEN = 20,
        STATE_CURTAIN_CLOSE = 21,
        STATE_SOUND_PROMPT = 24,
        STATE_WIN = 25,
        STATE_LOSE = 26;

    /**
     * GameMIDlet opens on the sound prompt, STATE_SOUND_PROMPT, whose keys hand on to STATE_RESULT_WIN,
     * which paint hands to storyScreen.paintStart.
     */
    static byte currentState = STATE_RESULT_WIN; //当前状态
    /**
     * setState writes this value, so it always holds the screen that was left last. The back keys
     * in settings, help and more-games return here, and drawSettings shows the difficulty row only
     * when this is STATE_MAIN_MENU.
     */
    static byte previousState = STATE_RESULT_WIN; //上一状态
    /**
     * This is the row cursor on the main, fight and help menus and the frame counter on splash,
     * versus, loading, curtain, credits and ending screens. setState zeroes it, so returning to a
     * menu always starts on row 0.
     */
    static int menuIndex = 0;
    static byte unusedIndex;
    /**
     * This holds the opponent's index, the second entry of pendingPick, set by queuePick, by the
     * random pick and by the two-player countdown.
     */
    static int selectedIndex = 1;
    /**
     * Copied from main menu rows 0 to 2. Mode 0 takes opponents from the fixed order in
     * setPickOrder. Mode 1 lets two characters be picked in turn. Mode 2 chooses the opponent at
     * random.
     */
    static byte battleMode = 0;
    BattleCanvas gameWorld;
    static MainCanvas instance;
    StoryScreen storyScreen;
    /**
     * This is the main menu's slide timer. It counts to 16 while rows slide in, then to 24 while a
     * chosen entry slides out.
     */
    static int frameCounter;
    /**
     * Set when a main-menu entry is confirmed. While it is true, menu keys are ignored and the
     * rows slide left. drawMainMenu clears it on frame 24, just before acting on the entry.
     */
    static boolean transitioning;
    /**
     * This is the cursor on the character screen, always kept in 0..4 by the wrapping up and down
     * keys.
     */
    static int selectedCharacter;
    /**
     * This drives the slide of the selected portrait and stops at 3. The up and down keys set it
     * back to 0 so that each new portrait slides in again.
     */
    static int slideOffset = 0;
    /**
     * In mode 1 this counts the painted frames between the second pick and the switch to the
     * versus screen.
     */
    static int countdown;
    /**
     * -1 means no pick yet. The back key clears picks in reverse order.
     */
    static int firstPick;
    static int secondPick;
    /**
     * One row per character, passed whole to addShortRegionSprite for image 30. In each row the
     * first value plus the third equals the next row's first value (28 + 34 = 62, 62 + 35 = 97),
     * so the rows sit side by side in one strip.
     */
    short[][] characterPositions = { { 0, 0, 28, 66 }, { 28, 0, 34, 66 }, { 62, 0, 35, 92 }, { 97, 0, 33, 66 }, { 130, 0, 30, 66 } };
    int frameTick = 0;
    int marginY = 40;
    static int animPhase = 0;
    /**
     * drawHelp shows seven entries per page. The 26 entries give (26 - 1) / 7 + 1 = 4 pages, and
     * the last page holds entries 21 to 25, so it has only five lines.
     */
    static final String HELP_TEXTS[] = //帮助文本
    {
        "操作说明",
        "方向键左/数字键4:", "左移",
        "方向键右/数字键6:", "右移",
        "双击可快速移动",
        "方向键上/数字键2:", "跳跃",
        "数字键1/数字键3:", "左跳/右跳",
        "数字键5:攻击",
        "数字键7:技能1",
        "数字键8:技能2",
        "数字键9:技能3",
        "左软键:确定",
        "右软键:返回",
        "生死模式下选择某",
        "个角色通关后将顺",
        "序开启下个人物",
        "",
        "对战模式玩家可自",
        "由选择已开通人物",
        "作为对手",
        "",
        "小试身手专为玩家",
        "熟悉游戏操作设置"
    };
    /**
     * This is the highest main-menu row, and drawMainMenu's animState array must keep lastMenuRow
     * + 1 entries.
     */
    final int lastMenuRow = 7;
    /**
     * drawHelp sets this on every paint, and the help keys read it. Before the first help paint it
     * is 0, so the right key cannot move past page 0.
     */
    private int pageCount;

    /**
     * Seven lines, drawn 20 pixels apart by drawCredits and scrolled upward as a block.
     */
    private static final String[] CREDIT_LINES = {
        "示例互动娱乐",
        "工作室",
        "客服电话:", "12345678900",
        "E-MAIL:", "support", "@mail.example"
    };
    static byte fadeLevel;
    /**
     * This is one row of the table in setPickOrder, and orderIndex walks through it.
     */
    byte[] pickOrder; // 对战玩家选人顺序 - selection order for battle
    int orderIndex; //索引
    /**
     * Holds {player, opponent}, which drawSplashBattle uses as indexes into characterPositions, so
     * both values must be in 0..4.
     */
    byte[] pendingPick; //待确认选人
    byte volume = 0;

    static final byte
        OPTION_COUNT = 8,
        OPTION_MAX = 2;

    /**
     * Text box state: textStart is the first character of the current 16-character page, and
     * textEnd is one past the last character revealed so far.
     */
    static String scrollText; //滚动文字
    static int textStart;
    static int textEnd;
    static int textBoxHeight;

    public boolean menuLocked = false;

    protected static final byte
        STATE_INTERRUPTED = 50,
        STATE_ENDING_CREDITS = 53,
        STATE_CONFIRM = 51,
        STATE_HELP_LIST = 52,
        STATE_MORE_GAMES = 70,
        STATE_MORE_GAMES_EXIT = 71;

    /**
     * Set by hideNotify. It keeps a second hide from writing over savedState, and a key press on
     * the interruption screen clears it again.
     */
    boolean paused; //暂停
    /**
     * Holds the screen to resume after an interruption. It is restored directly, not through
     * setState, so that screen's counters survive.
     */
    byte savedState;
    /**
     * One bit per held key, built from keyToFlag. Keys without a mapping change nothing here.
     */
    static int keyFlags; //键值
    /**
     * On the confirm screen this selects the outcome: 1 shows the activation success text and
     * sends the back key to STATE_RESULT_LOSE, and any other value shows the request's result
     * message and returns to previousState.
     */
    static int difficulty = 0;

    /**
     * Order of setup: full-screen mode and instance come first, then the battle world is built and
     * its save loaded, and only then is the StoryScreen built around that same world and
     * initialised.
     */
    public MainCanvas()
    {
        setFullScreenMode(true);
        instance = this;

        gameWorld = new BattleCanvas();
        gameWorld.loadGame();
        storyScreen = new StoryScreen(gameWorld);
        storyScreen.initialize();
    }

    /**
     * Every screen change goes through here, and it zeroes all shared counters. Returning with
     * setState(previousState) makes previousState the screen just left. For example, settings
     * entered from the main menu go back to the main menu with previousState set to
     * STATE_SETTINGS.
     */
    public static void setState( byte newState )
    {
        menuIndex = 0;
        previousState = currentState;
        currentState = newState;
        slideOffset = 0;
        fadeLevel = 0;
        animPhase = 0;
        frameCounter = 0;
    }

    //主菜单界面
    private void drawMainMenu( int cameraX, int cameraY, int zOrder )
    {
        Sprites.addImageSprite( 6, cameraX, cameraY, 20, (byte) 0, zOrder );

        int animStep = Math.min( frameCounter, 3 );
        // Row i draws label frame animState[i] from the 18-pixel strip in image 26, centred in its
        // 90-pixel button (75 + (90 - 62) / 2 = 89). The selected row uses the second 26-pixel
        // button frame. The array must keep eight entries, matching the 0..lastMenuRow range of
        // menuIndex.
        byte[] animState = { 0, 1, 2, 9, 4, 3, 5, 6 };
        // ANIM_PERIOD is the horizontal gap in pixels between rows during a slide, and ITEM_GAP is
        // the vertical step between rows. For example, row 7 lies at y 15 + 27 * 7 = 204.
        final int ANIM_PERIOD = 50; //动画周期
        final int MENU_ANIM_OFFSET = 240;
        final int ITEM_GAP = 27;
        // Frames 0 to 3 draw only the background.
        if( frameCounter > 3 )
        {
            if( !transitioning )
            {
                final int ANIM_START = 4;
                // Slide-in x is 240 + (i - (frameCounter - 4)) * 50, clamped to at least 75. Row 0
                // reaches 75 by frame 8. Row 7 is at 190 on frame 12 and at 75 from frame 14, so
                // the rows arrive top first.
                int phaseShift = ( frameCounter - ANIM_START );
                for( int i = 0; i < animState.length; i++ )
                {
                    Sprites.addRegionSprite( 27,
                            Math.max( cameraX + 120 - 45, cameraX + MENU_ANIM_OFFSET + ( i - phaseShift ) * ANIM_PERIOD ),
                            cameraY + 15 + ITEM_GAP * i,
                            0,
                            26 * ( ( i == menuIndex ) ? 1 : 0 ),
                            90, 26,
                            20, (byte) 0, zOrder );

                    Sprites.addRegionSprite( 26,
                            Math.max( cameraX + 120 - 31, cameraX + MENU_ANIM_OFFSET + ( i - phaseShift ) * ANIM_PERIOD ),
                            cameraY + 15 + ITEM_GAP * i + 4,
                            0,
                            18 * animState[ i ],
                            62,
                            18,
                            20, (byte) 0, zOrder );
                }
            }
            else
            {
                // Slide-out x is 75 + min(0, (i - (frameCounter - 14)) * 50), floored at -91, just
                // past the left edge for a 90-pixel button. On frame 16, rows 0, 1 and 2 sit at
                // -25, 25 and 75, so the top rows leave first.
                final int ANIM_START = 14; //动画开始
                for( int i = 0; i < animState.length; i++ )
                {
                    int phaseShift = ( frameCounter - ANIM_START );
                    Sprites.addRegionSprite( 27,
                            Math.max( cameraX - 91, cameraX + 120 - 45 + Math.min( 0, ( i - phaseShift ) * ANIM_PERIOD ) ),
                            cameraY + 15 + ITEM_GAP * i,
                            0,
                            26 * ( ( i == menuIndex ) ? 1 : 0 ),
                            90, 26,
                            20, (byte) 0, zOrder );

                    Sprites.addRegionSprite( 26,
                            Math.max( cameraX - 91 + 11, cameraX + 120 - 31 + Math.min( 0, ( i - phaseShift ) * ANIM_PERIOD ) ),
                            cameraY + 15 + ITEM_GAP * i + 4,
                            0,
                            18 * animState[ i ],
                            62,
                            18,
                            20, (byte) 0, zOrder );
                }
            }
        }
        // The counter stops at 16 once the rows are in place and runs on only while transitioning,
        // which gives eight more frames for the slide-out.
        if( frameCounter < 16 ) frameCounter++;
        else if( transitioning )
        {
            final int TRANSITION_DELAY = 8;
            frameCounter++;
            if( frameCounter == 16 + TRANSITION_DELAY )
            {
                transitioning = false;
                switch( menuIndex )
                {
                    case 0:
                    case 1:
                    case 2:
                    {
                        // Rows 0 to 2 become battleMode directly. Mode 1 also arms the three-frame
                        // countdown and clears both picks, because drawCharacterSelect reads them.
                        battleMode = (byte) ( menuIndex );
                        setState( STATE_CHARACTER_SELECT ); //选择角色
                        if( battleMode == 1 )
                        {
                            countdown = 3;
                            firstPick = secondPick = -1; //首选-1,二选-1
                        }
                    }
                    break;
                    // This entry stays on the main menu. Zeroing frameCounter makes the rows slide
                    // in again, and the key guard in keyPressed stays closed until frame 16.
                    case 3:
                        frameCounter = 0;
                        GameMIDlet.instance.openMoreGames();
                        break;
                    case 4: // options
                        setState( STATE_SETTINGS ); //设置
                        break;
                    case 5:
                        setState( STATE_HELP );
                        break;
                    case 6:
                        setState( STATE_CREDITS ); //制作名单
                        break;
                    case 7:
                        setState( STATE_MORE_GAMES );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Three-entry menu drawn over the battle in STATE_FIGHT_MENU. menuIndex 0..2 picks the row,
     * with the wrap kept in keyPressed. Rows are 25 pixels apart from y 40, and two arrow images
     * mark the selected one.
     */
    private void drawFightMenu( int cameraX, int cameraY )
    {
        // Rows are 25 pixels apart from y 40, so the rows sit at y 40, 65 and 90.
        final int MENU_OFFSET_DELTA = 25;
        // drawPanel fills the screen at z 3000, above the battle sprites that paint has already
        // queued.
        drawPanel( cameraX, cameraY, 3000 );

        // Label frames from the strip in image 26. Frame 3 is also the main menu's help label, and
        // fight-menu row 1 leads to STATE_HELP.
        byte[] indices = { 7, 3, 8 };
        for( int i = 0; i < indices.length; i++ )
        {
            Sprites.addRegionSprite( 26,
                    cameraX + 120 - 31,
                    cameraY + 40 + MENU_OFFSET_DELTA * i,
                    0,
                    18 * indices[ i ],
                    62,
                    18,
                    20, (byte) 0, 3000 );
        }
        // The same arrow image is placed on each side of the selected row, at x 62 and x 162. The
        // right copy is drawn with transform argument 1.
        Sprites.addImageSprite( 76,
                cameraX + 120 - 43 - 15,
                cameraY + 40 + MENU_OFFSET_DELTA * menuIndex + 1,
                20, (byte) 0, 3000 );
        Sprites.addImageSprite( 76,
                cameraX + 120 + 42,
                cameraY + 40 + MENU_OFFSET_DELTA * menuIndex + 1,
                20, (byte) 1, 3000 );
    }

    //背景填充
    public void drawBackground( int color )
    {
        // Covers the whole screen at the camera position with z 0, so every other sprite queued in
        // the frame is drawn on top of it.
        Sprites.addFilledShape( (byte) 1,
                Camera.cameraX,
                Camera.cameraY,
                SCREEN_WIDTH,
                SCREEN_HEIGHT,
                true,
                20,
                color, 0 );
    }

    /**
     * Shows one full-screen image on white for 19 frames: menuIndex is pre-incremented to 1..19,
     * and on the 20th call a key-0 press is sent. What that press does depends on keyPressed. For
     * STATE_RESULT_LOSE it frees image 78 and opens STATE_PRESS_ANY_KEY.
     */
    void drawKeyAnim( Graphics g, int state )
    {
        switch( state )
        {
            // paint sends STATE_RESULT_WIN to storyScreen.paintStart, so this branch runs only
            // when drawKeyAnim is called directly with that state.
            case STATE_RESULT_WIN:
                if( ( ++menuIndex ) < 20 )
                {
                    drawBackground( 0xffffff );
                    Sprites.addImageSprite( 28, 120, 160, 3, (byte) 0, 20 );
                }
                else
                {
                    keyPressed( KEY_0 );
                }
                break;
            case STATE_RESULT_LOSE:
                if( ( ++menuIndex ) < 20 )
                {
                    drawBackground( 0xffffff );
                    Sprites.addImageSprite( 78, 120, 160, 3, (byte) 0, 20 );
                }
                else
                {
                    keyPressed( KEY_0 );
                }
                break;
            case STATE_SPLASH_INTRO:
                if( ( ++menuIndex ) < 20 )
                {
                    drawBackground( 0xffffff );
                    Sprites.addImageSprite( 7, 120, 160, 3, (byte) 0, 20 );
                }
                else
                {
                    keyPressed( KEY_0 );
                }
                break;
            default:
                break;
        }
    }

    //选择角色界面
    private void drawCharacterSelect( int cameraX, int cameraY )
    {
        final int MENU_BASE_Y = 26;
        final int MENU_OFFSET_DELTA = 28;
        final int XBIAS = 30;
        final int OFFSET = 13;
        // The background goes at z 0 and every other sprite on this screen at z 1.
        Sprites.addImageSprite( 6, cameraX, cameraY, 20, (byte) 0, 0 );
        //角色头像,未解锁的显示为锁定图标
        for( int i = 0; i < 5; i++ )
        {
            // A zero in the first save field marks a locked character, shown with frame 5 of image
            // 16 in place of its own icon.
            int iconIndex = ( BattleCanvas.saveData[ i ][ 0 ] != 0 ) ? i : 5;
            // Icons step 28 pixels down from y 26 and shift 13 pixels right on odd rows. For
            // example, character 3 sits at (43, 110) from the camera.
            Sprites.addRegionSprite( 16,
                    cameraX + XBIAS + OFFSET * ( i % 2 ),
                    cameraY + MENU_BASE_Y + MENU_OFFSET_DELTA * i,
                    25 * iconIndex,
                    0,
                    25,
                    38,
                    20, (byte) 0, 1 );
        }
        //特写选中的角色
        if( BattleCanvas.saveData[ selectedCharacter ][ 0 ] != 0 )
        {
            // The portrait starts at x 240 and moves 15 pixels per frame for three frames, ending
            // at 195. A locked character shows no portrait.
            Sprites.addShortRegionSprite( 30,
                    cameraX + 240 - 15 * slideOffset,
                    cameraY + 55,
                    characterPositions[ selectedCharacter ],
                    20, (byte) 0, 1 );
            if( slideOffset < 3 ) slideOffset++;
        }
        //选中框
        Sprites.addRegionSprite( 15,
                cameraX + XBIAS + OFFSET * ( selectedCharacter % 2 ) - 3,
                cameraY + MENU_BASE_Y + MENU_OFFSET_DELTA * selectedCharacter - 3,
                31 * ( GameMIDlet.frameCount % 4 ),
                0,
                31,
                44,
                20, (byte) 0, 1 );
        if( battleMode == 1 )
        {
            // The first pick's marker sits 11 pixels into its icon and the second pick's marker 22
            // pixels in, using the two 13-pixel frames of image 41.
            if( firstPick != -1 )
            {
                Sprites.addRegionSprite( 41,
                        cameraX + XBIAS + OFFSET * ( firstPick % 2 ) + 14,
                        cameraY + MENU_BASE_Y + MENU_OFFSET_DELTA * firstPick + 11,
                        0,
                        0,
                        13,
                        10,
                        20, (byte) 0, 1 );
            }
            if( secondPick != -1 )
            {
                Sprites.addRegionSprite( 41,
                        cameraX + XBIAS + OFFSET * ( secondPick % 2 ) + 14,
                        cameraY + MENU_BASE_Y + MENU_OFFSET_DELTA * secondPick + 22,
                        13,
                        0,
                        13,
                        10,
                        20, (byte) 0, 1 );
            }
            // The countdown runs only in paint, so the versus screen opens three painted frames
            // after the second pick, leaving both markers visible for that long.
            if( secondPick != -1 && countdown > 0 )
            {
                countdown--;
                if( countdown == 0 )
                {
                    Sprites.clearAllImages();
                    pendingPick = new byte[]{ (byte) firstPick, (byte) secondPick };
                    selectedIndex = secondPick;
                    setState( STATE_VERSUS );
                }
            }
        }
    }

    /**
     * Splits text into rows of chunkSize characters, 18 pixels apart. "ABCDEFGHIJ" with a chunk
     * size of 4 gives rows of 4, 4 and 2 characters at y, y + 18 and y + 36. Empty text still
     * queues one empty row, and chunkSize must be positive or the loop never advances.
     */
    public static void drawWrappedText( final String text, int x, int y, int color, int zOrder, int chunkSize )
    {
        final int STRING_LENGTH = text.length();
        int startOffset = 0;
        int i = 0;
        int endOffset = 0;
        do
        {
            endOffset = Math.min( startOffset + chunkSize, STRING_LENGTH );
            Sprites.addTextSprite( (byte) 4, text.substring( startOffset, endOffset ), x, y + i++ * 18, 20,
                    color, zOrder );
            startOffset = endOffset;
        }
        while( endOffset < STRING_LENGTH );
    }

    public void drawPressAnyKey( int cameraX, int cameraY, int zOrder )
    {
        Sprites.addImageSprite( 32, cameraX, cameraY, 20, (byte) 0, zOrder );

        final int N = 3;

        if( menuIndex > N )
        {
            final int FRAME_DELAY = 4;
            //闪烁显示
            if( ( GameMIDlet.frameCount % FRAME_DELAY ) / ( FRAME_DELAY / 2 ) == 0 )
                Sprites.addTextSprite( (byte) 4, "按任意键", cameraX + 120, cameraY + SCREEN_HEIGHT - 40, 17, 0xFFFFFF, zOrder );
        }

        // The counter stops at 20. keyPressed ignores keys until it reaches 4, the same frame on
        // which the prompt first appears.
        if( menuIndex < 20 ) menuIndex++;
    }

    /**
     * Runs the current screen's draw routine, which mostly queues sprites, then draws the whole
     * queue in z order. Several draw routines also advance their own state, so screens move
     * forward at the paint rate.
     */
    protected void paint( Graphics g )
    {
        g.setFont( smallFont );

        switch( currentState )
        {
            case STATE_RESULT_WIN:
                storyScreen.paintStart( g );
                break;
            case STATE_RESULT_LOSE:
                drawKeyAnim( g, STATE_RESULT_LOSE );
                break;
            case STATE_SPLASH_INTRO:
                drawKeyAnim( g, STATE_SPLASH_INTRO );
                break;
            case STATE_PRESS_ANY_KEY:
                drawPressAnyKey( Camera.cameraX, Camera.cameraY, 10 );
                break;
            case STATE_LOADING:
                drawLoading();
                break;
            case STATE_MAIN_MENU:
                drawMainMenu( Camera.cameraX, Camera.cameraY, 0 );
                break;
            case STATE_SETTINGS:
                drawSettings( g, Camera.cameraX, Camera.cameraY );
                break;
            case STATE_HELP:
                drawHelp( g, Camera.cameraX, Camera.cameraY );
                break;
            case STATE_BATTLE:
                // The battle logic runs from paint, once before each battle draw.
                gameWorld.update();
                gameWorld.paint( g );
                break;
            case STATE_PAUSE:
                // Only the word itself is queued here, at z 100.
                Sprites.addTextSprite( (byte) 4, "暂停", Camera.cameraX + 120, Camera.cameraY + 320 - 160, 17, 0xffffff, 100 );
                break;
            case STATE_CHARACTER_SELECT:
                drawCharacterSelect( Camera.cameraX, Camera.cameraY );
                break;
            case STATE_VERSUS:
                drawSplashBattle( Camera.cameraX, Camera.cameraY );
                break;
            case STATE_TEXT_BOX:
                // The text box is anchored to the bottom edge of the screen.
                drawText( 0, 320 );
                break;
            case STATE_CREDITS:
                drawCredits( g, Camera.cameraX, Camera.cameraY );
                break;
            case STATE_FIGHT_MENU:
                // The battle is drawn without update, so it stays frozen behind the menu.
                gameWorld.paint( g );
                drawFightMenu( Camera.cameraX, Camera.cameraY );
                break;
            case STATE_CURTAIN_OPEN:
                // The battle is drawn under the opening bars so that it shows through as they
                // shrink.
                gameWorld.paint( g );
                animateOut();
                break;
            case STATE_CURTAIN_CLOSE:
                animateIn();
                break;
            case STATE_SOUND_PROMPT:
                drawSoundPrompt();
                break;
            case STATE_WIN:
                drawWin( Camera.cameraX, Camera.cameraY );
                break;
            case STATE_LOSE:
                drawLose( Camera.cameraX, Camera.cameraY );
                break;
            case STATE_INTERRUPTED:
                drawBackground( 0 );
                Sprites.addTextSprite( (byte) 4, "来电暂停", Camera.cameraX + 120, Camera.cameraY + 320 / 2 - 10, 17, 0xffffff, 1 );
                Sprites.addTextSprite( (byte) 4, "按任意键继续", Camera.cameraX + 120, Camera.cameraY + 320 / 2 + 20, 17, 0xffffff, 1 );
                break;
            case STATE_CONFIRM:
                g.translate( 0, 0 );
                drawBackground( 0 );
                drawEnding( 0, 0 );
                break;
            case STATE_HELP_LIST:
                g.translate( 0, 0 );
                drawBackground( 0 );
                StoryScreen.paintConfirm( g );
                break;
            case STATE_ENDING_CREDITS:
                g.translate( 0, 0 );
                drawBackground( 0 );
                StoryScreen.paintNotice();
                break;
            case STATE_MORE_GAMES:
                storyScreen.paintMore( g );
                break;
            case STATE_MORE_GAMES_EXIT:
                storyScreen.paintMoreExit( g );
                break;
            default:
                break;
        }
        flushSprites( g );
    }

    //设置界面
    public void drawSettings( Graphics g, int cameraX, int cameraY )
    {
        drawPanel( cameraX, cameraY, 3000 );
        Sprites.addTextSprite( (byte) 4, "设置选项", 121 + cameraX, 10 + cameraY, 17, 0xffffff, 3000 );
        if( previousState == STATE_MAIN_MENU )
        {
            Sprites.addTextSprite( (byte) 4, "难度", 110 + cameraX, 70 + cameraY, 24, 0xffffff, 3000 );
            Sprites.addTextSprite( (byte) 4, new String[]{ "简单", "中等", "困难" }[ BattleCanvas.roundIndex ], 130 + cameraX, 70 + cameraY, 20, 0xff0000, 3000 );
        }
        drawSoftKeys( "确定", "返回", cameraX, cameraY, 3000 );
    }

    //帮助
    private void drawHelp( Graphics g, int cameraX, int cameraY )
    {
        drawPanel( cameraX, cameraY, 3000 );
        // Recomputed on every paint. With 26 entries it is 4.
        pageCount = ( HELP_TEXTS.length - 1 ) / 7 + 1;
        // Brings any out-of-range page back into range, for example -1 becomes (-1 + 4) % 4 = 3.
        if( menuIndex >= pageCount || menuIndex < 0 ) menuIndex = ( menuIndex + pageCount ) % pageCount;
        final int OFFSET = menuIndex * 7;
        Sprites.addTextSprite( (byte) 4, "游戏帮助", cameraX + 120 + 1, cameraY + 30, 17, 0xffffff, 3000 );
        // The second bound stops short on the last page, which here has five entries.
        for( int i = 0; i < 7 && OFFSET + i < HELP_TEXTS.length; i++ )
        {
            Sprites.addTextSprite( (byte) 4, HELP_TEXTS[ OFFSET + i ], cameraX + 120, cameraY + 55 + 30 * i, 17, 0xffffff, 3000 );
        }
        //翻页箭头
        if( menuIndex != 0 ) Sprites.addTextSprite( (byte) 4, "<<", cameraX + 119, cameraY + 280, 24, 0xffffff, 3000 );
        // Anchor 24 places the "<<" arrow's right edge at x 119, and anchor 20 places the ">>"
        // arrow's left edge at x 121, so the pair meets at the centre.
        if( menuIndex != pageCount - 1 ) Sprites.addTextSprite( (byte) 4, ">>", cameraX + 121, cameraY + 280, 20, 0xffffff, 3000 );
        drawSoftKeys( "确定", "返回", cameraX, cameraY, 3000 );
    }

    /**
     * This is an opaque black full-screen fill at the given z, used as the base for overlay
     * screens.
     */
    public void drawPanel( int cameraX, int cameraY, int zOrder )
    {
        Sprites.addFilledShape( (byte) 1, cameraX, cameraY, 240, 320, true, 20, 0x000000, zOrder );
    }

    /**
     * 制作人员名单,向上滚动显示
     * @param g
     * @param cameraX
     * @param cameraY
     */
    private void drawCredits( Graphics g, int cameraX, int cameraY )
    {
        Sprites.addFilledShape( (byte) 1, cameraX, cameraY, 240, 320, true, 20, 0x000000, 0 );
        for( int i = 0; i < CREDIT_LINES.length; i++ )
        {
            // Each line starts at the bottom edge and moves up 2 pixels per frame. Line i is at y
            // 320 - 2 * menuIndex + 20 * i.
            Sprites.addTextSprite( (byte) 4, CREDIT_LINES[ i ], cameraX + 120, cameraY + SCREEN_HEIGHT - menuIndex * 2 + i * 20, 17, 0xffffff, 1 );
        }

        // The limit is (320 + 7 * 20) / 2 + 10 = 240. At that frame the last line is at 320 - 480
        // + 120 = -40, above the screen, so the scroll restarts from the bottom.
        if( ++menuIndex > ( SCREEN_HEIGHT + CREDIT_LINES.length * 20 ) / 2 + 10 )
            menuIndex = 0;
        drawSoftKeys( "", "返回", cameraX, cameraY, 3000 );
    }

    /**
     * Returns true when both codes are 1, or when the first is not 1 and the second is 0. For
     * example, (1, 1) and (2, 0) give true, and (1, 0) gives false.
     */
    public boolean checkKeyPair( int keyCode1, int keyCode2 )
    {
        return ( keyCode1 == 1 ) ? ( keyCode2 == 1 ) : ( keyCode2 == 0 );
    }

    public void keyReleased( int keyCode )
    {
        // The held bit is cleared before the battle sees the release, so BattleCanvas reads the
        // updated mask.
        clearFlag( keyCode );
        switch( currentState )
        {
            case STATE_BATTLE:
                gameWorld.onKeyReleased( keyCode );
                break;
            default:
                break;
        }
    }

    public void keyPressed( int keyCode )
    {
        // The bit is set before any handler runs, so isFlagSet already reports the key being
        // pressed.
        setFlag( keyCode );

        switch( currentState )
        {
            case STATE_RESULT_WIN:
                storyScreen.handleStartKey( keyCode );
                break;
            case STATE_RESULT_LOSE:
                Sprites.clearImage( 78 );
                setState( STATE_PRESS_ANY_KEY );
                break;
            case STATE_PRESS_ANY_KEY:
                // On this screen menuIndex is a frame counter, so this guard enforces a short
                // delay before the prompt can be dismissed.
                if( menuIndex < 4 ) return;
                setState( STATE_MAIN_MENU );
                break;
            case STATE_MAIN_MENU:
            {
                // Keys are dropped while rows slide in and during the confirm slide-out, so
                // menuIndex cannot change after an entry is chosen.
                if( ( frameCounter < 16 ) || transitioning ) return;
                switch( keyCode )
                {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        transitioning = true;
                        break;
                    case KEY_RIGHT:
                    case KEY_DOWN:
                    case 54:
                    case 56:
                        // Eight entries, 0..lastMenuRow, wrapping at both ends.
                        menuIndex = ( menuIndex + 1 > lastMenuRow ? 0 : menuIndex + 1 );
                        break;
                    case KEY_LEFT:
                    case KEY_UP:
                    case 50:
                    case 52:
                        menuIndex = ( menuIndex - 1 < 0 ? lastMenuRow : menuIndex - 1 );
                        break;
                    default:
                        break;
                }
            }
            break;
            case STATE_SETTINGS:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        setState( previousState );
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // Cycles 0, 1, 2, 0 and matches the three labels drawn by drawSettings.
                        BattleCanvas.roundIndex = ( BattleCanvas.roundIndex + 1 ) % 3;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_HELP:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // Each of these keys returns. After a visit from the fight menu, that menu
                        // reopens on row 0, because setState zeroes menuIndex.
                        setState( previousState );
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // Paging here is clamped, unlike the wrap in drawHelp.
                        if( menuIndex < pageCount - 1 ) menuIndex++;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if( menuIndex > 0 ) menuIndex--;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_BATTLE:
                gameWorld.handleKey( keyCode );
                break;
            case STATE_PAUSE:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        setState( STATE_BATTLE );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_CHARACTER_SELECT:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        // Back in mode 1 undoes one step at a time: with both picks made it does
                        // nothing, with one pick it clears that pick, and with none it leaves for
                        // the main menu.
                        if( battleMode == 1 )
                        {
                            if( secondPick == -1 )
                            {
                                if( firstPick == -1 )
                                {
                                    Sprites.clearAllImages();
                                    setState( STATE_MAIN_MENU );
                                }
                                else
                                {
                                    firstPick = -1;
                                }
                            }
                            break;
                        }
                        Sprites.clearAllImages();
                        setState( STATE_MAIN_MENU );
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                    {
                        // Confirming on a locked character does nothing.
                        if( BattleCanvas.saveData[ selectedCharacter ][ 0 ] == 0 ) return;
                        switch( battleMode )
                        {
                            case 0:
                                Sprites.clearAllImages();
                                // The opponent comes from the fixed order for the chosen
                                // character, starting at its first entry.
                                setPickOrder( selectedCharacter );
                                queuePick( selectedCharacter );
                                setState( STATE_VERSUS );
                                break;
                            case 1:
                                if( secondPick == -1 )
                                {
                                    if( firstPick == -1 )
                                    {
                                        firstPick = selectedCharacter;
                                    }
                                    else
                                    {
                                        secondPick = selectedCharacter;
                                    }
                                }
                                break;
                            case 2:
                            {
                                Sprites.clearAllImages();
                                byte[] picks = new byte[ 2 ];
                                picks[ 0 ] = (byte) selectedCharacter;
                                // The unsigned shift drops the sign bit so that % 5 gives 0..4.
                                // The random opponent can be the player's own character.
                                picks[ 1 ] = (byte) ( ( BattleCanvas.random.nextInt() >>> 1 ) % 5 );
                                pendingPick = picks;
                                selectedIndex = pendingPick[ 1 ];
                                setState( STATE_VERSUS );
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case 56:
                        // Up and down wrap over the five characters, and the portrait slide
                        // restarts.
                        selectedCharacter = ( selectedCharacter + 1 ) % 5;
                        slideOffset = 0;
                        break;
                    case KEY_UP:
                    case 50:
                        selectedCharacter = ( selectedCharacter - 1 + 5 ) % 5;
                        slideOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_TEXT_BOX:
                switch( keyCode )
                {
                    case KEY_FIRE:
                    case 53:
                    {
                        // Fire moves the text on in three steps: it finishes revealing the current
                        // page, then starts the next page at textEnd, and once all text is shown
                        // it returns to battle. For 20 characters: reveal to 16, then page 16..20,
                        // then battle.
                        int l = scrollText.length();
                        if( textEnd >= l )
                        {
                            setState( STATE_BATTLE );
                            break;
                        }
                        if( textEnd < textStart + 16 ) //本页未显示完时先显示完整
                        {
                            textEnd = Math.min( textStart + 16, l );
                            break;
                        }
                        textStart = textEnd;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case STATE_CREDITS:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        setState( STATE_MAIN_MENU );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_FIGHT_MENU:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        setState( STATE_BATTLE );
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        switch( menuIndex )
                        {
                            case 0:
                                setState( STATE_BATTLE );
                                break;
                            case 1:
                                setState( STATE_HELP );
                                break;
                            case 2:
                                Sprites.clearAllImages();
                                setState( STATE_MAIN_MENU );
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case 56:
                        // Three entries, wrapping 0..2 as drawn by drawFightMenu.
                        menuIndex = ( menuIndex + 1 > 2 ? 0 : menuIndex + 1 );
                        break;
                    case KEY_UP:
                    case 50:
                        menuIndex = ( menuIndex - 1 < 0 ? 2 : menuIndex - 1 );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_SOUND_PROMPT:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        Options.soundEnabled = false;
                        setState( STATE_RESULT_WIN );
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        Options.soundEnabled = true;
                        setState( STATE_RESULT_WIN );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_WIN:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                        setState( STATE_MAIN_MENU );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_LOSE:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                        setState( STATE_MAIN_MENU );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_INTERRUPTED:
                // The screen resumes with its counters as they were, and any key, whatever its
                // code, ends the interruption.
                currentState = savedState;
                paused = false;
                break;
            case STATE_CONFIRM:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        // Back to the prompt the request came from when it failed; on to the
                        // splash once the game is activated.
                        if( difficulty == 0 )
                        {
                            setState( previousState );
                        }
                        else setState( STATE_RESULT_LOSE );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_HELP_LIST:
            case STATE_ENDING_CREDITS:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        GameMIDlet.quit();
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        setState( STATE_CONFIRM );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_MORE_GAMES:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        setState( STATE_MORE_GAMES_EXIT );
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        setState( previousState );
                        break;
                    default:
                        break;
                }
                break;
            case STATE_MORE_GAMES_EXIT:
                switch( keyCode )
                {
                    case KEY_SOFT_RIGHT:
                        GameMIDlet.quit();
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        GameMIDlet.instance.openMoreGames();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    //选人列表
    public void setPickOrder( int index )
    {
        // One fixed opponent order per player character, indexed by the player's choice. The index
        // must be 0..4.
        final byte[][] orders =
        {
            { 2, 3, 1, 4, 0 },
            { 3, 2, 4, 1, 0 },
            { 1, 3, 4, 2, 0 },
            { 4, 1, 2, 3, 0 },
            { 1, 2, 3, 4, 0 },
        };

        pickOrder = orders[ index ];
        orderIndex = 0;
    }

    public void queuePick( int index )
    {
        // Reads the next opponent and then advances. At most five calls may follow each
        // setPickOrder before the row runs out.
        pendingPick = new byte[]{ (byte) ( index ), pickOrder[ orderIndex ] };
        orderIndex++;
        selectedIndex = pendingPick[ 1 ];
    }

    /**
     * Draws every queued slot in sorted order and then empties the queue by resetting the cursor,
     * so each paint starts with no sprites.
     */
    private void flushSprites( Graphics g )
    {
        sortSprites();
        for( int i = 0; i < Sprites.logCursor; i++ ) Sprites.drawSprite( g, Sprites.logSlots[ i ] );

        Sprites.logCursor = 0;
    }

    //按z值插入排序
    private void sortSprites()
    {
        int j = 0;
        for( int i = 1; i < Sprites.logCursor; i++ )
        {
            if( Sprites.spriteZ[ Sprites.logSlots[ i ] ] < Sprites.spriteZ[ Sprites.logSlots[ i - 1 ] ] )
            {
                int k = Sprites.logSlots[ i ]; // backup
                j = i - 1;
                do
                {
                    Sprites.logSlots[ j + 1 ] = Sprites.logSlots[ j ]; // move
                }
                while( --j >= 0 && Sprites.spriteZ[ k ] < Sprites.spriteZ[ Sprites.logSlots[ j ] ] );
                Sprites.logSlots[ j + 1 ] = k; // finally, insert the backedup sprite
            }
        }
    }

    public void drawSplashBattle( int cameraX, int cameraY )
    {
        // Images are freed only on the first frame of the screen.
        if( menuIndex == 0 ) Sprites.clearAllImages();

        Sprites.addImageSprite( 6, cameraX, cameraY, 20, (byte) 0, 0 );

        final int DELTA_Y = 30;
        // The two portraits move 30 pixels per frame for four frames: the top one from x 240 to
        // 120 and the bottom one from x 0 to 120.
        final int frameIndex = Math.min( menuIndex, 4 );

        Sprites.addShortRegionSprite( 30,
                cameraX + 240 - DELTA_Y * frameIndex,
                cameraY,
                characterPositions[ pendingPick[ 0 ] ],
                20, (byte) 0, 1 );

        Sprites.addShortRegionSprite( 30,
                cameraX + DELTA_Y * frameIndex,
                cameraY + SCREEN_HEIGHT,
                characterPositions[ pendingPick[ 1 ] ],
                40, (byte) 0, 3 );

        //闪电 lightning effect
        if( menuIndex > 6 )
        {
            // Frames 7, 8 and 9 give INDEX 1 to 3, so the upper bolt descends to y 24 + 53, 24 +
            // 106 and 24 + 160 while its mirror rises from the bottom.
            final int INDEX = Math.min( menuIndex, 9 ) - 6;
            Sprites.addRegionSprite( 82,
                    cameraX + 120,
                    cameraY + 160 * INDEX / 3 + 24,
                    0, 0, 39, 48,
                    40, (byte) 0, 4 );
            Sprites.addRegionSprite( 82,
                    cameraX + 120,
                    cameraY + SCREEN_HEIGHT - 160 * INDEX / 3 - 24,
                    39, 0, 39, 48,
                    20, (byte) 0, 4 );
        }

        //球形能量 sphere energy ball
        if( menuIndex >= 9 && menuIndex < 14 )
        {
            final byte[] ENERGY_DELTA_X = { 0, -10, -17, -24, -27 };
            final byte[] ENERGY_DELTA_Y = { 0, 16, 25, 38, 45 };
            final byte[][] ENERGY_REGIONS =
            {
                { 0, 0, 7, 8 },
                { 7, 0, 26, 40 },
                { 34, 3, 40, 57 },
                { 74, 0, 56, 82 },
                { 0, 60, 60, 89 }
            };
            // Frames 9 to 13 step through the five energy regions, and each step moves the sprite
            // further left and down by the offset tables.
            final int INDEX = Math.min( menuIndex, 13 ) - 9;
            Sprites.addByteRegionSprite( 22,
                    cameraX + 120 - 4 + ENERGY_DELTA_X[ INDEX ],
                    cameraY + 160 + 4 + ENERGY_DELTA_Y[ INDEX ],
                    ENERGY_REGIONS[ INDEX ], 36, (byte) 0, 5 );
        }

        // After 20 frames the loading screen in drawLoading takes over.
        if( ++menuIndex >= 20 )
        {
            setState( STATE_LOADING );
        }
    }

    /**
     * Opens the text box from the start with nothing revealed. The height argument is kept in
     * textBoxHeight and passed on to drawFrame.
     */
    static void startText( final String text, final int height )
    {
        scrollText = text;
        textStart = 0;
        textEnd = 0;
        textBoxHeight = height;
        setState( STATE_TEXT_BOX );
    }

    //绘制文本
    public void drawText( final int x, final int y )
    {
        // The frame sits just above y, because drawFrame anchors its box at the bottom.
        drawFrame( x, y - 1, textBoxHeight );

        int i = 0;
        int stringStart = textStart;
        int endOffset = 0;
        do
        {
            // At most 8 characters per row and 16 per page, so a page has up to two rows. Anchor
            // 36 (bottom-left) places the rows' baselines at y - 19 and y - 1. When nothing is
            // revealed yet, one empty row is queued.
            endOffset = Math.min( stringStart + 8, textEnd );
            final String rowText = scrollText.substring( stringStart, endOffset );
            Sprites.addTextSprite( (byte) 4, rowText, 40 + x, y - 18 + i * 18 - 1, 36, 0xFFFFFF, 100 );
            stringStart = endOffset;
            ++i;
        }
        while( endOffset < textEnd );

        // One more character is revealed each painted frame until the page end, which is textStart
        // + 16 or the end of the text.
        if( textEnd < Math.min( textStart + 16, scrollText.length() ) )
        {
            textEnd++;
        }
    }

    public void drawFrame( final int cameraX, final int cameraY, final int frameHeight )
    {
        // Anchor 36 is bottom-left, so the filled 37-pixel strip and the 36-pixel outline both end
        // at cameraY and rise above it.
        Sprites.addFilledShape( (byte) 1,
                cameraX,
                cameraY,
                SCREEN_WIDTH,
                37,
                true,
                36,
                11626764, 100 );

        Sprites.addFilledShape( (byte) 1,
                cameraX,
                cameraY,
                SCREEN_WIDTH - 1,
                36,
                false,
                36,
                16773995, 100 );
    }

    /**
     * 关
     */
    private void animateOut()
    {
        // The bars close back from 110 pixels each to nothing: the height is 10 * (11 -
        // menuIndex), so frame 0 gives 110 and frame 11 gives 0.
        if( menuIndex < 12 )
        {
            //top bar
            Sprites.addFilledShape( (byte) 1,
                    0,
                    0,
                    SCREEN_WIDTH,
                    10 * ( 11 - menuIndex ),
                    true,
                    20,
                    0x000000,
                    1000 );
            // The outline is one pixel smaller than its fill, so it traces the bar's inner edge.
            Sprites.addFilledShape( (byte) 1,
                    0,
                    0,
                    SCREEN_WIDTH - 1,
                    10 * ( 11 - menuIndex ) - 1,
                    false,
                    20,
                    0xFFFFFF,
                    1000 );

            //bottom bar
            Sprites.addFilledShape( (byte) 1,
                    0,
                    320 - 10 * ( 11 - menuIndex ),
                    SCREEN_WIDTH,
                    10 * ( 11 - menuIndex ),
                    true,
                    20,
                    0x000000,
                    1000 );
            Sprites.addFilledShape( (byte) 1,
                    0,
                    320 - 10 * ( 11 - menuIndex ),
                    SCREEN_WIDTH - 1,
                    10 * ( 11 - menuIndex ) - 1,
                    false,
                    20,
                    0xFFFFFF,
                    1000 );
        }
        else
        {
            setState( STATE_BATTLE );
            // setState has just zeroed menuIndex, and -1 offsets the increment below so that the
            // battle starts with menuIndex 0.
            menuIndex = -1;
        }
        menuIndex++;
    }

    /**
     * 入
     */
    private void animateIn()
    {
        // Each bar grows 10 pixels per frame, up to 110 on frame 11, which leaves a 100-pixel gap
        // in the middle. The next frame opens the character screen.
        if( menuIndex < 12 )
        {
            //top bar
            Sprites.addFilledShape( (byte) 1,
                    0,
                    0,
                    SCREEN_WIDTH,
                    10 * menuIndex,
                    true,
                    20,
                    0x000000,
                    1000 );
            Sprites.addFilledShape( (byte) 1,
                    0,
                    0,
                    SCREEN_WIDTH - 1,
                    10 * menuIndex - 1,
                    false,
                    20,
                    0xFFFFFF,
                    1000 );

            //bottom bar
            Sprites.addFilledShape( (byte) 1,
                    0,
                    320 - 10 * menuIndex,
                    SCREEN_WIDTH,
                    10 * menuIndex,
                    true,
                    20,
                    0x000000,
                    1000 );
            Sprites.addFilledShape( (byte) 1,
                    0,
                    320 - 10 * menuIndex,
                    SCREEN_WIDTH - 1,
                    10 * menuIndex - 1,
                    false,
                    20,
                    0xFFFFFF,
                    1000 );

            menuIndex++;
        }
        else
        {
            setState( STATE_CHARACTER_SELECT );
            // The game is saved as the curtains finish closing.
            gameWorld.saveGame();
        }
    }

    public void drawNothing()
    {
    }

    private void drawSoundPrompt()
    {
        // The two answers sit at the bottom corners above the left and right soft keys, which
        // keyPressed treats as yes and no.
        drawBackground( 0 );
        Sprites.addTextSprite( (byte) 4, "是否开启声音？", 120, 269, 17, 0xffffff, 10 );
        Sprites.addTextSprite( (byte) 4, "是", 10, 314, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 10 );
        Sprites.addTextSprite( (byte) 4, "否", 230, 314, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 10 );
    }

    private void drawLoading()
    {
        // Stages 0, 1 and 2 are entered on frames 1, 10 and 15, each before that frame's bar is
        // drawn. Frame 20 opens the battle and draws nothing.
        switch( menuIndex )
        {
            case 1:
            {
                gameWorld.enterStage( 0 );
                break;
            }
            case 10:
            {
                gameWorld.enterStage( 1 );
                break;
            }
            case 15:
            {
                gameWorld.enterStage( 2 );
                break;
            }
            case 20:
            {
                setState( STATE_BATTLE );
                return;
            }
            default:
                break;
        }
        drawBackground( 0 );
        //进度条
        Sprites.addFilledShape( (byte) 1, Camera.cameraX + 80, Camera.cameraY + 295, 4 * menuIndex, 3,
                true, 20, 15442758, 0 );
        Sprites.addFilledShape( (byte) 1, Camera.cameraX + 80, Camera.cameraY + 295, 79, 2,
                false, 20, 7749120, 0 );
        menuIndex++;
    }

    private void drawWin( int cameraX, int cameraY )
    {
        // On the first frame images are freed, and menuIndex is set to 1 so that this happens only
        // once.
        if( menuIndex == 0 )
        {
            Sprites.clearAllImages();
            menuIndex = 1;
        }
        drawPanel( cameraX, cameraY, 0 );
        Sprites.addTextSprite( (byte) 4, "恭喜挑战成功!", 120 + cameraX, 160 + cameraY, 17, 0xff0000, 1 );
        drawSoftKeys( "确定", "返回", cameraX, cameraY, 3000 );
    }

    private void drawLose( int cameraX, int cameraY )
    {
        if( menuIndex == 0 )
        {
            Sprites.clearAllImages();
            menuIndex = 1;
        }
        drawPanel( cameraX, cameraY, 0 );
        Sprites.addTextSprite( (byte) 4, "挑战失败", 120 + cameraX, 160 + cameraY, 17, 0xff0000, 1 );
        drawSoftKeys( "确定", "返回", cameraX, cameraY, 3000 );
    }

    public void showNotify()
    {
        // Held-key bits are dropped on both show and hide, so a release missed while hidden cannot
        // leave a key marked as held.
        keyFlags = 0;
    }

    public void hideNotify()
    {
        keyFlags = 0;
        // Only the first hide saves the state. A second hide while paused would otherwise save
        // STATE_INTERRUPTED, and the interruption screen could not be left.
        if( !paused ) savedState = currentState;
        paused = true;
        // Switched directly rather than through setState, so previousState and the shared counters
        // are kept for the resume.
        currentState = STATE_INTERRUPTED;
    }

    //按键对应的位标志
    public static int keyToFlag( final int key )
    {
        // Each mapped key has its own bit: seven navigation bits from 0x001 to 0x040, then digits
        // 0 to 9 from 0x080 to 0x10000. For example, 53 maps to 0x1000. Keys without a mapping
        // give 0.
        switch( key )
        {
            case KEY_SOFT_RIGHT:    return 0x020;
            case KEY_SOFT_LEFT:     return 0x010;
            case KEY_FIRE:          return 0x040;
            case KEY_RIGHT:         return 0x008;
            case KEY_LEFT:          return 0x004;
            case KEY_DOWN:          return 0x002;
            case KEY_UP:            return 0x001;
            case 48: return 0x080;
            case 49: return 0x100;
            case 50: return 0x200;
            case 51: return 0x400;
            case 52: return 0x800;
            case 53: return 0x1000;
            case 54: return 0x2000;
            case 55: return 0x4000;
            case 56: return 0x8000;
            case 57: return 0x10000;
            default:                return 0;
        }
    }

    public static boolean isFlagSet( final int key )
    {
        // Returns false for a key without a mapping, since its mask is 0.
        return ( ( keyFlags & keyToFlag( key ) ) != 0 );
    }

    public static void setFlag( final int key )
    {
        keyFlags |= keyToFlag( key );
    }

    public static void clearFlag( final int key )
    {
        keyFlags &= ~keyToFlag( key );
    }

    void drawSoftKeys( String softKeyLeft, String softKeyRight, int cameraX, int cameraY, int zOrder )
    {
        // Anchor 36 is bottom-left and anchor 40 is bottom-right, so the labels sit in the corners
        // 3 pixels above the bottom edge. An empty label leaves its corner blank.
        Sprites.addTextSprite( (byte) 4,
                softKeyLeft, cameraX + 2, cameraY + 320 - 3, 36, 0xffffff, zOrder );
        Sprites.addTextSprite( (byte) 4,
                softKeyRight, cameraX + 240 - 2, cameraY + 320 - 3, 40, 0xffffff, zOrder );
    }

    public void drawEnding( int cameraX, int cameraY )
    {
        // menuIndex counts frames. On frame 3 the request is sent once, and on frame 5 the count
        // waits until StoryScreen reports requestFinished. Every other frame just advances.
        if( menuIndex == 3 )
        {
            new StoryScreen( gameWorld ).sendRequest();
            menuIndex++;
        }
        else if( menuIndex == 5 )
        {
            if( StoryScreen.requestFinished ) menuIndex++;
        }
        else if( menuIndex == 6 ) menuIndex++;
        else if( menuIndex == 7 ) menuIndex++;
        else menuIndex++;

        Sprites.addFilledShape( (byte) 1, cameraX, cameraY, 240, 320, true, 20, 0x000000, 1 );
        // The wait text stays until frame 10, and the back soft key is set after frame 20.
        if( menuIndex < 10 ) Sprites.addTextSprite( (byte) 4, "请稍后", cameraX + 120, cameraY + SCREEN_HEIGHT / 2 - 10 + 2, 17, 0xFFFFFF, 1200 );
        else
        {
            if( menuIndex > 20 ) StoryScreen.setSoftKeys( "", "返回" );
            // difficulty 1 shows success, with or without a charge depending on chargeMode.
            // Otherwise, resultIndex -1 shows a network error with StoryScreen's error text below,
            // and any other index shows the second field of that result message.
            if( difficulty == 1 )
            {
                if( StoryScreen.chargeMode == 0 )
                {
                    Sprites.addTextSprite( (byte) 4, "激活成功,", cameraX + 120, cameraY + 35, 17, 0xFFFFFF, 1200 );
                    Sprites.addTextSprite( (byte) 4, "本次激活不收费", cameraX + 120, cameraY + 60, 17, 0xFFFFFF, 1200 );
                }
                else
                {
                    Sprites.addTextSprite( (byte) 4, "游戏开通成功,", cameraX + 120, cameraY + 40, 17, 0xFFFFFF, 1200 );
                    Sprites.addTextSprite( (byte) 4, "本次消费" + StoryScreen.prices[ StoryScreen.priceIndex ] + "元", cameraX + 120, cameraY + 60, 17, 0xFFFFFF, 1200 );
                }
            }
            else
            {
                Sprites.addTextSprite( (byte) 4, StoryScreen.resultIndex == -1 ? "联网错误" : StoryScreen.resultMessages[ StoryScreen.resultIndex ][ 1 ], cameraX + 120, cameraY + SCREEN_HEIGHT / 2 - 10 + 2, 17, 0xFFFFFF, 1200 );
                if( StoryScreen.resultIndex == -1 ) Sprites.addTextSprite( (byte) 4, StoryScreen.errorMessage, cameraX + 5, cameraY + SCREEN_HEIGHT / 2 - 10 + 2 + 30, 20, 0xFFFFFF, 1200 );
            }
        }
    }
}
