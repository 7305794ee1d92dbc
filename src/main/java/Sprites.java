/*
 * Loads images by numeric id and holds draw requests as a ring of parallel per-slot arrays. Each
 * IMG_ constant is the index of its asset name in SPRITE_NAMES, and getImage loads
 * /images/<name>.png on first use and caches it. The add methods write one request into the slot
 * at slotIndex, then logSprite appends that slot to logSlots and advances slotIndex. drawSprite
 * reads one slot, subtracts Camera.cameraX and cameraY to turn world coordinates into screen ones,
 * and dispatches on spriteType to a Graphics shape call, drawText or drawRegion. Separate helpers
 * build transformed image copies and test overlaps and bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprites {

    /**
     * Length of every per-slot array. Slots are reused in ring order, so at most 200 queued
     * requests exist before the oldest is overwritten.
     */
    public static final int MAX_SPRITES = 200;


    /**
     * Asset base names. An IMG_ id is an index into this array, and loadImage turns the name into
     * /images/<name>.png, so the order must stay in step with the IMG_ constants.
     */
    public static final String[] SPRITE_NAMES = {
            "bg0", "bg1", "bg2", "bg3", "bg4",
            "blood", "chars", "cp", "dust", "end",
            "fire", "flash", "hit", "hitNum", "house",
            "iconFrame", "icons", "icons1", "icons2", "interface0",
            "interface1", "knife", "light", "lightEff", "loading",
            "loading_1", "menu", "menuFrame", "monternet", "move",
            "name", "num", "openBg", "openChar", "openChar1",
            "openChar2", "openChar3", "openChar4", "openChar5", "openDeck",
            "openFrame", "player", "r0", "r0_1", "r0_1ex",
            "r0ex", "r1", "r1_1", "r1_1ex", "r1ex",
            "r2", "r2_1", "r2_1ex", "r2ex", "r3",
            "r3_1", "r3_1ex", "r3ex", "r4", "r4_1",
            "r4_1ex", "r4ex", "rotate", "round", "roundNum",
            "s0", "s1", "s2", "s3", "s4",
            "shadow", "shot0", "shot1", "shot2", "shot3",
            "shot4", "sign", "skill", "sp", "start",
            "super", "VSbg", "VSChar", "wind", "road0",
            "road1", "road2", "road3", "road4", "time",
            "shot5", "sword", "fog", "lightEff1"
    };




    public static final byte IMG_BG0 = 0;
    public static final byte IMG_BG1 = 1;
    public static final byte IMG_BG2 = 2;
    public static final byte IMG_BG3 = 3;
    public static final byte IMG_BG4 = 4;
    public static final byte IMG_BLOOD = 5;
    public static final byte IMG_CHARS = 6;
    public static final byte IMG_CP = 7;
    public static final byte IMG_DUST = 8;
    public static final byte IMG_END = 9;
    public static final byte IMG_FIRE = 10;
    public static final byte IMG_FLASH = 11;
    public static final byte IMG_HIT = 12;
    public static final byte IMG_HIT_NUM = 13;
    public static final byte IMG_HOUSE = 14;
    public static final byte IMG_ICON_FRAME = 15;
    public static final byte IMG_ICONS = 16;
    public static final byte IMG_ICONS1 = 17;
    public static final byte IMG_ICONS2 = 18;
    public static final byte IMG_INTERFACE0 = 19;
    public static final byte IMG_INTERFACE1 = 20;
    public static final byte IMG_KNIFE = 21;
    public static final byte IMG_LIGHT = 22;
    public static final byte IMG_LIGHT_EFF = 23;
    public static final byte IMG_LOADING = 24;
    public static final byte IMG_LOADING_1 = 25;
    public static final byte IMG_MENU = 26;
    public static final byte IMG_MENU_FRAME = 27;
    public static final byte IMG_MONTERNET = 28;
    public static final byte IMG_MOVE = 29;
    public static final byte IMG_NAME = 30;
    public static final byte IMG_NUM = 31;

    public static final byte IMG_OPEN_BG = 32;
    public static final byte IMG_OPEN_CHAR = 33;
    public static final byte IMG_OPEN_CHAR1 = 34;
    public static final byte IMG_OPEN_CHAR2 = 35;
    public static final byte IMG_OPEN_CHAR3 = 36;
    public static final byte IMG_OPEN_CHAR4 = 37;
    public static final byte IMG_OPEN_CHAR5 = 38;
    /**
     * Index 39, the "openDeck" entry, has no constant of its own, but getImage(39) still loads it.
     */
    public static final byte IMG_OPEN_FRAME = 40;
    public static final byte IMG_PLAYER = 41;

    public static final byte IMG_R0 = 42;
    public static final byte IMG_R0_1 = 43;
    public static final byte IMG_R0_1EX = 44;
    public static final byte IMG_R0EX = 45;

    public static final byte IMG_R1 = 46;
    public static final byte IMG_R1_1 = 47;
    public static final byte IMG_R1_1EX = 48;
    public static final byte IMG_R1EX = 49;

    public static final byte IMG_R2 = 50;
    public static final byte IMG_R2_1 = 51;
    public static final byte IMG_R2_1EX = 52;
    public static final byte IMG_R2EX = 53;

    public static final byte IMG_R3 = 54;
    public static final byte IMG_R3_1 = 55;
    public static final byte IMG_R3_1EX = 56;
    public static final byte IMG_R3EX = 57;

    public static final byte IMG_R4 = 58;
    public static final byte IMG_R4_1 = 59;
    public static final byte IMG_R4_1EX = 60;
    public static final byte IMG_R4EX = 61;
    public static final byte IMG_ROTATE = 62;
    public static final byte IMG_ROUND = 63;
    public static final byte IMG_ROUND_NUM = 64;
    public static final byte IMG_S0 = 65;
    public static final byte IMG_S1 = 66;
    public static final byte IMG_S2 = 67;
    public static final byte IMG_S3 = 68;
    public static final byte IMG_S4 = 69;
    public static final byte IMG_SHADOW = 70;
    public static final byte IMG_SHOT0 = 71;
    public static final byte IMG_SHOT1 = 72;
    public static final byte IMG_SHOT2 = 73;
    public static final byte IMG_SHOT3 = 74;

    public static final byte IMG_SHOT4 = 75;
    public static final byte IMG_SIGN = 76;
    public static final byte IMG_SKILL = 77;
    public static final byte IMG_SP = 78;
    public static final byte IMG_START = 79;
    public static final byte IMG_SUPER = 80;
    public static final byte IMG_VS_BG = 81;
    public static final byte IMG_VS_CHAR = 82;
    public static final byte IMG_WIND = 83;
    public static final byte IMG_ROAD0 = 84;
    public static final byte IMG_ROAD1 = 85;
    public static final byte IMG_ROAD2 = 86;
    public static final byte IMG_ROAD3 = 87;
    public static final byte IMG_ROAD4 = 88;
    public static final byte IMG_TIME = 89;
    public static final byte IMG_SHOT5 = 90;
    public static final byte IMG_SWORD = 91;
    public static final byte IMG_FOG = 92;
    public static final byte IMG_LIGHT_EFF1 = 93;





    public static final int DEFAULT_ARC_SIZE = 20;
    /**
     * In MIDP Graphics terms 0x4 | 0x20 is LEFT | BOTTOM, and 0x10 | 0x1 below is TOP | HCENTER.
     */
    public static final int DEFAULT_FLAGS = 0x4 | 0x20;
    public static final int DEFAULT_ANCHOR = 0x10 | 0x1;




    /**
     * One cached Image per id, filled lazily by getImage. A null entry means either not loaded yet
     * or a failed load.
     */
    private static Image[] imageCache = new Image[SPRITE_NAMES.length];



    /**
     * Loads on the first request and caches the result. A failed load stores null, so each later
     * call tries the file again, and callers that use the result directly throw
     * NullPointerException.
     */
    public static Image getImage(int imgId) {
        Image result = imageCache[imgId];
        if (result == null) {
            result = loadImage(SPRITE_NAMES[imgId]);
            imageCache[imgId] = result;
        }
        return result;
    }

    /**
     * Reads a signed byte as 0..255: -1 becomes 255, -128 becomes 128 and 127 stays 127.
     */
    public static int toUnsigned(byte signedByte) {
        int result = (int) signedByte;
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Builds a new image with MIDP's transforming Image.createImage and leaves the cache alone;
     * setImage can store the copy under an id.
     */
    public static Image mirrorImage(Image sourceImage) {
        return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_MIRROR);
    }

    /**
     * TRANS_MIRROR_ROT180 is a left-right mirror followed by a half turn, which equals a
     * top-to-bottom flip.
     */
    public static Image flipVertical(Image sourceImage) {
        return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);
    }

    public static Image rotate180(Image sourceImage) {
        return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_ROT180);
    }

    /**
     * Replaces the cached image for imgId. clearImage drops such a replacement, and the next
     * getImage reloads the file instead.
     */
    public static void setImage(Image image, int imgId) {
        imageCache[imgId] = image;
    }

    /**
     * MIDP's two-argument createImage returns a mutable image that can be drawn on through
     * getGraphics.
     */
    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }


    /**
     * Resources are read from the application JAR. Any exception, such as a missing file, is
     * printed and turned into null.
     */
    public static Image loadImage(String assetName) {
        try {
            return Image.createImage("/images/" + assetName + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearImage(int imgId) {
        imageCache[imgId] = null;
    }

    /**
     * Dropping every reference lets the images be garbage-collected, and each id is loaded again
     * on its next getImage.
     */
    public static void clearAllImages() {
        for (int index = 0; index < imageCache.length; index++) {
            clearImage(index);
        }
    }




    /**
     * Transform codes stored in spriteMode and turned into Sprite transforms by drawRegion.
     */
    public static final byte MODE_NONE = 0;
    public static final byte MODE_MIRROR = 1;
    public static final byte MODE_FLIP = 2;
    public static final byte MODE_ROTATE = 3;



    /**
     * Values for spriteType. Every image adder stores SPRITE_IMAGE, while the shape and text
     * adders store whatever type they are given.
     */
    public static final byte SPRITE_ROUND_RECT = 0;
    public static final byte SPRITE_RECT = 1;
    public static final byte SPRITE_ARC = 2;
    public static final byte SPRITE_NONE = 3;
    public static final byte SPRITE_TEXT = 4;
    public static final byte SPRITE_IMAGE = 5;



    public static final int LOG_SIZE = MAX_SPRITES;
    /**
     * Next slot to fill in the parallel arrays below. It wraps to 0 at MAX_SPRITES, so the
     * 201st sprite reuses slot 0.
     */
    static int slotIndex = 0;
    /**
     * Slot numbers in the order they were added, with logCursor as the next free entry. logSprite
     * advances logCursor, and nothing in this class resets or wraps it.
     */
    public static int[] logSlots = new int[LOG_SIZE];
    public static short logCursor = 0;

    /**
     * Source rectangle within the image for SPRITE_IMAGE slots. Whole-image sprites store 0, 0 and
     * the full image size.
     */
    static short[] spriteSrcX = new short[MAX_SPRITES];
    static short[] spriteSrcY = new short[MAX_SPRITES];
    static short[] spriteW = new short[MAX_SPRITES];
    static short[] spriteH = new short[MAX_SPRITES];

    /**
     * World position, which drawSprite offsets by the camera. shapeArcW and shapeArcH hold the
     * round-rect corner sizes, or for SPRITE_ARC the start angle and arc angle in degrees that are
     * passed to fillArc and drawArc.
     */
    static short[] spriteX = new short[MAX_SPRITES];
    static short[] spriteY = new short[MAX_SPRITES];
    static short[] shapeW = new short[MAX_SPRITES];
    static short[] shapeH = new short[MAX_SPRITES];
    static short[] shapeArcW = new short[MAX_SPRITES];
    static short[] shapeArcH = new short[MAX_SPRITES];


    static short[] spriteZ = new short[MAX_SPRITES];


    static short[] spriteImageId = new short[MAX_SPRITES];


    static int[] spriteAnchor = new int[MAX_SPRITES];

    static byte[] spriteMode = new byte[MAX_SPRITES];
    static boolean[] shapeFilled = new boolean[MAX_SPRITES];
    static int[] spriteColor = new int[MAX_SPRITES];
    static String[] spriteText = new String[MAX_SPRITES];
    /**
     * An add writes only the fields its kind uses; the other fields keep the values from the
     * slot's earlier use.
     */
    static byte[] spriteType = new byte[MAX_SPRITES];




    /**
     * This skips canSpawn and stores type as given, so callers pass SPRITE_TEXT for
     * drawSprite to draw it as text.
     */
    public static void addTextSprite(byte type, String text, int x, int y, int anchor, int color, int z) {
        spriteText[slotIndex] = text;
        spriteType[slotIndex] = type;
        spriteX[slotIndex] = (short) x;
        spriteY[slotIndex] = (short) y;
        spriteAnchor[slotIndex] = anchor;
        spriteColor[slotIndex] = color;
        spriteZ[slotIndex] = (short) z;
        logSprite();
    }

    /**
     * The general shape adder: arcW and arcH become corner sizes for SPRITE_ROUND_RECT, or start
     * and sweep angles when type is SPRITE_ARC.
     */
    public static void addShapeSprite(byte type, int x, int y, int w, int h, int arcW, int arcH, boolean filled, int anchor, int color, int z) {
        if (canSpawn(x, y, w, h, anchor)) {
            spriteType[slotIndex] = type;
            spriteX[slotIndex] = (short) x;
            spriteY[slotIndex] = (short) y;
            shapeW[slotIndex] = (short) w;
            shapeH[slotIndex] = (short) h;
            shapeArcW[slotIndex] = (short) arcW;
            shapeArcH[slotIndex] = (short) arcH;
            shapeFilled[slotIndex] = filled;
            spriteAnchor[slotIndex] = anchor;
            spriteColor[slotIndex] = color;
            spriteZ[slotIndex] = (short) z;
            logSprite();
        }
    }

    /**
     * Stores w and h unchanged as the shape size but hands canSpawn w - x and h - y.
     */
    public static void addRectSprite(byte type, int x, int y, int w, int h, int anchor, int color, int z) {
        if (canSpawn(x, y, w - x, h - y, anchor)) {
            spriteType[slotIndex] = type;
            spriteX[slotIndex] = (short) x;
            spriteY[slotIndex] = (short) y;
            shapeW[slotIndex] = (short) w;
            shapeH[slotIndex] = (short) h;
            spriteAnchor[slotIndex] = anchor;
            spriteColor[slotIndex] = color;
            spriteZ[slotIndex] = (short) z;
            logSprite();
        }
    }



    public static final byte FLAG_15 = 0xF;
    public static final byte FLAG_14 = 0xE;
    public static final byte FLAG_13 = 0xD;
    public static final byte FLAG_12 = 0xC;
    public static final byte FLAG_11 = 0xB;
    public static final byte FLAG_10 = 0xA;
    public static final byte FLAG_9 = 0x9;
    public static final byte FLAG_8 = 0x8;
    public static final byte FLAG_7 = 0x7;
    public static final byte FLAG_6 = 0x6;
    public static final byte FLAG_5 = 0x5;
    public static final byte FLAG_4 = 0x4;
    public static final byte FLAG_3 = 0x3;
    public static final byte FLAG_2 = 0x2;
    public static final byte FLAG_1 = 0x1;
    public static final byte FLAG_0 = 0x0;

    /**
     * Like addShapeSprite without arc sizes. Camera uses this form for its SPRITE_RECT full-view
     * backgrounds and flashes.
     */
    public static void addFilledShape(byte type, int x, int y, int w, int h, boolean filled, int anchor, int color, int z) {

        if (canSpawn(x, y, w, h, anchor)) {
            spriteType[slotIndex] = type;
            spriteX[slotIndex] = (short) x;
            spriteY[slotIndex] = (short) y;
            shapeW[slotIndex] = (short) w;
            shapeH[slotIndex] = (short) h;
            spriteAnchor[slotIndex] = anchor;
            spriteColor[slotIndex] = color;
            shapeFilled[slotIndex] = filled;
            spriteZ[slotIndex] = (short) z;
            logSprite();
        }
    }

    /**
     * Queues the whole image. getImage is called four times and the first call may load the file;
     * if loading fails it returns null and getWidth throws NullPointerException.
     */
    public static void addImageSprite(int imgId, int x, int y, int anchor, byte mode, int z) {
        if (canSpawn(x, y, Sprites.getImage(imgId).getWidth(), Sprites.getImage(imgId).getHeight(), anchor)) {
            spriteImageId[slotIndex] = (short) imgId;
            spriteX[slotIndex] = (short) x;
            spriteY[slotIndex] = (short) y;
            spriteSrcX[slotIndex] = 0;
            spriteSrcY[slotIndex] = 0;
            spriteW[slotIndex] = (short) Sprites.getImage(imgId).getWidth();
            spriteH[slotIndex] = (short) Sprites.getImage(imgId).getHeight();
            spriteAnchor[slotIndex] = anchor;
            spriteMode[slotIndex] = mode;
            spriteZ[slotIndex] = (short) z;
            spriteType[slotIndex] = SPRITE_IMAGE;
            logSprite();
        }
    }

    /**
     * The source rectangle is not checked here; drawRegion trims it at draw time.
     */
    public static void addRegionSprite(int imgId, int destX, int destY, int srcX, int srcY, int width, int height, int anchor, byte mode, int z) {
        if (canSpawn(destX, destY, width, height, anchor)) {
            spriteImageId[slotIndex] = (short) imgId;
            spriteX[slotIndex] = (short) destX;
            spriteY[slotIndex] = (short) destY;
            spriteSrcX[slotIndex] = (short) srcX;
            spriteSrcY[slotIndex] = (short) srcY;
            spriteW[slotIndex] = (short) width;
            spriteH[slotIndex] = (short) height;
            spriteAnchor[slotIndex] = anchor;
            spriteMode[slotIndex] = mode;
            spriteZ[slotIndex] = (short) z;
            spriteType[slotIndex] = SPRITE_IMAGE;
            logSprite();
        }
    }

    /**
     * region holds srcX, srcY, width and height in that order. The bytes are signed and copied
     * without toUnsigned, so each entry is in -128..127: a width stored as 200 reads as -56, and
     * drawRegion skips that sprite.
     */
    public static void addByteRegionSprite(int imgId, int destX, int destY, byte[] region, int anchor, byte mode, int z) {
        if (canSpawn(destX, destY, region[2], region[3], anchor)) {
            spriteImageId[slotIndex] = (short) imgId;
            spriteX[slotIndex] = (short) destX;
            spriteY[slotIndex] = (short) destY;
            spriteSrcX[slotIndex] = (short) region[0];
            spriteSrcY[slotIndex] = (short) region[1];
            spriteW[slotIndex] = (short) region[2];
            spriteH[slotIndex] = (short) region[3];
            spriteAnchor[slotIndex] = anchor;
            spriteMode[slotIndex] = mode;
            spriteZ[slotIndex] = (short) z;
            spriteType[slotIndex] = SPRITE_IMAGE;
            logSprite();
        }
    }

    /**
     * Same layout as addByteRegionSprite but with short entries, for values beyond a byte's range.
     */
    public static void addShortRegionSprite(int imgId, int destX, int destY, short[] rect, int anchor, byte mode, int z) {
        if (canSpawn(destX, destY, rect[2], rect[3], anchor)) {
            spriteImageId[slotIndex] = (short) imgId;
            spriteX[slotIndex] = (short) destX;
            spriteY[slotIndex] = (short) destY;
            spriteSrcX[slotIndex] = (short) rect[0];
            spriteSrcY[slotIndex] = (short) rect[1];
            spriteW[slotIndex] = (short) rect[2];
            spriteH[slotIndex] = (short) rect[3];
            spriteAnchor[slotIndex] = anchor;
            spriteMode[slotIndex] = mode;
            spriteZ[slotIndex] = (short) z;
            spriteType[slotIndex] = SPRITE_IMAGE;
            logSprite();
        }
    }

    /**
     * Same layout with int entries. Each entry is cast to short, so values outside -32768..32767
     * wrap.
     */
    public static void addIntRegionSprite(int imgId, int destX, int destY, int[] rect, int anchor, byte mode, int z) {
        if (canSpawn(destX, destY, rect[2], rect[3], anchor)) {
            spriteImageId[slotIndex] = (short) imgId;
            spriteX[slotIndex] = (short) destX;
            spriteY[slotIndex] = (short) destY;
            spriteSrcX[slotIndex] = (short) rect[0];
            spriteSrcY[slotIndex] = (short) rect[1];
            spriteW[slotIndex] = (short) rect[2];
            spriteH[slotIndex] = (short) rect[3];
            spriteAnchor[slotIndex] = anchor;
            spriteMode[slotIndex] = mode;
            spriteZ[slotIndex] = (short) z;
            spriteType[slotIndex] = SPRITE_IMAGE;
            logSprite();
        }
    }

    public static void drawRegion(Graphics graphics, int imgId, int destX, int destY, int srcX, int srcY, int width, int height, int anchor, int mode) {
        Image source = getImage(imgId);
        int transform = 0;
        // MODE_MIRROR gives a left-right mirror, MODE_FLIP a top-to-bottom flip and MODE_ROTATE a
        // half turn. Any other value draws untransformed.
        switch (mode) {
            case MODE_MIRROR:
                transform = Sprite.TRANS_MIRROR;
                break;
            case MODE_FLIP:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case MODE_ROTATE:
                transform = Sprite.TRANS_ROT180;
                break;
            case MODE_NONE:
                break;
        }
        // Clip the source region to the image bounds
        if (srcX + width >= source.getWidth()) {
            width = source.getWidth() - srcX;
        }
        if (srcY + height >= source.getHeight()) {
            height = source.getHeight() - srcY;
        }
        // After trimming, a zero or negative size or a negative source origin draws nothing
        // instead of throwing.
        if (width <= 0 || height <= 0 || srcX < 0 || srcY < 0) {
            return;
        }
        graphics.drawRegion(source, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    // Visibility test for queued sprites; every sprite is accepted
    public static final boolean canSpawn(int x, int y, int w, int h, int anchor) {
        return true;
    }

    /**
     * Treats y as a box's bottom edge, so each box spans y - h to y. Example: y 100 with h 20
     * covers 80..100 and y 90 with h 5 covers 85..90; since 100 > 85 and 80 < 90, they overlap.
     * The tests are strict, so boxes that only touch do not count.
     */
    public static boolean intersects(int srcX, int srcY, int srcW, int srcH, int otherX, int otherY, int otherW,
            int otherH) {
      return ((srcX < otherX + otherW) && (srcX + srcW > otherX) && (srcY > otherY - otherH) && (srcY - srcH < otherY));
   }


    /**
     * Sets the colour on the shared Graphics, so later draws on g keep that colour.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Records the filled slot in the draw list and advances the ring buffer
    private static void logSprite() {
        // Post-increment stores the slot at the current logCursor and then moves it on; logCursor
        // is not checked against LOG_SIZE here.
        logSlots[logCursor++] = slotIndex;

        if (++slotIndex == MAX_SPRITES) {
            slotIndex = 0;
        }
    }

    /**
     * Subtracting the camera maps world to screen, so Camera's fills queued at cameraX, cameraY
     * land at screen 0, 0.
     */
    public static void drawSprite(Graphics g, int spriteIdx) {
        int drawX = spriteX[spriteIdx] - Camera.cameraX;
        int drawY = spriteY[spriteIdx] - Camera.cameraY;
        // SPRITE_NONE and unknown types draw nothing.
        switch (spriteType[spriteIdx]) {
            case Sprites.SPRITE_ROUND_RECT:
                // Shapes reset the clip to a fixed 240 by 320 area, while image and text draws use
                // whatever clip g already has.
                g.setClip(0, 0, 240, 320);
                int ry = drawY;
                // Any anchor other than exactly TOP | LEFT is treated as bottom-anchored: y 300
                // with height 20 fills from 280. x is never adjusted, so HCENTER or RIGHT still
                // draws from x.
                if (spriteAnchor[spriteIdx] != (Graphics.TOP | Graphics.LEFT)) {
                    ry = drawY - shapeH[spriteIdx];
                }
                g.setColor(spriteColor[spriteIdx]);
                if (shapeFilled[spriteIdx]) {
                    g.fillRoundRect(drawX, ry, shapeW[spriteIdx], shapeH[spriteIdx], shapeArcW[spriteIdx], shapeArcH[spriteIdx]);
                } else {
                    g.drawRoundRect(drawX, ry, shapeW[spriteIdx], shapeH[spriteIdx], shapeArcW[spriteIdx], shapeArcH[spriteIdx]);
                }
                break;
            case Sprites.SPRITE_RECT:
                g.setClip(0, 0, 240, 320);
                int ry2 = drawY;
                if (spriteAnchor[spriteIdx] != (Graphics.TOP | Graphics.LEFT)) {
                    ry2 = drawY - shapeH[spriteIdx];
                }
                g.setColor(spriteColor[spriteIdx]);
                if (shapeFilled[spriteIdx]) {
                    g.fillRect(drawX, ry2, shapeW[spriteIdx], shapeH[spriteIdx]);
                } else {
                    g.drawRect(drawX, ry2, shapeW[spriteIdx], shapeH[spriteIdx]);
                }
                break;
            case Sprites.SPRITE_ARC:
                g.setClip(0, 0, 240, 320);
                int ry3 = drawY;
                if (spriteAnchor[spriteIdx] != (Graphics.TOP | Graphics.LEFT)) {
                    ry3 = drawY - shapeH[spriteIdx];
                }
                g.setColor(spriteColor[spriteIdx]);
                if (shapeFilled[spriteIdx]) {
                    g.fillArc(drawX, ry3, shapeW[spriteIdx], shapeH[spriteIdx], shapeArcW[spriteIdx], shapeArcH[spriteIdx]);
                } else {
                    g.drawArc(drawX, ry3, shapeW[spriteIdx], shapeH[spriteIdx], shapeArcW[spriteIdx], shapeArcH[spriteIdx]);
                }
                break;
            case Sprites.SPRITE_TEXT:
                drawText(g, spriteText[spriteIdx], drawX, drawY, spriteAnchor[spriteIdx], spriteColor[spriteIdx]);
                // The slot's string is dropped once drawn, so the slot needs a new addTextSprite
                // before it can show text again.
                spriteText[spriteIdx] = null;
                break;
            case Sprites.SPRITE_IMAGE:
                drawRegion(g, spriteImageId[spriteIdx], drawX, drawY, spriteSrcX[spriteIdx], spriteSrcY[spriteIdx], spriteW[spriteIdx], spriteH[spriteIdx], spriteAnchor[spriteIdx], spriteMode[spriteIdx]);
                break;
        }
    }

    /**
     * Shift binds tighter than &, so this reads bit bitIndex: value 6 (binary 110) gives true for
     * bit 1 and false for bit 0. A negative short is sign-extended, so bit indexes 16 to 31 read
     * as 1.
     */
    public static boolean testBit(short value, byte bitIndex) {
        return (value >> bitIndex & 1) == 1;
    }
}
