/*
 * Tracks the horizontal scroll of a battle view and queues each frame's background drawing through
 * Sprites. cameraX and cameraY are static because Sprites.drawSprite subtracts them from every
 * queued position. follow and snapCameraX centre cameraX on a target. update chooses one drawing
 * per frame: a full-view fill while fadeTimer, flashTimer or shakeTimer is positive, checked in
 * that order, and otherwise the scene, made of a black fill, stepped road strips and a parallax
 * background image.
 */
import javax.microedition.lcdui.Graphics;

public class Camera {
	/**
	 * Static, like mapWidth and mapHeight, so every Camera shares one view size and the last
	 * constructor call sets it.
	 */
	static int viewWidth;
	static int viewHeight;

	public static final byte FOLLOW_STEP = 20;
	public static final byte GROUND_MARGIN = 45;


	
	static int mapWidth;
	
	static int mapHeight;
	int halfViewWidth;
	int unusedOffset;

	static int cameraX;
	static int cameraY;
	
	BattleCanvas owner;

	/**
	 * Frame counters that update decrements. While any of them is positive, a full-view fill
	 * replaces the scene, and fadeTimer reaching 0 sets GameMIDlet.delay to 100.
	 */
	int shakeTimer;
	
	int fadeTimer;
	
	int flashTimer;
	
	/**
	 * Image ids indexed by MainCanvas.selectedIndex, which must be 0..4.
	 */
	static byte[] backgroundImageIds = { Sprites.IMG_BG0, Sprites.IMG_BG1, Sprites.IMG_BG2, Sprites.IMG_BG3,
			Sprites.IMG_BG4 };

	static byte[] roadImageIds = { Sprites.IMG_ROAD0, Sprites.IMG_ROAD1, Sprites.IMG_ROAD2, Sprites.IMG_ROAD3,
			Sprites.IMG_ROAD4 };

	public static final int LAYER_WIDTH = 400;

	public static final int SHAKE_LIMIT = 50;

	public static final int LAYER_SCALE = 2;

	int layerShiftX;

	/**
	 * Set in drawLayers and read by drawScene for the background's y, so drawLayers has to run
	 * before the background is queued each frame.
	 */
	int layerLift;

	int layerSteps;

	int horizonOffset;

    public Camera(int width, int height, BattleCanvas owner) {
        viewWidth = width;
        viewHeight = height;
        
        this.owner = owner;
        halfViewWidth = viewWidth / 2;
        unusedOffset = 0;
        mapWidth = LAYER_WIDTH - 100;
        mapHeight = viewHeight;
    }

    /**
     * Moves at most FOLLOW_STEP per call toward centring targetX, and snaps only once within that
     * distance. The clamp keeps cameraX in 0..mapWidth - viewWidth (0..60 for a 240-wide view).
     * min is applied last, so a view wider than mapWidth gives a negative cameraX.
     */
    public void follow(int targetX, int targetY) {
        if (Math.abs(targetX - cameraX - halfViewWidth) > FOLLOW_STEP) {
            if (targetX - cameraX - halfViewWidth >= FOLLOW_STEP) {
                cameraX += FOLLOW_STEP;
            } else {
                cameraX -= FOLLOW_STEP;
            }
        } else {
            cameraX = (short) (targetX - halfViewWidth);
        }
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapWidth - viewWidth);
        cameraY = 0;
    }

    /**
     * Uses the same centring and clamp as follow, but without the FOLLOW_STEP limit. targetY is
     * ignored and cameraY is left unchanged.
     */
    public void snapCameraX(int targetX, int targetY) {
        cameraX = (short) (targetX - halfViewWidth);
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapWidth - viewWidth);
    }

    public void update() {
        if (fadeTimer > 0) {
            fadeTimer--;
            drawRedFlash();
            if (fadeTimer == 0) {
                GameMIDlet.delay = 100;
            }
        } else if (flashTimer > 0) {
            flashTimer--;
            drawDarkFlash();
        } else if (shakeTimer > 0) {
            shakeTimer--;
            drawFlash();
        } else {
            drawScene();
        }
    }


	private void drawScene() {

		Sprites.addFilledShape(Sprites.SPRITE_RECT, cameraX, cameraY, viewWidth, viewHeight, true, Graphics.TOP | Graphics.LEFT,
				0, 0);

		drawLayers(-50, viewHeight - 35, 0, roadImageIds[MainCanvas.selectedIndex]);

		// Parallax: with viewWidth 240 and mapWidth 300 the x is cameraX - cameraX * 53 / 60. At
		// cameraX 60 that is world x 7, screen x -53, so the image slides 53 pixels while the
		// camera moves 60.
		Sprites.addImageSprite(backgroundImageIds[MainCanvas.selectedIndex], cameraX - cameraX * (293 - viewWidth) / (mapWidth - viewWidth),
				viewHeight - 35 - layerLift, Graphics.BOTTOM | Graphics.LEFT, Sprites.MODE_NONE, 0);

	}
	
	// Queues the road as stacked 2-pixel strips, shifted per step for perspective
	public void drawLayers(int x, int y, int z , int imgId) {
		layerSteps = 25;
		// With a 240-wide view, cameraX 0 gives (-120) * 160 / 240 = -80 and cameraX 60 gives -40,
		// which sets the shift of the topmost strips.
		layerShiftX = (cameraX - viewWidth / 2) * (LAYER_WIDTH - viewWidth) / viewWidth;
		// With viewHeight 320 and horizonOffset 0 this is 50 - 275 / 4 = 50 - 68 = -18, a negative
		// lift, so later steps land lower on screen than y.
		layerLift = layerSteps * 2 - (viewHeight-GROUND_MARGIN-horizonOffset)/4;

		for (int step = 0; step < layerSteps; step++) {
			
			// Step 0 copies source rows 48-49 and draws them at y. Step 24 copies rows 0-1, raised
			// by layerLift * 24 / 25 and shifted by layerShiftX * 24 / 25.
			Sprites.addRegionSprite(imgId, x + layerShiftX * step / layerSteps,
					y - layerLift * step / layerSteps, 0,
					(layerSteps - 1 - step) * 2, LAYER_WIDTH, 2,
					Graphics.BOTTOM | Graphics.LEFT,
					Sprites.MODE_NONE, z);
		}

	}

	private void drawFlash() {
		Sprites.addFilledShape(Sprites.SPRITE_RECT, cameraX, cameraY, viewWidth, viewHeight, true, Graphics.TOP | Graphics.LEFT,
				0, 10);
	}

	private void drawRedFlash() {

		int color = (GameMIDlet.frameCount % 2 == 0) ? 0xff0000 : 0xFFFFFF;
		Sprites.addFilledShape(Sprites.SPRITE_RECT, cameraX, cameraY, viewWidth, viewHeight, true, Graphics.TOP | Graphics.LEFT,
				color, 10);
	}

	private void drawDarkFlash() {

		int color = (GameMIDlet.frameCount % 2 == 0) ? 0x00000 : 0xFFFFFF;
		Sprites.addFilledShape(Sprites.SPRITE_RECT, cameraX, cameraY, viewWidth, viewHeight, true, Graphics.TOP | Graphics.LEFT,
				color, 10);
	}

}
