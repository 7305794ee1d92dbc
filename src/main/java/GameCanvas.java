/*
 * Runs a 320×240 MIDP game through one byte scene code. paint passes currentScene to a drawing
 * routine for that scene, and keyPressed uses the same code to choose how the key is handled. Most
 * routines do not draw at once but queue sprites through Sprites, and every paint ends by sorting
 * that queue by depth and drawing it. Most scene changes go through setScene, which zeroes
 * frameCounter, menuTimer and slideOffset, so each scene can use frameCounter as its own animation
 * clock or cursor. Battle play goes to the BattleCanvas in gameState, and startup, activation and
 * store screens go to StoryScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	/**
	 * Logical screen size; the backgrounds, the bar effects and the centred texts are placed
	 * relative to these values at the camera position.
	 */
	public static final int SCREEN_WIDTH = 320;

	public static final int SCREEN_HEIGHT = 240;

	/**
	 * Three system fonts; paint selects smallFont at the start of every frame.
	 */
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/**
	 * Negative device key codes for the navigation pad, fire and soft keys; keyToFlag gives each
	 * of these a bit of its own, except KEY_ALT_RIGHT.
	 */
	public static final int KEY_UP = -1;

	public static final int KEY_DOWN = -2;

	public static final int KEY_LEFT = -3;

	public static final int KEY_RIGHT = -4;

	public static final int KEY_SOFT_LEFT = -6;

	public static final int KEY_SOFT_RIGHT = -7;

	public static final int KEY_FIRE = -5;

	/**
	 * Has the same value, −4, as KEY_RIGHT, so a switch that tests one also matches the other, and
	 * it cannot appear as a separate case next to KEY_RIGHT.
	 */
	public static final int KEY_ALT_RIGHT = -4;

	/**
	 * Digit, star and pound keys are reported by their character codes, as MIDP does for its
	 * keypad constants; star and pound get no bit in keyToFlag.
	 */
	public static final byte KEY_0 = '0';

	public static final byte KEY_1 = '1';

	public static final byte KEY_2 = '2';

	public static final byte KEY_3 = '3';

	public static final byte KEY_4 = '4';

	public static final byte KEY_5 = '5';

	public static final byte KEY_6 = '6';

	public static final byte KEY_7 = '7';

	public static final byte KEY_8 = '8';

	public static final byte KEY_9 = '9';

	public static final byte KEY_STAR = '*';

	public static final byte KEY_POUND = '#';

	/**
	 * The values are the case labels of paint and keyPressed; drawSplashFrame also switches on the
	 * negative startup codes as plain numbers.
	 */
	protected static final byte SCENE_CREDITS_ALT = -3;

	protected static final byte SCENE_SHOP_ALT = -2;

	protected static final byte SCENE_SPLASH_BACK = -1;
	protected static final byte SCENE_TITLE = 0;
	protected static final byte SCENE_SIDE_MENU = 1;
	protected static final byte SCENE_MODE_SELECT = 2;
	protected static final byte SCENE_BATTLE = 3;
	protected static final byte SCENE_SETTINGS = 4;
	protected static final byte SCENE_HELP = 5;
	/**
	 * Scene 7 steps and paints gameState on every paint, and keyPressed and keyReleased pass keys
	 * to it, so many other scenes return here when they end.
	 */
	protected static final byte SCENE_PAUSE_MENU = 7;
	protected static final byte SCENE_BANNER = 9;
	protected static final byte SCENE_VERSUS = 12;
	protected static final byte SCENE_RESULT_WIN = 13;
	protected static final byte SCENE_TEXT_INPUT = 14;
	protected static final byte SCENE_CHARACTER_PICK = 15;
	protected static final byte SCENE_ROSTER = 16;


	protected static final byte SCENE_INTRO = 19;


	protected static final byte SCENE_OUTRO = 20;

	protected static final byte SCENE_COUNTDOWN = 21;



	protected static final byte SCENE_RESULT_WIN_ALT = 25;

	protected static final byte SCENE_RESULT_LOSE = 26;
	/**
	 * Startup begins at −3, which StoryScreen paints and handles keys for. Scenes −2 and −1 each
	 * advance on a key, or on their own after 20 frames, ending at SCENE_TITLE.
	 */
	static byte currentScene = -3;

	/**
	 * Scene that was current before the last setScene; settings, help and the unlock screen return
	 * to it, and settings shows its difficulty row only when it is SCENE_MODE_SELECT.
	 */
	static byte previousScene = -3;

	/**
	 * Counter that setScene resets; depending on the scene it is an animation frame count, a menu
	 * cursor (main menu 0–7, roster 0–2) or a help page index.
	 */
	static int frameCounter = 0;

	static byte unusedScene;

	/**
	 * Opponent slot of the queued fight, copied from pendingPair[1] or secondPick whenever a fight
	 * is queued.
	 */
	static int selectedOrder = 1;

	/**
	 * Mode 0–2 taken from the main-menu row; it decides how fire in the versus grid builds
	 * pendingPair.
	 */
	static byte gameMode = 0;

	StoryScreen menuRenderer;

	BattleCanvas gameState;

	static GameCanvas instance;

	/**
	 * Main-menu clock: it rises to 16 while the rows slide in, stays at 16 until a choice sets
	 * scrollingMenu, then runs on to 24 while the rows slide out.
	 */
	static int menuTimer;

	/**
	 * Set from the fire press in the main menu until menuTimer reaches 24 and the chosen row is
	 * carried out; keyPressed ignores keys while it is set.
	 */
	static boolean scrollingMenu;

	/**
	 * Cursor row 0–4 of the versus grid; setScene does not reset it, so it keeps its value across
	 * visits.
	 */
	static int selectedSlot;

	/**
	 * Slide step 0–3 of the selected fighter's large portrait; moving the cursor sets it back to 0
	 * so the portrait slides in again.
	 */
	static int slideOffset = 0;

	/**
	 * Frames to wait after the second pick in mode 1 before the fight is queued; set to 3 when
	 * that mode is chosen.
	 */
	static int countdownFrames;

	/**
	 * Slots picked in mode 1, or −1 while unpicked; keyPressed sets secondPick only after
	 * firstPick.
	 */
	static int firstPick;

	static int secondPick;

	/**
	 * Source rectangle {x, y, width, height} of each fighter's portrait in image 30, indexed by
	 * slot 0–4; each x is the sum of the earlier widths (0, 28, 62, 97, 130), and slot 2 is taller
	 * at 92.
	 */
	short[][] slotBounds = {{0, 0, 28, 66}, {28, 0, 34, 66},
		{62, 0, 35, 92}, {97, 0, 33, 66}, {130, 0, 30, 66}};

	int unusedCounter = 0;

	int panelHeight = 40;

	static int unusedFlag = 0;

	/**
	 * Help text shown five strings per page by drawHelp; empty strings are blank lines, and the 21
	 * entries fill five pages, the last holding one line.
	 */
	static final String[] helpStrings = {"操作说明",
		"方向键左:左移", "方向键右:右移", "双击可快速移动",
		"方向键上:跳跃", "确定键:攻击", "FN+数字键7:技能1",
		"FN+数字键8:技能2", "FN+数字键9:技能3", "左软键:确定",
		"右软键:返回", "生死模式下选择某", "个角色通关后将顺",
		"序开启下个人物", "", "对战模式玩家可自", "由选择已开通人物",
		"作为对手", "", "小试身手专为玩家",
		"熟悉游戏操作设置"};

	final int unusedSize = 5;
	private int helpPageCount;
	/**
	 * Lines of the rising text in scene 15, drawn 20 pixels apart.
	 */
	private static final String[] creditLines = {
		"示例游戏工作室", "客服电话:000-0000-0000", "E-MAIL:",
		"support@studio.example"};

	static byte unusedMode;

	/**
	 * Opponent order that setOrder picks for the chosen fighter; orderIndex is the entry
	 * queueNextOrder will use next.
	 */
	byte[] orderTable;

	int orderIndex;

	/**
	 * Next fight as {player slot, opponent slot}; drawBattleIntro indexes slotBounds with both, so
	 * both must lie in 0–4.
	 */
	byte[] pendingPair;

	byte unusedState = 0;

	static final byte UNUSED_A = 8;

	static final byte UNUSED_B = 2;

	/**
	 * Text for scene 14, shown one page at a time: textStart is the first character of the current
	 * page and textEnd the end of what has been revealed so far.
	 */
	static String textBody;

	static int textStart;

	static int textEnd;

	static int textColor;

	public boolean paused = false;

	protected static final byte SCENE_PAUSED_ALT = 50;

	/**
	 * Stops hideNotify from replacing sceneBeforeHide with the paused scene if the canvas is
	 * hidden again before a key resumes play.
	 */
	boolean wasHidden;

	byte sceneBeforeHide;

	/**
	 * Bitmask of keys that are down, one bit per key from keyToFlag; showNotify and hideNotify
	 * clear it.
	 */
	static int keyMask;

	static int difficulty = 0;

	protected static final byte SCENE_DIFFICULTY = 53;

	protected static final byte SCENE_MODE_ALT = 51;

	protected static final byte SCENE_MENU_ALT = 52;

	protected static final byte SCENE_UNLOCK = 70;

	protected static final byte SCENE_UNLOCK_ALT = 71;

	/**
	 * Builds the battle state and the startup renderer in this order: instance is set first,
	 * gameState is loaded, and only then is it passed to StoryScreen and initialize is called.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		gameState = new BattleCanvas();
		gameState.loadGame();
		menuRenderer = new StoryScreen(gameState);
		menuRenderer.initialize();
	}

	/**
	 * Enters a scene and restarts its clocks. Because frameCounter and menuTimer return to 0,
	 * entering a scene again replays its opening animation and resets any cursor kept in
	 * frameCounter. The scene that was current is kept in previousScene.
	 */
	public static void setScene(byte scene) {
		frameCounter = 0;
		previousScene = currentScene;
		currentScene = scene;
		slideOffset = 0;
		unusedMode = 0;
		unusedFlag = 0;
		menuTimer = 0;
	}

	/**
	 * Draws the main menu over image 6 and advances its slide by one step per call. Each of the
	 * eight rows is a bar from image 27, which uses its second frame on the row at frameCounter,
	 * plus an icon from image 26 picked by iconIndices. When the slide-out ends, the action for
	 * the row at frameCounter is carried out.
	 */
	private void drawSideMenu(int baseX, int baseY, int layer) {
		Sprites.addImageSprite(6, baseX, baseY, Graphics.TOP | Graphics.LEFT,
				(byte) 0, layer);

		final int min;
		min = Math.min(menuTimer, 3);

		// icon frame shown for each of the eight menu entries
		byte[] iconIndices = {0, 1, 2, 9, 4, 3, 5, 6};

		// Slide-in: row i starts at x = 320 + 50·(i − offset) and stops at 115, or 129 for the
		// icons. Row 0 stops at offset 5 and row 7 at offset 12, which is menuTimer 16, the same
		// point at which keyPressed starts taking keys.
		if (menuTimer > 3) {
			if (!scrollingMenu) {
				int offset = menuTimer - 4;
				for (int i = 0; i < iconIndices.length; i++) {
					Sprites.addRegionSprite(27,
									Math.max(baseX + 160 - 45, baseX + 320 + (i - offset) * 50),
									baseY + 15 + 27 * i, 0,
									26 * (i == frameCounter ? 1 : 0), 90,
									26, Graphics.TOP | Graphics.LEFT, (byte) 0, layer);
					Sprites.addRegionSprite(26, Math
									.max(baseX + 160 - 31,
											baseX + 320 + (i - offset) * 50),
									baseY + 15 + 27 * i + 4, 0, 18 * iconIndices[i],
									62, 18, Graphics.TOP | Graphics.LEFT, (byte) 0,
									layer);
				}
			} else {
				// Slide-out: offset is 2 when menuTimer is 16, and rows below offset move 50
				// pixels left per step while later rows wait at 115, until they stop at −91 off
				// screen. At menuTimer 20 (offset 6), for example, row 0 is at 115 − 300, held at
				// −91, and row 5 is at 65.
				int offset = menuTimer - 14;
				for (int i = 0; i < iconIndices.length; i++) {
					Sprites.addRegionSprite(27,
									Math.max(baseX - 91, baseX + 160 - 45 + Math.min(0, (i - offset) * 50)),
									baseY + 15 + 27 * i,
									0,
									26 * (i == frameCounter ? 1 : 0),
									90,
									26,
									Graphics.TOP | Graphics.LEFT,
									(byte) 0, layer);
					Sprites.addRegionSprite(26,
									Math.max(baseX - 91 + 11, baseX + 160 - 31 + Math.min(0, (i - offset) * 50)),
									baseY + 15 + 27 * i + 4,
									0,
									18 * iconIndices[i],
									62,
									18,
									Graphics.TOP | Graphics.LEFT,
									(byte) 0, layer);
				}
			}
		}

		// The timer climbs by itself up to 16. After that it moves only during the slide-out, and
		// the choice is carried out on the call that brings it to 24, eight frames after fire.
		if (menuTimer < 16) {
			menuTimer++;
		} else if (scrollingMenu) {
			menuTimer++;
			if (menuTimer == 24) {
				scrollingMenu = false;

				// Rows 0–2 set the game mode for the versus grid, and mode 1 also clears both
				// picks and the delay. Row 3 stays in this scene and only restarts the slide-in by
				// zeroing menuTimer.
				switch (frameCounter) {
					case 0:
					case 1:
					case 2:
						gameMode = (byte) frameCounter;
						setScene(SCENE_VERSUS);
						if (gameMode == 1) {
							countdownFrames = 3;
							firstPick = -1;
							secondPick = -1;
						}
						break;

					case 3:
						menuTimer = 0;
						GameMIDlet.instance.openMoreGames();
						break;

					case 4:
						setScene(SCENE_SETTINGS);
						break;

					case 5:
						setScene(SCENE_HELP);
						break;

					case 6:
						setScene(SCENE_CHARACTER_PICK);
						break;

					case 7:
						setScene(SCENE_UNLOCK);
						break;

					default:
						break;
				}
			}
		}

	}

	/**
	 * Draws the three-row menu of scene 16 on a black panel, with a pair of arrows around row
	 * frameCounter (0–2), rows 25 pixels apart; the second arrow is drawn with transform 1.
	 */
	private void drawSelectMenu(int baseX, int baseY) {
		drawPanel(baseX, baseY, 3000);
		byte[] iconIndices = {7, 3, 8};
		for (int i = 0; i < iconIndices.length; i++) {
			Sprites.addRegionSprite(26, baseX + 160 - 31, baseY + 40 + 25 * i,
							0, 18 * iconIndices[i], 62, 18,
							Graphics.TOP | Graphics.LEFT, (byte) 0, 3000);
		}
		Sprites.addImageSprite(76,
				baseX + 160 - 43 - 15,
				baseY + 40 + 25 * frameCounter + 1,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 3000);
		Sprites.addImageSprite(76,
				baseX + 160 + 42,
				baseY + 40 + 25 * frameCounter + 1,
				Graphics.TOP | Graphics.LEFT, (byte) 1, 3000);
	}

	/**
	 * Queues a filled rectangle the size of the screen at the camera position, using the argument
	 * as its colour.
	 */
	public void drawBackground(int y) {
		Sprites.addFilledShape((byte) 1, Camera.cameraX,
				Camera.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true,
				Graphics.TOP | Graphics.LEFT, y, 0);

	}
	/**
	 * Shows one startup image centred on white for 19 frames (anchor 3 is HCENTER | VCENTER). On
	 * the 20th it calls keyPressed with KEY_0, so the timed exit takes the same path as a key
	 * press: the image is cleared and the next scene starts.
	 */
	private void drawSplashFrame(Graphics g, int tag) {
		switch (tag) {
			case -3:
				if (++frameCounter < 20) {
					drawBackground(0xFFFFFF);
					Sprites.addImageSprite(28,
							(SCREEN_WIDTH - 0) / 2,
							(SCREEN_HEIGHT - 0) / 2, 3,
							(byte) 0, 20);
				} else {
					keyPressed(KEY_0);
				}
				break;

			case -2:
				if (++frameCounter < 20) {
					drawBackground(0xFFFFFF);
					Sprites.addImageSprite(78,
							(SCREEN_WIDTH - 0) / 2,
							(SCREEN_HEIGHT - 0) / 2, 3,
							(byte) 0, 20);
				} else {
					keyPressed(KEY_0);
				}
				break;

			case -1:
				if (++frameCounter < 20) {
					drawBackground(0xFFFFFF);
					Sprites.addImageSprite(7,
							(SCREEN_WIDTH - 0) / 2,
							(SCREEN_HEIGHT - 0) / 2, 3,
							(byte) 0, 20);
				} else {
					keyPressed(KEY_0);
				}

				break;
		}
	}

	/**
	 * Draws the versus grid of scene 12: five portraits in a zigzag column, odd rows 13 pixels to
	 * the right and rows 28 pixels apart, with frame 5 of image 16 for any slot whose
	 * saveData[i][0] is 0. When the selected slot is open, its large portrait slides in from the
	 * right edge at 15 pixels per frame for three frames and stops at x 275.
	 */
	private void drawCharacterGrid(int baseX, int baseY) {
		int xOff = 30;
		int yOff = 26;
		Sprites.addImageSprite(6, baseX, baseY, Graphics.TOP | Graphics.LEFT,
				(byte) 0, 0);

		for (int i = 0; i < 5; i++) {
			int tx = i % 2;
			Sprites.addRegionSprite(16,
							baseX + xOff + tx * 13,
							baseY + yOff + i * 28,
							25
									* (BattleCanvas.saveData[i][0] != 0 ? i : 5),
							0,
							25, 38, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		}

		if (BattleCanvas.saveData[selectedSlot][0] != 0) {
			Sprites.addShortRegionSprite(30,
					baseX + 320 - 15 * slideOffset,
					baseY + 55, slotBounds[selectedSlot], Graphics.TOP
							| Graphics.LEFT, (byte) 0, 1);

			if (slideOffset < 3) {
				slideOffset++;
			}
		}

		// The cursor cycles through four frames of image 15 using the global frame count, placed 3
		// pixels up and left of the portrait so that it frames it.
		Sprites.addRegionSprite(15,
				baseX + xOff + selectedSlot % 2 * 13 - 3,
				baseY + yOff + selectedSlot * 28 - 3, 31
						* (GameMIDlet.frameCount % 4), 0,
				31, 44, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);



		// In mode 1 the first pick is marked with the left part of image 41 and the second with
		// the right part, 11 pixels lower. After the second pick the grid stays up for three more
		// frames, then the pair is queued and the intro scene starts.
		if (gameMode == 1) {
			if (firstPick != -1) {
				Sprites.addRegionSprite(41,
								baseX + xOff + firstPick % 2 * 13 + 14,
								baseY + yOff + firstPick * 28 + 11, 0,
								0, 13, 10,
								Graphics.TOP | Graphics.LEFT, (byte) 0, 1);

			}

			if (secondPick != -1) {
				Sprites.addRegionSprite(41,
								baseX + xOff + secondPick % 2
										* 13 + 14, baseY + yOff
										+ secondPick * 28
										+ 11 + 11, 13, 0,
								13, 10,
								Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			}

			if (secondPick != -1 && countdownFrames > 0) {
				countdownFrames--;
				if (countdownFrames == 0) {
					Sprites.clearAllImages();
					pendingPair = new byte[] {(byte) firstPick,
						(byte) secondPick};
					selectedOrder = secondPick;
					setScene(SCENE_RESULT_WIN);
				}
			}
		}
	}

	/**
	 * Queues text as lines of at most count characters, 18 pixels apart, until the whole string is
	 * used; an empty string gives one empty line. count must be positive, or the offset does not
	 * advance.
	 */
	public static void drawWrappedText(String text, int x, int y, int color,
			int layer, int count) {
		int offset = 0;
		for (int i = 0; ; i++) {

			int end = Math.min(offset + count, text.length());
			Sprites.addTextSprite((byte) 4,
					text.substring(offset, end), x, y + i * 18,
					Graphics.TOP | Graphics.LEFT, color, layer);
			offset = end;
			if (end >= text.length()) {
				break;
			}

		}

	}

	/**
	 * Title screen: image 32, plus, from the fifth frame on, a prompt 40 pixels above the bottom
	 * that shows for two frames out of every four of GameMIDlet.frameCount. frameCounter stops at
	 * 20, and keyPressed ignores keys while it is below 4, so the title cannot be skipped before
	 * the prompt shows.
	 */
	public void drawPressAnyKey(int x, int y, int layer) {
		Sprites.addImageSprite(32, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0,
				layer);
		if (frameCounter > 3) {
			boolean visible = GameMIDlet.frameCount % (2 * 2) / 2 == 0;
			if (visible) {
				Sprites.addTextSprite((byte) 4,
						"按任意键",
								x + (SCREEN_WIDTH - 0)
								/ 2, y + (SCREEN_HEIGHT - 240)
								/ 2 + 240 - 40, Graphics.HCENTER
						| Graphics.TOP, 0xFFFFFF, layer);
			}
		}

		if (frameCounter < 20) {
			frameCounter++;
		}
	}

	/**
	 * Builds the current scene's frame in the sprite queue and draws it at the end. Several scenes
	 * also advance their state here, so scene timing is counted in paint calls.
	 */
	protected void paint(Graphics g) {
		g.setFont(smallFont);
		switch (currentScene) {
			case SCENE_CREDITS_ALT:
				menuRenderer.paintStart(g);
				break;

			case SCENE_SHOP_ALT:
			case SCENE_SPLASH_BACK:
				drawSplashFrame(g, currentScene);
				break;

			case SCENE_TITLE:
				drawPressAnyKey(Camera.cameraX, Camera.cameraY, 10);
				break;

			case SCENE_SIDE_MENU:
				drawCountdown();
				break;

			case SCENE_MODE_SELECT:
				drawSideMenu(Camera.cameraX, Camera.cameraY, 0);
				break;

			case SCENE_SETTINGS:
				drawSettings(g, Camera.cameraX, Camera.cameraY);
				break;

			case SCENE_HELP:
				drawHelp(g, Camera.cameraX, Camera.cameraY);
				break;

			// The battle takes one update step for each painted frame.
			case SCENE_PAUSE_MENU:
				gameState.update();
				gameState.paint(g);
				break;

			case SCENE_BANNER:
				Sprites.addTextSprite((byte) 4,
						"暂停",
						(SCREEN_WIDTH - 0) / 2
								+ Camera.cameraX,
						(SCREEN_HEIGHT - 0) / 2
								+ Camera.cameraY,
						Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 100);
				break;

			case SCENE_VERSUS:
				drawCharacterGrid(Camera.cameraX, Camera.cameraY);
				break;

			case SCENE_RESULT_WIN:
				drawBattleIntro(Camera.cameraX, Camera.cameraY);
				break;

			case SCENE_TEXT_INPUT:
				drawTypewriterText(0, SCREEN_HEIGHT);
				break;

			case SCENE_CHARACTER_PICK:
				drawCredits(g, Camera.cameraX, Camera.cameraY);
				break;

			case SCENE_ROSTER:
				gameState.paint(g);
				drawSelectMenu(Camera.cameraX, Camera.cameraY);
				break;

			// Scene 20 paints the battle under the bars, so the shrinking bars uncover it; scene
			// 21 draws the bars alone.
			case SCENE_OUTRO:
				gameState.paint(g);
				drawCurtainClose();
				break;

			case SCENE_COUNTDOWN:
				drawCurtainOpen();
				break;

			case SCENE_RESULT_WIN_ALT:
				drawWinScreen(Camera.cameraX, Camera.cameraY);
				break;

			case SCENE_RESULT_LOSE:
				drawLoseScreen(Camera.cameraX, Camera.cameraY);
				break;

			// hideNotify puts the game in this scene; any key returns to the scene it saved.
			case SCENE_PAUSED_ALT:

				drawBackground(0x000000);
				Sprites.addTextSprite((byte) 4,
						"来电暂停",
						(SCREEN_WIDTH - 0) / 2
								+ Camera.cameraX,
						(SCREEN_HEIGHT - 0) / 2
								+ Camera.cameraY
						- 10,
						Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 1);

				Sprites.addTextSprite((byte) 4,
						"按任意键继续",
						(SCREEN_WIDTH - 0) / 2
								+ Camera.cameraX,
						(SCREEN_HEIGHT - 0) / 2
								+ Camera.cameraY
						+ 20,
						Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 1);
				break;
			case SCENE_MODE_ALT:

				g.translate(0, 0);
				drawBackground(0x000000);
				drawActivationScreen(0, 0);
				break;

			case SCENE_MENU_ALT:
				g.translate(0, 0);
				drawBackground(0x000000);
				StoryScreen.paintConfirm(g);
				break;

			case SCENE_DIFFICULTY:

				g.translate(0, 0);
				drawBackground(0x000000);
				StoryScreen.paintNotice();
				break;

			case SCENE_UNLOCK:
				menuRenderer.paintMore(g);
				break;
			case SCENE_UNLOCK_ALT:
				menuRenderer.paintMoreExit(g);
				break;

			default:
				break;
		}

		flushDrawQueue(g);
	}

	/**
	 * Draws the settings panel at layer 3000, above any sprites queued at lower depths, with the
	 * two soft-key labels.
	 */
	public void drawSettings(Graphics g, int baseX, int baseY) {
		drawPanel(baseX, baseY, 3000);

		Sprites.addTextSprite((byte) 4,
				"设置选项", baseX + 161, baseY + 10, Graphics.HCENTER
						| Graphics.TOP, 0xFFFFFF, 3000);
		// The difficulty row appears only when settings were opened from the main menu. Fire
		// cycles BattleCanvas.roundIndex 0→1→2→0, matching the three labels.
		if (previousScene == SCENE_MODE_SELECT) {
			Sprites.addTextSprite((byte) 4, "难度",
					baseX + 150, baseY + 70, Graphics.RIGHT
							| Graphics.TOP, 0xFFFFFF, 3000);
			String[] difficultyLabels = {"简单", "中等", "困难"};
			Sprites.addTextSprite((byte) 4,
					difficultyLabels[BattleCanvas.roundIndex], baseX + 170,
					baseY + 70, Graphics.LEFT | Graphics.TOP,
					0xFF0000, 3000);
		}
		drawSoftKeys("确定", "返回", baseX, baseY,
				3000);
	}

	/**
	 * Draws one page of five help lines, using frameCounter as the page index. A value one page
	 * out of range wraps around, for example −1 becomes (−1 + 5) % 5 = 4 and 5 becomes 0, while
	 * the keys themselves stop at the first and last page. The arrows show only where a previous
	 * or next page exists.
	 */
	private void drawHelp(Graphics g, int baseX, int baseY) {
		drawPanel(baseX, baseY, 3000);

		// 21 strings give (21 − 1) / 5 + 1 = 5 pages.
		helpPageCount = (helpStrings.length - 1) / 5 + 1;
		if (frameCounter >= helpPageCount || frameCounter < 0) {
			frameCounter = (frameCounter + helpPageCount)
					% helpPageCount;
		}
		int startIndex = frameCounter * 5;

		Sprites.addTextSprite((byte) 4,
				"游戏帮助", baseX
						+ 160 + 1, baseY + 30, Graphics.HCENTER
						| Graphics.TOP, 0xFFFFFF, 3000);

		for (int i = 0; i < 5
				&& startIndex + i < helpStrings.length; i++) {
			int yPos = baseY + 55 + i * 30;
			Sprites.addTextSprite((byte) 4,
					helpStrings[startIndex + i],
							baseX + 160,
							yPos, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF,
					3000);
		}

		if (frameCounter != 0) {
			Sprites.addTextSprite((byte) 4, "<<", baseX
							+ 160 - 1, baseY + 210,
					Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 3000);
		}

		if (frameCounter != helpPageCount - 1) {
			Sprites.addTextSprite((byte) 4, ">>", baseX
							+ 160 + 1, baseY + 210,
					Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 3000);
		}

		drawSoftKeys("确定", "返回", baseX, baseY,
				3000);
	}


	public void drawPanel(int baseX, int baseY, int layer) {
			Sprites.addFilledShape((byte) 1,
					baseX, baseY,
					(SCREEN_WIDTH - 0), (SCREEN_HEIGHT - 0),
					true, Graphics.TOP | Graphics.LEFT,
					0x000000, layer);
	}

	/**
	 * Text of scene 15 rises from the bottom edge 2 pixels per frame. After (240 + 4 × 20) / 2 +
	 * 10 = 170 frames the last line is at y −40, off the top, and the text starts again from the
	 * bottom.
	 */
	private void drawCredits(Graphics g, int baseX, int baseY) {

		Sprites.addFilledShape((byte) 1, baseX,
				baseY, SCREEN_WIDTH, SCREEN_HEIGHT, true,
				Graphics.TOP | Graphics.LEFT, 0, 0);

		for (int i = 0; i < creditLines.length; i++) {
			Sprites.addTextSprite((byte) 4,
					creditLines[i], baseX + 160,
					baseY + 240
							- frameCounter
							* 2 + i * 20, Graphics.HCENTER | Graphics.TOP,
					0xFFFFFF, 1);
		}

		if (++frameCounter > (240 + creditLines.length
				* 20) / 2
				+ 10) {
			frameCounter = 0;
		}

		drawSoftKeys("", "返回", baseX, baseY,
				3000);
	}

	/**
	 * True when both are 1, or when a is anything else and b is 0; (1, 1) and (2, 0) match, (1, 0)
	 * and (0, 1) do not.
	 */
	public boolean matchesState(int a, int b) {
		if (a == 1) {
			return b == 1;
		} else {
			return b == 0;
		}
	}

	/**
	 * Clears the key's bit first; only scene 7 passes key releases on to the battle.
	 */
	public void keyReleased(int keyCode) {
		releaseKey(keyCode);
		switch (currentScene) {
		case SCENE_PAUSE_MENU:
			gameState.onKeyReleased(keyCode);
			break;
		}
	}

	/**
	 * Records the key in keyMask, then handles it according to the current scene.
	 */
	public void keyPressed(int keyCode) {
		pressKey(keyCode);
		switch (currentScene) {
			case SCENE_CREDITS_ALT:
				menuRenderer.handleStartKey(keyCode);
				break;

			case SCENE_SHOP_ALT: {
					Sprites.clearImage(78);
					setScene(SCENE_SPLASH_BACK);
				}
				break;

			case SCENE_SPLASH_BACK: {
					Sprites.clearImage(7);
					setScene(SCENE_TITLE);
				}
				break;

			case SCENE_TITLE: {

					if (frameCounter < 4) {
						return;
					}
					setScene(SCENE_MODE_SELECT);

				}
				break;

			// Keys wait until the slide-in ends and are ignored during the slide-out. Up and left
			// move the cursor up, down and right move it down, and it wraps across the eight rows.
			case SCENE_MODE_SELECT: {
					if (menuTimer < 16 || scrollingMenu) {
						return;
					}
					switch (keyCode) {
						case KEY_5:
						case KEY_SOFT_LEFT:
						case KEY_FIRE:
							scrollingMenu = true;
							break;

						case KEY_2:
						case KEY_4:
						case KEY_LEFT:
						case KEY_UP:
							frameCounter--;
							if (frameCounter < 0) {
								frameCounter = 7;
							}
							break;

						case KEY_6:
						case KEY_8:
						case KEY_RIGHT:
						case KEY_DOWN:
							frameCounter++;
							if (frameCounter > 7) {
								frameCounter = 0;
							}
							break;
					}

				}
				break;

			// The right soft key goes back through setScene, which replays the previous scene's
			// opening animation.
			case SCENE_SETTINGS: {
					switch (keyCode) {
						case KEY_SOFT_RIGHT: {
								setScene(previousScene);
							}
							break;

						case KEY_5:
						case KEY_FIRE: {
								BattleCanvas.roundIndex = (BattleCanvas.roundIndex + 1)
										% 3;
							}
							break;
					}

				}
				break;

			// Page keys stop at the ends instead of wrapping; any confirm key or soft key returns
			// to previousScene.
			case SCENE_HELP: {
					switch (keyCode) {
						case KEY_SOFT_LEFT:
						case KEY_SOFT_RIGHT:
						case KEY_5:
						case KEY_FIRE: {
								setScene(previousScene);
							}
							break;

						case KEY_6:
						case KEY_RIGHT: {
								if (frameCounter < helpPageCount - 1) {
									frameCounter++;
								}
							}
							break;

						case KEY_4:
						case KEY_LEFT: {
								if (frameCounter > 0) {
									frameCounter--;
								}
							}
							break;
					}

				}
				break;

			case SCENE_PAUSE_MENU:
				gameState.handleKey(keyCode);
				break;

			case SCENE_BANNER: {
					switch (keyCode) {
						case KEY_SOFT_RIGHT: {
								setScene(SCENE_PAUSE_MENU);
							}
							break;
					}

				}
				break;

			// In mode 1 the right soft key steps back one pick: with no picks it leaves, with only
			// the first pick it clears it, and once both picks are made it does nothing, since the
			// fight is already counting down.
			case SCENE_VERSUS: {
					switch (keyCode) {
						case KEY_SOFT_RIGHT: {
								if (gameMode == 1) {
									if (secondPick != -1) {
										break;
									}

									if (firstPick == -1) {
										Sprites.clearAllImages();
										setScene(SCENE_MODE_SELECT);
									} else {
										firstPick = -1;
									}
									break;
								}

								Sprites.clearAllImages();
								setScene(SCENE_MODE_SELECT);
							}
							break;

						case KEY_5:
						case KEY_SOFT_LEFT:
						case KEY_FIRE: {
								// Fighters whose saveData[slot][0] is 0 cannot be chosen. Mode 0
								// takes the opponent from the fighter's fixed order, mode 1
								// collects two picks, and mode 2 draws a random opponent.
								if (BattleCanvas.saveData[selectedSlot][0] == 0) {
									return;
								}

								switch (gameMode) {
									case 0: {
											Sprites.clearAllImages();
											setOrder(selectedSlot);
											queueNextOrder(selectedSlot);
											setScene(SCENE_RESULT_WIN);
										}
										break;

									case 1: {
											if (secondPick != -1) {
												break;
											}
											if (firstPick == -1) {
												firstPick = selectedSlot;
											} else {
												secondPick = selectedSlot;
											}
										}
										break;

									case 2: {
											Sprites.clearAllImages();
											// nextInt() >>> 1 drops the sign bit, so the remainder
											// falls in 0–4; the opponent can be the player's own
											// slot.
											pendingPair = new byte[] {(byte) selectedSlot,
												(byte) ((BattleCanvas.random.nextInt() >>> 1) % 5)};
											selectedOrder = pendingPair[1];
											setScene(SCENE_RESULT_WIN);
										}
										break;
								}

							}
							break;

						case KEY_8:
						case KEY_DOWN:
							// The cursor wraps; adding 5 before the remainder keeps it
							// non-negative, as in (0 − 1 + 5) % 5 = 4.
							selectedSlot = (selectedSlot + 1) % 5;
							slideOffset = 0;
							break;

						case KEY_2:
						case KEY_UP:
							selectedSlot = (selectedSlot - 1 + 5)
									% 5;
							slideOffset = 0;
							break;
					}

				}
				break;

			// Fire first completes the page being revealed, then turns to the next page, and
			// leaves for scene 7 once all the text is shown. For a 20-character text, the first
			// press shows characters 0–16, the second starts a page at 16, and once that page has
			// revealed up to 20 the next press enters scene 7.
			case SCENE_TEXT_INPUT: {
					switch (keyCode) {
						case KEY_5:
						case KEY_FIRE: {
								int length = textBody.length();
								if (textEnd >= length) {
									setScene(SCENE_PAUSE_MENU);
									return;
								}
								if (textEnd < textStart + 2 * 8) {
									textEnd = Math.min(textStart + 2 * 8,
											length);
								} else {
									textStart = textEnd;
								}
							}
							break;
					}

				}
				break;

			case SCENE_CHARACTER_PICK: {
					switch (keyCode) {
						case KEY_SOFT_RIGHT: {
								setScene(SCENE_MODE_SELECT);
							}
							break;
					}

				}
				break;

			case SCENE_ROSTER: {
					switch (keyCode) {
						case KEY_SOFT_RIGHT: {
								setScene(SCENE_PAUSE_MENU);
							}
							break;

						case KEY_5:
						case KEY_SOFT_LEFT:
						case KEY_FIRE: {
								// Roster rows: 0 resumes the battle, 1 opens help, which returns
								// here through previousScene, and 2 releases images and goes back
								// to the main menu.
								switch (frameCounter) {
									case 0: {
											setScene(SCENE_PAUSE_MENU);
										}
										break;

									case 1: {
											setScene(SCENE_HELP);
										}
										break;

									case 2: {
											Sprites.clearAllImages();
											setScene(SCENE_MODE_SELECT);
										}
										break;
								}

							}
							break;

						case KEY_8:
						case KEY_DOWN:
							frameCounter++;
							if (frameCounter > 2) {
								frameCounter = 0;
							}
							break;

						case KEY_2:
						case KEY_UP:
							frameCounter--;
							if (frameCounter < 0) {
								frameCounter = 2;
							}
							break;
					}

				}
				break;

			case SCENE_RESULT_WIN_ALT: {
					switch (keyCode) {
						case KEY_SOFT_LEFT:
						case KEY_SOFT_RIGHT: {
								setScene(SCENE_MODE_SELECT);
							}
							break;
					}

				}
				break;

			case SCENE_RESULT_LOSE: {
					switch (keyCode) {
						case KEY_SOFT_LEFT:
						case KEY_SOFT_RIGHT: {
								setScene(SCENE_MODE_SELECT);
							}
							break;
					}

				}
				break;

			// Restores the scene saved by hideNotify without calling setScene, so that scene's
			// counters carry on from where they stopped; the key that resumes play is not passed
			// on.
			case SCENE_PAUSED_ALT:
				currentScene = sceneBeforeHide;
				wasHidden = false;
				break;

			case SCENE_MODE_ALT:
				switch (keyCode) {
					case KEY_SOFT_RIGHT:
						if (difficulty == 0) {
						}
						break;

				}
				break;

			// The right soft key exits the application; the confirm keys move to the activation
			// screen.
			case SCENE_MENU_ALT:
			case SCENE_DIFFICULTY:
				switch (keyCode) {
					case KEY_SOFT_RIGHT:
						GameMIDlet.quit();
						break;

					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_5:
						setScene(SCENE_MODE_ALT);

						break;

				}
				break;

			// Confirm returns to the previous scene; the right soft key moves on to scene 71,
			// where the same key exits instead.
			case SCENE_UNLOCK:
				switch (keyCode) {
					case KEY_SOFT_RIGHT:
						setScene(SCENE_UNLOCK_ALT);
						break;

					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_5:
						setScene(previousScene);
						break;

				}
				break;

			case SCENE_UNLOCK_ALT:

				switch (keyCode) {
					case KEY_SOFT_RIGHT:
						GameMIDlet.quit();
						break;

					case KEY_SOFT_LEFT:
					case KEY_FIRE:
					case KEY_5:
						GameMIDlet.instance.openMoreGames();
						break;
				}
				break;

		}
	}

	/**
	 * Picks the fixed five-opponent order for the chosen fighter and starts it from its first
	 * entry; slot must be 0–4. For slot 0 the fights run against 2, 3, 1, 4 and then 0.
	 */
	public void setOrder(int slot) {
		byte[][] orders = {{2, 3, 1, 4, 0}, {3,
			2, 4, 1, 0}, {1, 3, 4, 2, 0},
			{4, 1, 2, 3, 0}, {1, 2, 3, 4, 0}};
		orderTable = orders[slot];
		orderIndex = 0;
	}

	/**
	 * Queues the next fight in the order and advances orderIndex by one. setOrder must come first,
	 * and orderIndex must stay below 5, because a sixth call after one setOrder would index past
	 * the row and throw ArrayIndexOutOfBoundsException.
	 */
	public void queueNextOrder(int slot) {
		pendingPair = new byte[] {(byte) slot,
			orderTable[orderIndex]};
		orderIndex++;
		selectedOrder = pendingPair[1];
	}

	/**
	 * Draws every queued sprite from lowest to highest depth, so higher layers cover lower ones,
	 * then empties the queue for the next frame.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int i = 0; i < Sprites.logCursor; i++) {
			Sprites.drawSprite(g, Sprites.logSlots[i]);
		}
		Sprites.logCursor = 0;
	}

	// insertion sort of the queued draw ids by their depth
	private void sortDrawQueue() {
		for (int i = 1; i < Sprites.logCursor; i++) {
			int z = Sprites.spriteZ[Sprites.logSlots[i]];
			// The strict < keeps entries of equal depth in queue order, so sprites on the same
			// layer draw in the order they were added.
			if (z < Sprites.spriteZ[Sprites.logSlots[i - 1]]) {
				int id = Sprites.logSlots[i];
				int j = i - 1;
				do {
					Sprites.logSlots[j + 1] = Sprites.logSlots[j];
				} while (--j >= 0
						&& z < Sprites.spriteZ[Sprites.logSlots[j]]);
				Sprites.logSlots[j + 1] = id;
			}
		}
	}

	/**
	 * Versus intro of scene 13, 20 frames long. Frames 0–4 slide the player's portrait in from the
	 * right (x 320 − 30·n, top edge at 0) and the opponent's from the left (bottom-right corner at
	 * 30·n). From frame 7 the two halves of image 82 cross the middle, frames 9–13 play five
	 * clipped frames of image 22, and frame 20 moves to the loading scene 1.
	 */
	public void drawBattleIntro(int baseX,
			int baseY) {
		if (frameCounter == 0) {
			Sprites.clearAllImages();
		}

		Sprites.addImageSprite(6,
				baseX, baseY,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 0);

		final int scrollSpeed = 30;
		final int maxOffset = 120;
		int offset = Math.min(frameCounter, 4);
		Sprites.addShortRegionSprite(30,
						baseX + 320 - scrollSpeed * offset,
						baseY, slotBounds[pendingPair[0]],
				Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
		Sprites.addShortRegionSprite(30,
					baseX + scrollSpeed * offset,
					baseY + 240, slotBounds[pendingPair[1]],
					Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, 3);

		if (frameCounter > 6) {
			// step 1–3 moves each half 40 pixels per frame: the upper half's bottom edge goes 64,
			// 104, 144 and the lower half's top edge 176, 136, 96, so they end up overlapping
			// across the centre line.
			int step = Math.min(frameCounter, 9) - 6;
			Sprites.addRegionSprite(82,
					baseX + 160, baseY + maxOffset * step / 3 + 24, 0, 0,
					39, 48, Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, 4);
			Sprites.addRegionSprite(82,
					baseX + 160, baseY + 240 - maxOffset * step / 3 - 24, 39, 0,
					39, 48, Graphics.TOP | Graphics.LEFT, (byte) 0, 4);
		}

		if (frameCounter >= 9 && frameCounter < 13 + 1) {
			// Each step pairs an offset (clipX, clipY) with a source rectangle {x, y, w, h}, so
			// the growing frames stay placed near the screen centre.
			byte[] clipX = {0, -10, -17, -24, -27};
			byte[] clipY = {0, 16, 25, 38, 45};
			byte[][] clip = {{0, 0, 7, 8},
				{7, 0, 26, 40}, {34, 3, 40, 57}, {74, 0, 56, 82},
				{0, 60, 60, 89}};
			int step = Math.min(frameCounter, 13) - 9;
			Sprites.addByteRegionSprite(22,
					baseX + 160 - 4 + clipX[step],
					baseY + 120 + 4 + clipY[step], clip[step],
					Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
		}

		if (++frameCounter >= 20) {
			setScene(SCENE_SIDE_MENU);
		}
	}

	/**
	 * Opens scene 14 with the given text and colour; the reveal starts from the first character.
	 */
	static void startTextScreen(String text, int color) {
		textBody = text;
		textStart = 0;
		textEnd = 0;
		textColor = color;
		setScene(SCENE_TEXT_INPUT);
	}

	/**
	 * Draws the text box at the bottom and reveals one more character per frame, up to 16 per page
	 * in two lines of 8. At the start of a page textEnd equals textStart, so the loop queues one
	 * empty line and stops.
	 */
	public void drawTypewriterText(int x, int y) {
		drawWrappedText2(x,
				y - 1, textColor);
		int offset = textStart;
		for (int i = 0; ; i++) {
			int end = Math.min(offset + 8, textEnd);
			Sprites.addTextSprite((byte) 4,
							textBody.substring(offset, end), x + 40, y - 18 + i * 18
									- 1, Graphics.BOTTOM | Graphics.LEFT, textColor, 100);
			offset = end;
			if (end >= textEnd) {
				break;
			}

		}

		if (textEnd < Math.min(textStart + 2 * 8,
				textBody.length())) {
			textEnd++;
		}

	}

	/**
	 * Box 37 pixels high whose bottom edge is at baseY: a filled rectangle, then an outline one
	 * pixel narrower and shorter, because a MIDP outline covers width + 1 by height + 1 pixels.
	 */
	public void drawWrappedText2(int baseX, int baseY,
			int y) {
		Sprites.addFilledShape((byte) 1,
				baseX, baseY, SCREEN_WIDTH, 36 + 1,
				true, Graphics.BOTTOM | Graphics.LEFT,
				0xB1690C, 100);
		Sprites.addFilledShape((byte) 1,
				baseX, baseY, SCREEN_WIDTH - 1,
				36, false, Graphics.BOTTOM | Graphics.LEFT, 0xFFF36B, 100);
	}

	/**
	 * Black bars with white outlines at the top and bottom, 10·(11 − n) pixels high, shrink from
	 * 110 to 0 over frames 0–11 to uncover the battle painted beneath. At frame 12 the game enters
	 * scene 7; frameCounter is set to −1 after setScene because the increment at the end of this
	 * call would otherwise start the battle scene at 1.
	 */
	private void drawCurtainClose() {
		if (frameCounter < 12) {
			Sprites.addFilledShape((byte) 1,
					0, 0, SCREEN_WIDTH, 10
							* (11 - frameCounter),
					true, Graphics.TOP | Graphics.LEFT, 0, 1000);
			Sprites.addFilledShape((byte) 1,
					0, 0, SCREEN_WIDTH - 1, 10
							* (11 - frameCounter) - 1,
					false, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1000);
			Sprites.addFilledShape((byte) 1,
					0, (SCREEN_HEIGHT - 0)
							- 10 * (11 - frameCounter),
					SCREEN_WIDTH, 10
							* (11 - frameCounter),
					true, Graphics.TOP | Graphics.LEFT, 0, 1000);
			Sprites.addFilledShape((byte) 1,
					0, (SCREEN_HEIGHT - 0)
							- 10
							* (11 - frameCounter), SCREEN_WIDTH - 1,
					10 * (11 - frameCounter)
							- 1, false, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1000);
		} else {
			setScene(SCENE_PAUSE_MENU);
			frameCounter = -1;
		}
		frameCounter++;
	}

	/**
	 * Reverse effect: the bars grow 10 pixels per frame until each is 110 high and they meet, then
	 * the game is saved and the versus grid is shown.
	 */
	private void drawCurtainOpen() {
		if (frameCounter < 12) {
			Sprites.addFilledShape((byte) 1,
					0, 0, SCREEN_WIDTH, 10
							* (frameCounter), true, Graphics.TOP | Graphics.LEFT, 0, 1000);
			Sprites.addFilledShape((byte) 1,
					0, 0, SCREEN_WIDTH - 1, 10
							* (frameCounter) - 1, false, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1000);
			Sprites.addFilledShape((byte) 1,
					0, (SCREEN_HEIGHT - 0)
							- 10 * (frameCounter),
					SCREEN_WIDTH, 10
							* (frameCounter), true, Graphics.TOP | Graphics.LEFT, 0, 1000);
			Sprites.addFilledShape((byte) 1,
					0, (SCREEN_HEIGHT - 0)
							- 10
							* (frameCounter), SCREEN_WIDTH - 1, 10
							* (frameCounter) - 1, false, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1000);
			frameCounter++;
		} else {
			setScene(SCENE_VERSUS);
			gameState.saveGame();
		}

	}


	public void updateIdle() {

	}

	/**
	 * Loading scene 1: stages 0, 1 and 2 of the battle are entered on frames 1, 10 and 15, and
	 * frame 20 starts the battle. The bar grows 4 pixels per frame inside a 79-pixel outline and
	 * reaches 76 at frame 19.
	 */
	private void drawCountdown() {
		switch (frameCounter) {
			case 1:
				gameState.enterStage(0);
				break;

			case 10:
				gameState.enterStage(1);
				break;

			case 15:
				gameState.enterStage(2);
				break;

			case 20: {
					setScene(SCENE_PAUSE_MENU);
					return;
				}
			default:
				break;
		}

		drawBackground(0x000000);
		Sprites.addFilledShape((byte) 1,
						Camera.cameraX + 120,
						Camera.cameraY + 215, frameCounter * 4, 3,
						true, Graphics.TOP | Graphics.LEFT, 0xEBA346, 0);
		Sprites.addFilledShape((byte) 1,
						Camera.cameraX + 120,
						Camera.cameraY + 215, 79, 2, false,
						Graphics.TOP | Graphics.LEFT, 0x763E00,
						0);

		frameCounter++;
	}

	/**
	 * Images are cleared on the first frame only; setting frameCounter to 1 stops later frames
	 * from clearing again, since nothing else changes it in this scene.
	 */
	private void drawWinScreen(int baseX, int baseY) {
		if (frameCounter == 0) {
			Sprites.clearAllImages();
			frameCounter = 1;
		}
		drawPanel(baseX, baseY, 0);
		Sprites.addTextSprite((byte) 4,
				"恭喜挑战成功!", baseX + 160, baseY + 120,
				Graphics.HCENTER | Graphics.TOP, 0xFF0000, 1);
		drawSoftKeys("确定", "返回", baseX, baseY,
				3000);
	}


	private void drawLoseScreen(int baseX, int baseY) {
		if (frameCounter == 0) {
			Sprites.clearAllImages();
			frameCounter = 1;
		}
		drawPanel(baseX, baseY, 0);
		Sprites.addTextSprite((byte) 4,
				"挑战失败", baseX + 160, baseY + 120,
				Graphics.HCENTER | Graphics.TOP, 0xFF0000, 1);
		drawSoftKeys("确定", "返回", baseX, baseY,
				3000);
	}

	/**
	 * Held keys are forgotten whenever the canvas is shown again.
	 */
	public void showNotify() {
		keyMask = 0;
	}

	/**
	 * Puts the game in scene 50. The first hide records the scene to resume, and further hides
	 * before a key press keep that record.
	 */
	public void hideNotify() {
		keyMask = 0;
		if (!wasHidden) {
			sceneBeforeHide = currentScene;

		}
		wasHidden = true;
		currentScene = SCENE_PAUSED_ALT;
	}

	/**
	 * Bit for each known key: arrows 0–3, soft keys 4–5, fire 6, digits 7–16. Any other key, star
	 * and pound included, gives 0, which leaves keyMask unchanged in pressKey and releaseKey.
	 */
	public static int keyToFlag(int keyCode) {
		switch (keyCode) {
			case KEY_0:
				return 1 << 7;

			case KEY_1:
				return 1 << 8;

			case KEY_2:
				return 1 << 9;

			case KEY_3:
				return 1 << 10;

			case KEY_4:
				return 1 << 11;

			case KEY_5:
				return 1 << 12;

			case KEY_6:
				return 1 << 13;

			case KEY_7:
				return 1 << 14;

			case KEY_8:
				return 1 << 15;

			case KEY_9:
				return 1 << 16;

			case KEY_UP:
				return 1 << 0;

			case KEY_DOWN:
				return 1 << 1;

			case KEY_LEFT:
				return 1 << 2;

			case KEY_RIGHT:
				return 1 << 3;

			case KEY_FIRE:
				return 1 << 6;

			case KEY_SOFT_LEFT:
				return 1 << 4;

			case KEY_SOFT_RIGHT:
				return 1 << 5;

			default:
				return 0;
		}
	}

	/**
	 * True while the key's bit is set; false for any key that has no bit.
	 */
	public static boolean isKeyHeld(int keyCode) {
		return (keyMask & keyToFlag(keyCode)) != 0;
	}

	public static void pressKey(int keyCode) {
		keyMask |= keyToFlag(keyCode);
	}

	public static void releaseKey(int keyCode) {
		keyMask &= ~keyToFlag(keyCode);
	}

	/**
	 * Soft-key labels in the bottom corners, 2 pixels in from the sides and 3 pixels up from the
	 * bottom.
	 */
	private void drawSoftKeys(String leftLabel, String rightLabel, int baseX, int baseY, int layer) {
		Sprites.addTextSprite((byte) 4, leftLabel, baseX + 2, baseY + 240
						- 3, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, layer);
		Sprites.addTextSprite((byte) 4,
				rightLabel, baseX + (320 - 2), baseY + 240
						- 3, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, layer);
	}

	/**
	 * Activation screen of scene 51, advanced one step per paint; frames 0–2 show only the waiting
	 * text before the request is sent.
	 */
	public void drawActivationScreen(int baseX, int baseY) {

		// frameCounter sequences the request. It is sent once at 3, and the count holds at 5 until
		// StoryScreen.requestFinished. The waiting text shows below 10, and the back label after 20.
		if (frameCounter == 3) {
			new StoryScreen(gameState).sendRequest();
			frameCounter++;
		} else if (frameCounter == 5) {
			if (StoryScreen.requestFinished) {
				frameCounter++;
			}

		} else if (frameCounter == 6) {

			frameCounter++;
		} else if (frameCounter == 7) {
			frameCounter++;
		} else {
			frameCounter++;
		}

		Sprites.addFilledShape((byte) 1,
				baseX,
				baseY,
				(SCREEN_WIDTH - 0), (SCREEN_HEIGHT - 0),
				true,
				Graphics.TOP | Graphics.LEFT, 0x0, 1);

		// Below 10 only the waiting text shows; after the request finishes, frames 6–9 still pass
		// before the result appears.
		if (frameCounter < 10) {
			Sprites.addTextSprite((byte) 4,
					"请稍后",
							baseX + (SCREEN_WIDTH - 0)
									/ 2,
							baseY + (SCREEN_HEIGHT - 0)
									/ 2
									- 10 + 2, Graphics.HCENTER | Graphics.TOP,
					0xFFFFFF, 1200);
		} else {
			if (frameCounter > 20) {
				StoryScreen.setSoftKeys("", "返回");
			}


			// This is the class's own difficulty field, not BattleCanvas.roundIndex. A value of 1 selects
			// the success texts; anything else shows a result message, where resultCode −1 gives a
			// fixed text plus errorMessage.
			if (difficulty == 1) {
				// chargeMode 0 shows the no-charge texts; any other value shows the price
				// prices[priceIndex].
				if (StoryScreen.chargeMode == 0) {
					Sprites.addTextSprite((byte) 4,
							"激活成功,",
									baseX + (SCREEN_WIDTH - 0)
											/ 2,
									baseY + 35, Graphics.HCENTER | Graphics.TOP,
							0xFFFFFF, 1200);

					Sprites.addTextSprite((byte) 4,
							"本次激活不收费",
											baseX + (SCREEN_WIDTH - 0)
											/ 2,
									baseY + 60, Graphics.HCENTER | Graphics.TOP,
							0xFFFFFF, 1200);


				} else {
					Sprites.addTextSprite((byte) 4,
							"游戏开通成功,",
											baseX + (SCREEN_WIDTH - 0)
											/ 2,
									baseY + 40, Graphics.HCENTER | Graphics.TOP,
							0xFFFFFF, 1200);

					Sprites.addTextSprite((byte) 4,
							"本次消费"
									+ StoryScreen.prices[StoryScreen.priceIndex]
									+ "元",
											baseX + (SCREEN_WIDTH - 0)
											/ 2,
									baseY + 60, Graphics.HCENTER | Graphics.TOP,
							0xFFFFFF, 1200);


				}

			} else {

				Sprites.addTextSprite((byte) 4,
						StoryScreen.resultIndex == -1 ? "联网错误" : StoryScreen.resultMessages[StoryScreen.resultIndex][1],

										baseX + (SCREEN_WIDTH - 0)
										/ 2,
								baseY + (SCREEN_HEIGHT - 0)
										/ 2
										- 10 + 2,
								Graphics.HCENTER
								| Graphics.TOP, 0xFFFFFF, 1200);

				if (StoryScreen.resultIndex == -1) {
					Sprites.addTextSprite((byte) 4, StoryScreen.errorMessage, baseX + 0 + 5,
									baseY + (SCREEN_HEIGHT - 0)
											/ 2
											- 10 + 2 + 30, Graphics.LEFT
											| Graphics.TOP, 0xFFFFFF, 1200);
				}
			}
		}
	}


}
