/**
 * Simulates one fighter in a two-fighter battle: it holds position, velocity, health, charges and
 * animation state, and turns input, AI choices and hits into state changes and queued sprites.
 * Input handlers, runAi and takeHit only request a state through setAct; update applies the
 * request on the next tick, then integrates velocity, computes the step, lets the charType's
 * animateN pick a frame, moves with overlap and camera limits, and caches screenX/screenY and the
 * hit boxes that draw, runAi and findTargets read. takeHit applies the request at once through
 * refreshFrame. Frame tables are static arrays indexed by charType, loaded by the first Fighter of
 * each type and shared by later ones.
 */
public class Fighter
{
    /* action codes */
    public static final byte ACT_IDLE       = 0;
    /**
     * Action codes are stored in the byte fields actState and nextState and matched in every
     * animate method and in input handling; the values skip 3 and 22 to 26.
     */
    public static final byte ACT_WALK       = 1;
    public static final byte ACT_STUN       = 2;
    public static final byte ACT_HIT        = 4;
    public static final byte ACT_DOWN       = 5;
    public static final byte ACT_RISE       = 6;
    public static final byte ACT_ATTACK_LOW = 7;
    public static final byte ACT_SPECIAL_1  = 8;
    public static final byte ACT_SPECIAL_2  = 9;
    public static final byte ACT_SPECIAL_3  = 10;
    public static final byte ACT_BLOCK       = 11;
    public static final byte ACT_AIR_ATTACK      = 12;
    public static final byte ACT_BACK_L     = 13;
    public static final byte ACT_BACK_R     = 14;
    public static final byte ACT_FALL       = 15;
    public static final byte ACT_ATTACK_MID = 16;
    public static final byte ACT_ATTACK_HIGH = 17;
    public static final byte ACT_VICTORY       = 18;
    public static final byte ACT_VICTORY_HOLD         = 19;
    public static final byte ACT_LOSS        = 20;
    public static final byte ACT_DEFEAT     = 21;
    public static final byte ACT_JUMP       = 27;
    public static final byte ACT_LEAP       = 28;

    /* animation phases */
    public static final byte PHASE_A = 0;
    /**
     * PHASE_A and PHASE_B serve two roles: side numbers in resetPosition and tapPhase values in
     * startAttack and update.
     */
    public static final byte PHASE_B = 1;

    public static final byte PHASE_C = 0;
    public static final byte PHASE_D = 1;
    public static final byte PHASE_E = 2;
    public static final byte PHASE_F = 3;
    public static final byte PHASE_G = 4;
    
    /* references */
    BattleCanvas canvas;
    
    /* application-level fields */
    byte spriteKind;
    byte unusedState;
    /**
     * Indexes the five-entry static caches and picks both the animateN method and the attackBoxFor
     * branch, so it must be 0 to 4; larger values throw in the constructor's first cache lookup.
     */
    int charType;  
    /**
     * 0 or 1; chooses the opponent as canvas.players[1 - side], the starting half of the map, and
     * whether effects go to canvas.leftEffects (0) or canvas.rightEffects.
     */
    int side;
    int wins;
    int unusedInt2;
    
    /* position */
    int posX;
    /**
     * posX is the left edge of a width-by-height collision rectangle; posY is the ground line at
     * rest, held at canvas.screen.viewHeight - 45 by move, and it gets smaller while airborne.
     */
    int posY;
    /**
     * Top-left origin for drawing frame parts, set after move as posX minus the anchor for the
     * current facing, plus anchorY vertically.
     */
    int screenX;
    int screenY;
    
    /* cached frame info */
    public int anchorLeft;
    /**
     * Copied from the frame's spriteMeta row by loadFrameInfo; anchorLeft is subtracted when
     * facing right, anchorRight when facing left.
     */
    public int anchorRight;
    public int spanW;
    public int anchorY;
    
    /* animation */
    public byte[] frames;
    /**
     * actState is the state being animated; nextState is the one setAct asked for. They differ
     * only until the next update or refreshFrame copies nextState over and resets frameIndex to 0.
     */
    public byte actState;
    public byte nextState;
    /**
     * Position in the current state's frame sequence, or a plain tick counter for single-frame
     * states such as ACT_HIT, ACT_DOWN and the dashes.
     */
    public int frameIndex;
    /**
     * Sprite frame number chosen by animateN; it is a row index into the charType's spriteMeta,
     * frameTable, hitBoxData and shadowData tables and selects cases in attackBoxFor and draw.
     */
    public int frame;
    public String label;
    
    /* flags */
    public boolean facingLeft;
    
    /* stats */
    int width;
    /**
     * width and height form the collision rectangle used for overlap in move, for box mirroring
     * and for hit effect placement; the constructor sets them per charType.
     */
    int height;
    int unusedA;
    int unusedB;
    int unusedC;
    int unusedD;
    /**
     * Scales some effect sizes passed to canvas.addEffect: times 5 for type 0's third special and
     * times 4 for type 3's first special.
     */
    int effectSize;
    int unusedE;
    /**
     * Horizontal speed in pixels per tick; walking uses it as is, dashes and the type 0 special
     * dash use twice it, type 2's third special three times, and the fall push half.
     */
    int moveSpeed;
    int health;
    /**
     * Filled by addCharge; every chargeMax points convert into one charge while charges are below
     * 5.
     */
    int chargeProgress;
    int maxHealth;
    /**
     * Threshold for one charge; also the cap reference, since progress is held at chargeMax - 1
     * when charges are full.
     */
    int chargeMax;
    int unusedF;
    
    /* physics */
    int velX;
    /**
     * Positive values move down; integrate adds gravity each tick and caps the result at 30.
     */
    int velY;
    /**
     * Added to velX by integrate; computeStep subtracts half of it so the step uses the mid-tick
     * velocity.
     */
    int accelX = 0;
    /**
     * Reset every tick by update: 6 normally, 0 only while type 1 is in ACT_SPECIAL_2 so that move
     * holds a steady rise.
     */
    int gravity = 6;
    int unusedG;
    int unusedH;
    /**
     * stepX and stepY are the displacement move actually applies this tick; computeStep derives
     * them from the freshly integrated velocity.
     */
    int stepX;
    int stepY;
    
    /* pending action */
    boolean actPending;
    
    /* collision */
    short[] attackBox;
    /**
     * World-space {x, y, w, h} boxes for the current frame: attackBox is the hitting area, all
     * zero-sized when the frame has no active hit, and bodyBox is the area that can be hit.
     */
    short[] bodyBox;
    
    /* counters */
    int hitStreak;
    /**
     * Set to 20 by each unguarded hit and counted down by update; reaching 0 clears hitStreak, so
     * hits more than 20 ticks apart never add to one streak.
     */
    int streakTimer;
    /**
     * Starts at 3, spent one per special move in handleKey, and raised by addCharge up to 5.
     */
    int charges;
    /**
     * Set to 2 when a special starts and to 3 when some types rise from ACT_DOWN; update counts it
     * down to 0.
     */
    int invulnTimer;
    int unusedI;
    int pressCount; // guarded hits left before a guarded hit deals damage
    
    /* frame data cache */
    public static final byte MAX_KIND = 5;
    /**
     * Per charType, one row per frame listing 5-byte parts for drawFrameParts and drawParts; rows
     * vary in length, which is why the constructor loads it with loadTableVariable.
     */
    static byte[][][] frameTable = new byte[5][][];
    /**
     * Per frame, four anchor bytes that loadFrameInfo copies into anchorLeft, anchorRight, spanW
     * and anchorY.
     */
    static byte[][][] spriteMeta = new byte[5][][];
    /**
     * Per image index, four bytes read as unsigned values 0 to 255 and passed to
     * Sprites.addRegionSprite as the source region of a frame part.
     */
    static byte[][][] imageData = new byte[5][][];
    /**
     * Per frame {x offset, y offset, w, h} in signed bytes, turned into bodyBox by bodyBoxFor.
     */
    static byte[][][] hitBoxData = new byte[5][][];
    /**
     * Per frame, byte 0 is the shadow's x offset from the body edge and byte 1 its width; draw
     * reads both.
     */
    static byte[][][] shadowData = new byte[5][][];
    
    /* character type indices */
    static final byte KIND_0 = 0;
    /**
     * The named kinds cover charType 0 to 3; the fifth type is written as the literal 4, or as
     * KIND_1+KIND_3 in the constructor.
     */
    static final byte KIND_1 = 1;
    static final byte KIND_2 = 2;
    static final byte KIND_3 = 3;
    
    /* attack boxes per action per character */
    static short[][][] reachBoxes = new short[][][] {
        { {28, -3, 80, 24}, {0, 0, 100, 50}, {0, 0, 100, 150}, {-36, 0, 200, 50} },
        { {18, -14, 36, 19}, {-150, 0, 300, 100}, {-15, 0, 50, 100}, {0, 0, 200, 50} },
        { {20, -14, 46, 15}, {-50, 0, 100, 60}, {0, -26, 46, 36}, {0, 0, 200, 50} },
        { {26, -13, 28, 24}, {-50, 0, 140, 100}, {-20, 0, 70, 100}, {0, 0, 200, 76} },
        { {24, -10, 50, 62}, {0, -10, 110, 50}, {24, -20, 70, 70}, {0, 0, 200, 50} }
    };
    /**
     * Makes checkHitReaction fire the landing effect and the zero-health check once per knockdown;
     * cleared when a fall bounces into ACT_DOWN.
     */
    boolean hitFlashed;
    
    /* sprite data */
    static short[][] bodyRects = {
        {0, 0, 55, 53}, {55, 0, 33, 77}, {88, 4, 27, 73}, {115, 5, 61, 72}
    };
    
    static short[][] legRects = {
        {0, 2, 34, 80}, {34, 28, 51, 54}, {85, 39, 42, 43}, {85, 5, 47, 34}, {34, 0, 48, 28}
    };
    
    static short[][] headRects = {
        {0, 0, 48, 79}, {48, 18, 41, 61}, {89, 18, 39, 61}, {128, 32, 61, 47}
    };
    
    /**
     * Regions for Sprites.addShortRegionSprite in drawDustKind; kind 0 stacks entries 0 to 2,
     * kinds 1 and 3 use entry 3, kind 2 entry 2.
     */
    static short[][] dustPuffs = {
        {0, 0, 51, 3}, {10, 4, 33, 3}, {9, 7, 36, 20}, {15, 29, 24, 15}
    };
    
    /**
     * Regions for drawSmoke, picked by its step sequence; smokeOffsets uses the same index.
     */
    static byte[][] smokeRects = {
        {0, 0, 23, 34}, {0, 34, 59, 35}, {0, 0, 72, 34}, {0, 34, 100, 35}, {0, 0, 95, 34}
    };
    
    /**
     * Column 0 is subtracted from x when facing right, column 1 when facing left, and column 3 is
     * added to y; drawSmoke does not read column 2.
     */
    static byte[][] smokeOffsets = {
        {0, 23, 17, 17}, {1, 58, 19, 16}, {0, 72, 17, 17}, {1, 99, 19, 16}, {0, 95, 17, 17}
    };
    
    /**
     * Cursor into drawSmoke's nine-step sequence; it advances once per draw call, so the smoke
     * speed follows the draw rate, not the animation state.
     */
    int smokeIndex = 0;
    
    /**
     * Three regions stepped through in order by drawSpark.
     */
    static byte[][] sparkRects = {
        {0, 41, 27, 41}, {27, 0, 46, 82}, {73, 0, 39, 82}
    };
    
    /**
     * Read like smokeOffsets: column 0 for facing right, column 1 for facing left, column 3 added
     * to y.
     */
    static byte[][] sparkOffsets = {
        {0, 27, 41, 0}, {0, 46, 82, 0}, {-8, 47, 79, 0}
    };
    
    int sparkIndex = 0;
    
    /**
     * Three regions cycled by drawFlame with flameOffsets read the same way as the smoke and spark
     * offsets.
     */
    static byte[][] flameRects = {
        {0, 0, 100, 35}, {9, 35, 91, 21}, {12, 56, 88, 3}
    };
    
    static byte[][] flameOffsets = {
        {15, 85, 18, 17}, {-1, 92, 10, 11}, {-23, 110, 1, 2}
    };
    
    int flameIndex = 0;
    
    /**
     * Picked directly by drawImpact's index argument; draw uses entries 0, 1 and 2 for type 1's
     * frames 31, 32 and 33.
     */
    static byte[][] impactRects = {
        {0, 0, 52, 20}, {29, 20, 43, 51}, {0, 21, 29, 40}
    };
    
    static short[][] unusedRects1 = {
        {0, 0, 76, 50}, {76, 0, 60, 41}, {0, 50, 64, 67}, {65, 51, 43, 49},
        {110, 50, 41, 3}, {116, 55, 18, 3}, {115, 60, 3, 12}, {121, 61, 3, 10},
        {136, 55, 2, 29}, {142, 55, 2, 30}
    };
    
    static byte[][] unusedRects2 = {
        {76, 76, 25, 25}, {59, 61, 20, 21}, {63, 65, 30, 37},
        {95, 96, 69, 73}, {95, 97, 80, 86}
    };
    
    /**
     * Step in drawSlash's six-step order; resetSlash puts it back to 0 when a special starts.
     */
    int slashIndex;
    
    /**
     * Three regions for drawSweat, which maps its eight-step argument onto them.
     */
    static short[][] sweatRects = {
        {0, 0, 72, 61}, {72, 0, 73, 62}, {145, 0, 61, 62}
    };
    
    /**
     * Column 0 is subtracted from x when facing right, column 1 when facing left.
     */
    static byte[][] sweatOffsets = {
        {34, 38, 61, 0}, {34, 39, 62, 0}, {34, 38, 61, 0}, {34, 39, 62, 0},
        {34, 38, 61, 0}, {34, 39, 62, 0}, {34, 38, 61, 0}, {34, 27, 62, 0}
    };
    
    /* input state */
    boolean airAttackUsed;
    /**
     * Set to 5 on the first tap of a direction in handleKey; when update counts it to 0 both tap
     * counts clear, so a dash needs the second tap before the window runs out.
     */
    byte comboWindow;
    /**
     * tapsB counts taps of the keys handleKey marks as left, tapsA of those marked right; each is
     * capped at 2, and 2 starts a dash.
     */
    byte tapsB;
    byte tapsA;
    /**
     * Chooses which ground attack startAttack plays next: 0 low, 1 mid, 2 high; reset to 0 when
     * phaseTimer runs out or when the fighter is hit.
     */
    byte tapPhase;
    /**
     * Set to 4 when a ground attack finishes; while it is above 0 the next fire press continues
     * the chain, and at 0 update resets tapPhase.
     */
    byte phaseTimer;
    
    /* ai */
    boolean aiFacing;
    /**
     * SEG_0 to SEG_3 are column indices into aiChance.
     */
    static final byte SEG_0 = 0;
    static final byte SEG_1 = 1;
    static final byte SEG_2 = 2;
    static final byte SEG_3 = 3;
    /**
     * Rows are picked by canvas.roundIndex (0 to 2); columns are percent chances: SEG_0 air attack
     * when in reach, SEG_1 moving instead of attacking, SEG_2 using a special, SEG_3 blocking. Row
     * 2, for example, blocks on 80 percent of ticks where an attack reaches.
     */
    static byte[][] aiChance = new byte[][] {
        {20, 80, 20, 30}, {50, 50, 50, 50}, {80, 20, 80, 80}
    };
    /**
     * Ticks runAi skips; aiDecide sets it to 5 after each movement choice.
     */
    public int aiDelay = 0;
    
    /* dust effect */
    public boolean dustActive;
    /**
     * Position of the dust cloud set by startDust and drawn by drawDustPuff while dustActive is
     * set.
     */
    public int dustX;
    public int dustY;
    public int dustFrame;
    /**
     * 0 mirrors the dust sprite and reads offset column 1; any other value draws it unmirrored and
     * reads column 0.
     */
    public int dustSide;
    /**
     * Per-instance regions for the three dust frames; dustFrame indexes both this and dustOffsets.
     */
    byte[][] dustRects = {
        {0, 30, 67, 23}, {0, 0, 70, 29}, {70, 0, 48, 75}
    };
    public byte[][] dustOffsets = {
        {36, 31, 12, 11}, {36, 34, 14, 15}, {24, 24, 38, 37}
    };

    /* constructors */
    public Fighter( BattleCanvas canvas, int charType, int side )
    {
        // The five loads below each run only while that type's cache entry is null, so the first
        // Fighter of a type reads its files and later ones reuse the arrays; names are a prefix
        // plus the type, for example charType 2 reads f2.dat.
        this.canvas = canvas;
        this.charType = charType;
        this.side = side;
        
        // frame info (loaded once per char type)
        if( imageData[charType] == null )
            imageData[charType] = this.canvas.loadTable4( "r" + charType + ".dat" );
        
        // The readers use indices 0 to 3 of rows from the loadTable4 tables and indices 0 and 1 of
        // shadow rows, so the files must supply at least that many bytes per row.
        if( frameTable[charType] == null )
            frameTable[charType] = this.canvas.loadTableVariable( "f" + charType + ".dat" );

        if( spriteMeta[charType] == null )
            spriteMeta[charType] = this.canvas.loadTable4( "s" + charType + ".dat" );
        
        if( hitBoxData[charType] == null )
            hitBoxData[charType] = this.canvas.loadTable4( "h" + charType + ".dat" );

        if( shadowData[charType] == null )
            shadowData[charType] = this.canvas.loadTable2( "sh" + charType + ".dat" );

        // size
        switch( charType ) 
        {
            case KIND_0: 
                width = 40;
                height = 51;
                break;
            case KIND_1: 
                width = 18;
                height = 46;
                break;
            case KIND_2: 
                width = 20;
                height = 46;
                break;
            case KIND_3: 
                width = 24;
                height = 54;
                break;
            // KIND_1+KIND_3 evaluates to 4, the fifth type, which shares type 3's size.
            case KIND_1+KIND_3: 
                width = 24;
                height = 54;
                break;
        }
        
        // default stats
        moveSpeed = 4;
        effectSize = 5;
        unusedE = 0;
        charges = 3;
        maxHealth = 200;
        chargeMax = 100;
        invulnTimer = 0;
        unusedI = 0;
    }
    
    /* methods */
    public void resetPosition() 
    {
        // Side 0 starts 120 pixels left of map centre with its right edge there and faces right;
        // side 1 starts 120 right of centre facing left, so 240 pixels separate their inner edges.
        switch( side ) 
        {
            case PHASE_A: 
                posX = canvas.screen.mapWidth / 2 - 120 - width;
                facingLeft = false;
                break;
            case PHASE_B: 
                posX = canvas.screen.mapWidth / 2 + 120;
                facingLeft = true;
                break;
        }
        // The ground line; move clamps posY to this same value.
        posY = (short)(canvas.screen.viewHeight - 45);
        // Assigning both fields leaves no pending change for update, and health and pressCount
        // return to their full values.
        nextState = actState = ACT_IDLE;
        health = maxHealth;
        pressCount = 10;
    }

    public void integrate() 
    {
        // Standing in idle or walk, nothing zeroes velY, so it sits at the cap of 30 and move's
        // ground clamp holds posY.
        velX += accelX;
        velY += gravity;
        velY = Math.min(30, velY);
    }

    public void computeStep()
    {
        // Subtracting half the acceleration gives the mid-tick velocity; falling from rest, velY
        // becomes 6 and stepY is 6 - 3 = 3.
        stepX = velX - accelX / 2;
        stepY = velY - gravity / 2;
    }

    public void animate0() 
    {
        // All animate methods follow one pattern: looping states wrap frameIndex, one-shot states
        // call setAct on their last frame. setAct only writes nextState, so the switch happens at
        // the next update, which also resets frameIndex.
        switch( actState ) 
        {
            case ACT_IDLE:
                frames = new byte[]{0, 0, 1, 1};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_WALK:
                frames = new byte[]{1, 2, 3, 4};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            // Used as the airborne jump state; it has no timer and ends only when checkHitReaction
            // sees it land.
            case ACT_STUN:
                frame = 21;
                break;

            // Holds the hit frame for 5 ticks, then requests idle.
            case ACT_HIT:
                frame = 5;
                if( ++frameIndex >= 5 )
                    setAct( ACT_IDLE );
                break;

            // Counts 10 ticks before requesting idle, but move runs after this, so a
            // checkHitReaction request for ACT_RISE on the same tick overwrites it.
            case ACT_DOWN:
                frame = 7;
                if( ++frameIndex >= 10 )
                    setAct( ACT_IDLE );
                break;
            // No branch here requests another state, so a fighter in ACT_RISE keeps this frame.
            case ACT_RISE:
                frame = 7;
                break;

            case ACT_ATTACK_LOW:
                // Frame 24 carries this move's active box in attackBoxFor, unless actState is
                // ACT_BACK_L.
                frames = new byte[]{22, 23, 24, 25};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    // Opens the 4-tick chain window for the next ground attack (see startAttack).
                    phaseTimer = 4;
                }
                break;

            // Frames 41, 42 and 43 have attack boxes, so the three repeats give three chances to
            // hit over 13 ticks.
            case ACT_SPECIAL_1:
                frames = new byte[]{26, 40, 41, 42, 43, 40, 41, 42, 43, 40, 41, 42, 43};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            // Indices 1 and 2 dash at twice moveSpeed, 3 to 7 pin velY at -18, and 8 stops; the
            // frames 36 to 38 in the middle have attack boxes.
            case ACT_SPECIAL_2:
                frames = new byte[]{29, 13, 13, 13, 30, 36, 37, 38, 39, 17, 17, 16, 21, 21, 21};
                frame = frames[frameIndex];

                if( frameIndex < 3 && frameIndex != 0 )
                    velX = facingLeft ? -2 * moveSpeed : 2 * moveSpeed;

                // Velocity set here applies from the next tick: integrate turns -18 into -12 and
                // the step becomes -12 - 3 = -15, so the fighter rises about 15 pixels per tick.
                if( frameIndex >= 3 && frameIndex < 8 ) {
                    velX = 0;
                    velY = -18;
                } else if( frameIndex == 8 ) {
                    velX = 0;
                    velY = 0;
                }

                if( ++frameIndex >= frames.length )
                    setAct( ACT_STUN );
                break;

            case ACT_SPECIAL_3:
                frames = new byte[]{34, 35, 35, 35, 35};
                frame = frames[frameIndex];
                
                // One effect on the second tick, placed 40 pixels ahead of centre when facing
                // right or 92 behind it when facing left.
                if( frameIndex == 1 )
                    canvas.addEffect( 
                        posX + width / 2 + (facingLeft ? -92 : 40), 
                        posY,
                        facingLeft ? 0 : 1, 
                        0xa, 
                        0xf, 
                        0x28, 
                        effectSize * 5, 
                        0, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );

                if( ++frameIndex >= frames.length ) {
                    velX = 0;
                    setAct( ACT_IDLE );
                }
                break;

            // Holds 5 ticks, then walks left or right if the flags for the keys handleKey marks as
            // left (52, -3) or right (54, -4) are set, otherwise idles.
            case ACT_BLOCK:
                frames = new byte[]{8, 8, 8, 9, 9};
                frame = frames[frameIndex];
                if( ++frameIndex >= 5 ) {
                    if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                        setAct( ACT_WALK );
                        velX = -moveSpeed;
                    } else if( MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4) ) {
                        setAct( ACT_WALK );
                        velX = moveSpeed;
                    } else {
                        setAct( ACT_IDLE );
                    }
                }
                break;

            // After five frames it returns to ACT_STUN with velY 0, so it drops from where the
            // attack ended; airAttackUsed stays set, blocking a second air attack in the same
            // jump.
            case ACT_AIR_ATTACK:
                frames = new byte[]{16, 17, 18, 19, 20};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_STUN );
                    velY = 0;
                }
                break;

            // ACT_BACK_L and ACT_BACK_R are dashes lasting 3 ticks at the velocity set by
            // handleKey or the AI; clearing the tap counts stops a dash from chaining at once into
            // another.
            case ACT_BACK_L:
                frame = 13;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;
            case ACT_BACK_R:
                frame = 12;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;

            // The frame follows vertical direction; the state ends only when checkHitReaction sees
            // a landing, so frameIndex just counts airborne ticks.
            case ACT_FALL:
                frame = velY >= 0 ? 6 : 5;
                frameIndex++;
                break;

            case ACT_ATTACK_MID:
                frames = new byte[]{29, 30, 31, 32, 33};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_ATTACK_HIGH:
                frames = new byte[]{26, 27, 28};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            // Plays two frames, then holds the last one in ACT_VICTORY_HOLD.
            case ACT_VICTORY:
                frames = new byte[]{14, 15};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_VICTORY_HOLD );
                break;
            case ACT_VICTORY_HOLD:
                frame = 15;
                break;

            // After 2 ticks it moves to ACT_DEFEAT, which holds frame 11 with no exit.
            case ACT_LOSS:
                frame = 10;
                if( ++frameIndex >= 2 )
                    setAct( ACT_DEFEAT );
                break;
            case ACT_DEFEAT:
                frame = 11;
                break;
        }
    }

    public void animate1() 
    {
        // Same state pattern as animate0 with this type's frame numbers; here, as in animate2 and
        // animate4, leaving ACT_DOWN also sets invulnTimer to 3.
        switch( actState ) 
        {
            case ACT_IDLE:
                frames = new byte[]{0, 0, 1, 1};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_WALK:
                frames = new byte[]{2, 3, 4, 5, 6, 4};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            // Airborne frame by direction: 9 while rising, 11 once velY reaches 0 or more.
            case ACT_STUN:
                frame = velY >= 0 ? 11 : 9;
                break;

            case ACT_HIT:
                frame = 15;
                if( ++frameIndex >= 5 )
                    setAct( ACT_IDLE );
                break;

            // invulnTimer is set only on the tick that requests idle, as the fighter gets up.
            case ACT_DOWN:
                frame = 17;
                if( ++frameIndex >= 10 ) {
                    setAct( ACT_IDLE );
                    invulnTimer = 3;
                }
                break;
            case ACT_RISE:
                frame = 17;
                break;

            case ACT_ATTACK_LOW:
                frames = new byte[]{24, 25, 26, 27};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            // Holds frame 23 for four ticks with one pending effect on the second; on the last
            // tick it spawns four effects and moves to ACT_JUMP.
            case ACT_SPECIAL_1:
                frames = new byte[]{23, 23, 23, 23};
                frame = frames[frameIndex];
                if( frameIndex == 1 )
                    canvas.addPendingEffect( 
                        posX + width / 2 - 18, 
                        posY,
                        5, 
                        0 
                    );

                if( ++frameIndex >= frames.length ) 
                {
                    // The four effects cover both directions (0 and 1) at two settings of the last
                    // argument, 0 and -15; all go to this side's effect list.
                    setAct( ACT_JUMP );
                    canvas.addEffect( 
                        posX, 
                        posY,
                        0, 
                        0x1e, 
                        50, 
                        40, 
                        20, 
                        10, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                    canvas.addEffect( 
                        posX, 
                        posY,
                        1, 
                        0x1e, 
                        50, 
                        40, 
                        20, 
                        10, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                    canvas.addEffect( 
                        posX, 
                        posY,
                        0, 
                        0x1e, 
                        50, 
                        40, 
                        20, 
                        10, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        -15 
                    );
                    canvas.addEffect( 
                        posX, 
                        posY,
                        1, 
                        0x1e, 
                        50, 
                        40, 
                        20, 
                        10, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        -15 
                    );
                }
                break;

            // update sets gravity to 0 in this state, so velY -8 from index 1 holds and stepY
            // stays -8; ticks at indices 2 to 9 lift the fighter 8 x 8 = 64 pixels before ACT_STUN
            // restores gravity.
            case ACT_SPECIAL_2:
                frames = new byte[]{23, 31, 32, 33, 31, 32, 33, 31, 32, 33};
                frame = frames[frameIndex];
                if( frameIndex == 1 ) {
                    velX = 0;
                    velY = -8;
                }
                if( ++frameIndex >= frames.length )
                    setAct( ACT_STUN );
                break;

            case ACT_SPECIAL_3:
                frames = new byte[]{23, 34, 35, 35, 35, 35, 35, 35};
                frame = frames[frameIndex];

                // Three effects on the third tick: two stacked 40 pixels apart at the same
                // distance from centre, and a third 20 pixels up and 32 pixels further out.
                if( frameIndex == 2 ) 
                {
                    canvas.addEffect(
                        posX + width / 2 + (facingLeft ? -69 : 22),
                        posY,
                        facingLeft ? 0 : 1,
                        0x14, 
                        0x22, 
                        7, 
                        0xf, 
                        11, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0
                    );
                    
                    canvas.addEffect( 
                        posX + width / 2 + (facingLeft ? -69 : 22), 
                        posY - 40,
                        facingLeft ? 0 : 1, 
                        0x14, 
                        0x22, 
                        7, 
                        0xf, 
                        11, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                    
                    canvas.addEffect( 
                        posX + width / 2 + (facingLeft ? -101 : 54), 
                        posY - 20,
                        facingLeft ? 0 : 1, 
                        0x14, 
                        0x22, 
                        7, 
                        0xf, 
                        11, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                }

                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            case ACT_BLOCK:
                frame = 18;
                if( ++frameIndex >= 5 ) {
                    if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                        setAct( ACT_WALK );
                        velX = -moveSpeed;
                    } else if( MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4) ) {
                        setAct( ACT_WALK );
                        velX = moveSpeed;
                    } else {
                        setAct( ACT_IDLE );
                    }
                }
                break;

            // Unlike type 0 it keeps velY on returning to ACT_STUN, so the jump arc continues.
            case ACT_AIR_ATTACK:
                frames = new byte[]{12, 13, 14};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_STUN );
                break;

            case ACT_BACK_L:
                frame = 7;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;
            case ACT_BACK_R:
                frame = 8;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;

            case ACT_FALL:
                frame = velY >= 0 ? 16 : 15;
                frameIndex++;
                break;

            case ACT_ATTACK_MID:
                frames = new byte[]{28, 29, 30};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_ATTACK_HIGH:
                frames = new byte[]{30, 31, 32, 33};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_VICTORY:
                frames = new byte[]{34, 0, 0};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_VICTORY_HOLD );
                break;
            case ACT_VICTORY_HOLD:
                frame = 0;
                break;

            case ACT_LOSS:
                frame = 21;
                if( ++frameIndex >= frames.length )
                    setAct( ACT_DEFEAT );
                break;
            case ACT_DEFEAT:
                frame = 21;
                break;

            // ACT_JUMP and ACT_LEAP are handled only here; draw hides the body in ACT_JUMP, and
            // after 5 ticks ACT_LEAP adds one pending effect on its first tick and returns to idle
            // after 3.
            case ACT_JUMP:
                frame = 23;
                if( ++frameIndex >= 5 )
                    setAct( ACT_LEAP );
                break;
            case ACT_LEAP:
                frame = 23;
                if( frameIndex == 0 )
                    canvas.addPendingEffect( posX + width / 2 - 18, posY, 6, 0 );
                if( ++frameIndex >= 3 )
                    setAct( ACT_IDLE );
                break;
        }
    }

    public void animate2() 
    {
        // Same state pattern with type 2's frames; its third special also drives the dust cloud
        // drawn by drawDustPuff.
        switch( actState ) 
        {
            case ACT_IDLE:
                frames = new byte[]{0, 0, 1, 1};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_WALK:
                frames = new byte[]{2, 3, 4, 5, 4, 6};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_STUN:
                frame = velY >= 0 ? 24 : 23;
                break;

            case ACT_HIT:
                frame = 30;
                if( ++frameIndex >= 5 )
                    setAct( ACT_IDLE );
                break;

            case ACT_DOWN:
                frame = 32;
                if( ++frameIndex >= 10 ) {
                    setAct( ACT_IDLE );
                    invulnTimer = 3;
                }
                break;
            case ACT_RISE:
                frame = 32;
                break;

            case ACT_ATTACK_LOW:
                frames = new byte[]{7, 8, 9, 10};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            // Two effects on the third tick, placed 30 pixels either side of centre (each less
            // 22), both given the facing-based direction.
            case ACT_SPECIAL_1:
                frames = new byte[]{20, 26, 27, 27, 27, 26, 0, 0};
                frame = frames[frameIndex];
                if( frameIndex == 2 ) 
                {
                    canvas.addEffect( 
                        posX + width / 2 - 30 - 22, 
                        posY,
                        facingLeft ? 0 : 1, 
                        0, 
                        0x2c, 
                        0x14, 
                        0x28, 
                        9, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                    
                    canvas.addEffect(
                        posX + width / 2 + 30 - 22, 
                        posY,
                        facingLeft ? 0 : 1, 
                        0, 
                        0x2c, 
                        0x14, 
                        0x28, 
                        9, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                }
                
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                    
                break;

            // Frame 35 carries this move's attack box; findTargets' existing note ties it to
            // reachBoxes.
            case ACT_SPECIAL_2:
                frames = new byte[]{20, 7, 34, 35, 36, 37, 38, 38, 38};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            // Frame 10 has an attack box only in this state, so reusing frame 10 in
            // ACT_ATTACK_HIGH does not hit.
            case ACT_SPECIAL_3:
                frames = new byte[]{
                    20,
                    10, 10, 10,
                    10, 10, 10, 10
                };

                frame = frames[frameIndex];
                if( frameIndex == 1 ) 
                {
                    startDust( posX + width / 2, posY - 26, facingLeft ? 0 : 1 );
                    // velX is set after this tick's step, so ticks at indices 2 to 7 each move 3 x
                    // 4 = 12 pixels with default stats, 72 in all, and the last tick zeroes it.
                    velX = (facingLeft ? -moveSpeed : moveSpeed) * 3;
                }
                else if( frameIndex == 6 ) 
                {
                    // The second dust faces the opposite way and restarts the cloud, since
                    // startDust resets dustFrame.
                    startDust( posX + width / 2, posY - 26, facingLeft ? 1 : 0 );
                }

                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                }
                break;

            case ACT_BLOCK:
                frame = 12;
                if( ++frameIndex >= 5 ) {
                    if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                        setAct( ACT_WALK );
                        velX = -moveSpeed;
                    } else if( MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4) ) {
                        setAct( ACT_WALK );
                        velX = moveSpeed;
                    } else {
                        setAct( ACT_IDLE );
                    }
                }
                break;

            case ACT_AIR_ATTACK:
                frames = new byte[]{13, 14, 15, 16};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_STUN );
                break;

            case ACT_BACK_L:
                frame = 18;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;
            case ACT_BACK_R:
                frame = 19;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;

            case ACT_FALL:
                frame = velY >= 0 ? 31 : 30;
                frameIndex++;
                break;

            case ACT_ATTACK_MID:
                frames = new byte[]{13, 14, 15, 16};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_ATTACK_HIGH:
                frames = new byte[]{20, 21, 22, 10};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_VICTORY:
                frames = new byte[]{20, 20, 20, 20, 20};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_VICTORY_HOLD );
                break;
            case ACT_VICTORY_HOLD:
                frame = 20;
                break;

            case ACT_LOSS:
                frame = 28;
                if( ++frameIndex >= frames.length )
                    setAct( ACT_DEFEAT );
                break;
            case ACT_DEFEAT:
                frame = 28;
                break;
        }
    }

    public void animate3() 
    {
        switch( actState ) 
        {
            case ACT_IDLE:
                frames = new byte[]{0, 0, 1, 1};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_WALK:
                frames = new byte[]{2, 3, 4};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_STUN:
                frame = 40;
                break;

            case ACT_HIT:
                frame = 13;
                if( ++frameIndex >= 5 )
                    setAct( ACT_IDLE );
                break;

            case ACT_DOWN:
                frame = 15;
                if( ++frameIndex >= 10 )
                    setAct( ACT_IDLE );
                break;
            case ACT_RISE:
                frame = 15;
                break;

            case ACT_ATTACK_LOW:
                frames = new byte[]{10, 18, 19, 20, 21};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_SPECIAL_1:
                // Index 4 spawns the effects and the fighter then holds frame 36 for twelve ticks
                // until the move ends.
                frames = new byte[]{
                    10, 
                    31, 32, 33, 36, 
                    36, 36, 36, 36, 
                    36, 36, 36, 36, 
                    36, 36, 36, 36
                };
                
                frame = frames[frameIndex];
                // Effects go both ways: one starting 20 pixels right of centre with direction 1,
                // one starting 55 pixels left with direction 0.
                if( frameIndex == 4 ) 
                {
                    canvas.addEffect( 
                        posX + width / 2 + 20, 
                        posY, 
                        1,
                        0, 
                        35, 
                        35, 
                        effectSize * 4, 
                        2, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects,
                        0 
                    );
                    
                    canvas.addEffect(
                        posX + width / 2 - 20 - 35, 
                        posY, 
                        0,
                        0, 
                        35, 
                        35, 
                        effectSize * 4, 
                        2, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects,
                        0 
                    );
                }
                
                if( ++frameIndex >= frames.length ) {
                    velX = 0;
                    setAct( ACT_IDLE );
                }
                
                break;

            // Frames 31 to 35 carry attack boxes only in this state, so the same frames in the
            // first special do not hit.
            case ACT_SPECIAL_2:
                frames = new byte[]{10, 31, 32, 33, 34, 35, 31, 32, 33, 34, 35};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            case ACT_SPECIAL_3:
                // Index 1 starts a dash at twice moveSpeed and index 10 stops it; frames 37 and 39
                // carry attack boxes.
                frames = new byte[]{
                    10,
                    27, 
                    39, 
                    37, 37, 37, 
                    37, 37, 37, 37, 
                    37, 37, 38,
                    39, 39
                };

                frame = frames[frameIndex];
                // velX changes after this tick's step, so ticks at indices 2 to 10 move 8 pixels
                // each with default stats, 72 in all.
                switch( frameIndex ) 
                {
                    case 1: 
                        velX = facingLeft ? -moveSpeed * 2 : moveSpeed * 2;
                        break;
                    
                    case 10: 
                        velX = 0;
                        break;
                }
                
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            case ACT_BLOCK:
                frame = 5;
                if( ++frameIndex >= 5 ) {
                    if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                        setAct( ACT_WALK );
                        velX = -moveSpeed;
                    } else if( MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4) ) {
                        setAct( ACT_WALK );
                        velX = moveSpeed;
                    } else {
                        setAct( ACT_IDLE );
                    }
                }
                break;

            case ACT_AIR_ATTACK:
                frames = new byte[]{40, 41, 42, 43};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_STUN );
                break;

            case ACT_BACK_L:
                frame = 16;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;
            case ACT_BACK_R:
                frame = 17;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;

            case ACT_FALL:
                frame = velY >= 0 ? 14 : 13;
                frameIndex++;
                break;

            case ACT_ATTACK_MID:
                frames = new byte[]{10, 22, 23, 24, 25, 26};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_ATTACK_HIGH:
                frames = new byte[]{10, 27, 28, 29, 30, 29};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            // The array only sets the 3-tick length here; the frame stays 7 throughout.
            case ACT_VICTORY:
                frames = new byte[]{9, 10, 11};
                frame = 7;
                if( ++frameIndex >= frames.length )
                    setAct( ACT_VICTORY_HOLD );
                break;
            case ACT_VICTORY_HOLD:
                frame = 7;
                break;

            case ACT_LOSS:
                frame = 8;
                if( ++frameIndex >= 2 )
                    setAct( ACT_DEFEAT );
                break;
            case ACT_DEFEAT:
                frame = 9;
                break;
        }
    }

    public void animate4() 
    {
        // Same pattern with type 4's frames; draw adds smoke, sparks and dust on some of these
        // frames.
        switch( actState ) 
        {
            case ACT_IDLE:
                frames = new byte[]{0, 0, 1, 1};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_WALK:
                frames = new byte[]{2, 3, 4, 3};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    frameIndex = 0;
                break;

            case ACT_STUN:
                frame = 18;
                break;

            case ACT_HIT:
                frame = 27;
                if( ++frameIndex >= 5 )
                    setAct( ACT_IDLE );
                break;

            case ACT_DOWN:
                frame = 29;
                if( ++frameIndex >= 10 ) {
                    setAct( ACT_IDLE );
                    invulnTimer = 3;
                }
                break;
            case ACT_RISE:
                frame = 29;
                break;

            case ACT_ATTACK_LOW:
                frames = new byte[]{5, 6, 7, 7, 7};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            // Frames 14 and 15 carry an attack box only in this state, and draw adds smoke on
            // them.
            case ACT_SPECIAL_1:
                frames = new byte[]{0, 12, 13, 14, 15, 15, 15, 15, 15, 15};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            // Frame 16 always has a box; frames 17 and 7 have one only in this state, and draw
            // adds sparks on all three.
            case ACT_SPECIAL_2:
                frames = new byte[]{0, 16, 17, 7};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_IDLE );
                break;

            case ACT_SPECIAL_3:
                // A single effect on the third tick, 50 pixels ahead of centre facing right or 86
                // behind it facing left.
                frames = new byte[]{ 
                    0,
                    8, 9, 10, 11, 11, 11
                };

                frame = frames[frameIndex];

                if( frameIndex == 2 ) 
                {
                    canvas.addEffect( 
                        posX + width / 2 + (facingLeft ? -86 : 50), 
                        posY,
                        facingLeft ? 0 : 1, 
                        0x14, 
                        0x24, 
                        0x46, 
                        20, 
                        4, 
                        side == 0 ? canvas.leftEffects : canvas.rightEffects, 
                        0 
                    );
                }

                if( ++frameIndex >= frames.length ) {
                    velX = 0;
                    setAct( ACT_IDLE );
                }
                break;

            case ACT_BLOCK:
                frame = 22;
                if( ++frameIndex >= 5 ) {
                    if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                        setAct( ACT_WALK );
                        velX = -moveSpeed;
                    } else if( MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4) ) {
                        setAct( ACT_WALK );
                        velX = moveSpeed;
                    } else {
                        setAct( ACT_IDLE );
                    }
                }
                break;

            case ACT_AIR_ATTACK:
                frames = new byte[]{9, 10, 11};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_STUN );
                break;

            case ACT_BACK_L:
                frame = 20;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;
            case ACT_BACK_R:
                frame = 21;
                if( ++frameIndex >= 3 ) {
                    setAct( ACT_IDLE );
                    velX = 0;
                    tapsB = 0;
                    tapsA = 0;
                }
                break;

            case ACT_FALL:
                frame = velY >= 0 ? 28 : 27;
                frameIndex++;
                break;

            case ACT_ATTACK_MID:
                frames = new byte[]{8, 9, 10, 11, 11};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_ATTACK_HIGH:
                frames = new byte[]{12, 13, 14, 15, 15};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length ) {
                    setAct( ACT_IDLE );
                    phaseTimer = 4;
                }
                break;

            case ACT_VICTORY:
                frames = new byte[]{30, 31};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_VICTORY_HOLD );
                break;
            case ACT_VICTORY_HOLD:
                frame = 31;
                break;

            case ACT_LOSS:
                frames = new byte[]{25, 26};
                frame = frames[frameIndex];
                if( ++frameIndex >= frames.length )
                    setAct( ACT_DEFEAT );
                break;
            case ACT_DEFEAT:
                frame = 26;
                break;
        }
    }

    public void move( int dx, int dy ) 
    {
        // side is 0 or 1, so this picks the other fighter.
        Fighter other = canvas.players[side == 0 ? 1 : 0];

        // Anchors for the frame animate just chose; update reads them after move to place screenX
        // and screenY.
        loadFrameInfo( frame );
        // Vertical movement and the landing check run before horizontal movement, with actState as
        // it was at the start of the tick.
        posY += dy;
        if( posY >= canvas.screen.viewHeight - 45 ) 
        {
            posY = canvas.screen.viewHeight - 45;

            checkHitReaction();
        }
        else if( actState == ACT_HIT )
        {
            // A hit that leaves the ground becomes a fall: code 2 in takeHit gives velY -16, the
            // next tick steps about 13 pixels up, and this requests ACT_FALL, whose entry in
            // update launches again with velY -16.
            setAct( ACT_FALL );
        }
        
        // Horizontal movement comes after the landing check, so overlap is tested at the final
        // vertical position.
        posX += dx;
        if( Sprites.intersects(
            posX, 
            posY, 
            width, 
            height,
            other.posX, 
            other.posY,
            other.width, 
            other.height
        ))
        {
            // push both fighters apart so they no longer overlap
            boolean leftSide = posX + width / 2 < other.posX + other.width / 2;
            int dir = leftSide ? 1 : -1;
            // The opponent takes half the overlap. With posX 100, width 20 and the other at 110
            // with width 20, the overlap is 40 - 30 = 10: the other moves 5 right to 115 and this
            // fighter is set to 95, touching.
            other.nudge( dir * (other.width + width - (leftSide 
                ? other.posX + other.width - posX
                : posX + width - other.posX
            )) / 2);
            // The placement uses the opponent's position after nudge, so if the camera clamped the
            // opponent, this fighter takes the rest of the separation.
            posX = leftSide 
                ? other.posX - width
                : other.posX + other.width;
        }
        
        // Clamping to the camera view keeps the fighter on screen even if that puts it back into
        // the opponent.
        posX = (short)Math.max(canvas.screen.cameraX, (int)posX);
        posX = (short)Math.min((int)posX, canvas.screen.cameraX + canvas.screen.viewWidth - width);
        // The field bodyBox takes bodyBoxFor, the per-frame table from hitBoxData. The field
        // attackBox takes attackBoxFor, the attack boxes listed in code. refreshFrame, runAi and
        // findTargets all rely on this same pairing.
        bodyBox = bodyBoxFor(charType, frame);
        attackBox = attackBoxFor(charType, frame);
    }

    /**
     * Moves and clamps to the camera view only; it never checks overlap.
     */
    public void nudge( int dx ) 
    {
        posX += dx;
        posX = (short)Math.max(canvas.screen.cameraX, posX);
        posX = (short)Math.min(posX, canvas.screen.cameraX + canvas.screen.viewWidth - width);
    }

    /**
     * Runs on every grounded tick, not only on landing. Landing from a jump (ACT_STUN) or an air
     * attack (ACT_AIR_ATTACK) returns to idle. Landing in ACT_FALL bounces once into ACT_DOWN with velY
     * -10 and half velX. The next landing in ACT_DOWN stops the fighter and clears hitStreak. Once
     * per knockdown it spawns the dust and, at zero health, moves to ACT_RISE, which none of the
     * animate methods leave.
     */
    private void checkHitReaction()
    {
        // Landing from a jump or air attack stops all motion and adds the landing effect with code
        // 1.
        if( actState == ACT_STUN || actState == ACT_AIR_ATTACK ) 
        {
            setAct( ACT_IDLE );
            velX = 0;
            velY = 0;
            canvas.addPendingEffect( posX + width / 2 - 22, posY, 1, 0 );
        }
        else if( actState == ACT_FALL ) 
        {
            setAct( ACT_DOWN );
            // Halving velX and setting velY to -10 makes one bounce; from there the step goes -7,
            // -1, then down, so it lands again a few ticks later.
            velX /= 2;
            velY = -10;
            canvas.addPendingEffect( posX + width / 2 - 22, posY, 1, 0 );
            // Cleared here so the next landing in ACT_DOWN can fire its one-time effect.
            hitFlashed = false;
        }
        else if( actState == ACT_DOWN ) 
        {
            velX = 0;
            velY = 0;
            // A fighter on the ground after a knockdown starts any later combo from 0.
            hitStreak = 0;
            if( !hitFlashed ) 
            {
                hitFlashed = true;
                canvas.addPendingEffect( posX + width / 2 - 22, posY, 1, 0 );
                if( health <= 0 )
                    setAct( ACT_RISE );
            }
        }
    }

    /**
     * Polls held-key flags each tick, while handleKey reacts to single presses.
     */
    public void handleInput() 
    {
        // Both states must be idle or walk, so a jump, attack or dash requested earlier in the
        // tick is never overwritten.
        if( (actState == ACT_IDLE || actState == ACT_WALK) 
            && (nextState == ACT_IDLE || nextState == ACT_WALK) ) 
        {
            // Fire takes priority over direction, and startAttack picks the next hit of the chain.
            if( MainCanvas.isFlagSet(53) || MainCanvas.isFlagSet(-5) ) {
                startAttack();
            } else if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                // A tap count of 2 means a dash was just requested, so walking does not replace it
                // until the dash end or comboWindow clears the count.
                if( tapsB != 2 ) {
                    setAct( ACT_WALK );
                    velX = -moveSpeed;
                }
            } else if( (MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4)) 
                && tapsA != 2 ) {
                    setAct( ACT_WALK );
                    velX = moveSpeed;
                }
        }
    }

    /**
     * The timers run before the state change is applied, so values set in the previous tick, such
     * as phaseTimer 4, count down starting now.
     */
    public void update() 
    {
        // invulnTimer only counts down here.
        if( invulnTimer > 0 ) invulnTimer--;
        // Clearing hitStreak at 0 closes the 20-tick window that takeHit opens with each unguarded
        // hit.
        if( streakTimer > 0 ) 
        {
            streakTimer--;
            if( streakTimer == 0 ) {
                hitStreak = 0;
            }
        }
        
        // When the chain window ends, the next ground attack starts from the low hit again.
        if( phaseTimer > 0 ) 
        {
            phaseTimer--;
            if( phaseTimer == 0 ) {
                tapPhase = PHASE_A;
            }
        }

        // Ending the window clears both tap counts, so a late second tap starts a new count
        // instead of a dash.
        if( comboWindow > 0 ) 
        {
            comboWindow--;
            if( comboWindow == 0 ) {
                tapsB = 0;
                tapsA = 0;
            }
        }

        // Applies the request from setAct; refreshFrame has the same block, so the launch values
        // here must match.
        if( actState != nextState ) 
        {
            actState = nextState;
            frameIndex = 0;
            
            // Entering a fall launches the fighter: velY -16 and velX half of moveSpeed away from
            // the side aiFacing marks, which is 2 pixels per tick with default stats.
            if( actState == ACT_FALL ) {
                velY = -16;
                velX = (aiFacing ? -moveSpeed : moveSpeed) / 2;
            }
        }

        // Gravity is chosen before integrate so type 1's second special holds its rise on this
        // very tick.
        if( actState == ACT_SPECIAL_2 && charType == KIND_1 ) {
            gravity = 0;
        } else {
            gravity = 6;
        }

        // Velocity is integrated and stepped before animate runs, so velocity that animate sets
        // takes effect from the next tick.
        integrate();
        computeStep();
        switch( charType )
        {
            case KIND_0: animate0(); break;
            case KIND_1: animate1(); break;
            case KIND_2: animate2(); break;
            case KIND_3: animate3(); break;
            case 4:      animate4(); break;
        }
        move( stepX, stepY );
        // Uses the anchors loadFrameInfo read inside move for the frame animate just chose.
        screenX = posX - (facingLeft ? anchorRight : anchorLeft);
        screenY = posY + anchorY;

        // animate has already advanced frameIndex, so frameIndex 1 here means the special just
        // played its first tick; this restarts the slash and sets a screen shake of 5.
        switch( actState )
        {
            case ACT_SPECIAL_1:
            case ACT_SPECIAL_2:
            case ACT_SPECIAL_3: 
                if( frameIndex == 1 ) resetSlash();
        }
    }

    /**
     * Queues sprites using screenX and screenY from the last update, so update must run first in
     * each tick; body parts use depth 200 and most overlays depend on both frame and actState.
     */
    public void draw()
    {
        // Shadow width comes from the frame; the x expression centres it. With width 30, offset 5,
        // posX 100 and fighter width 20, both facings give 110.
        byte sprH = shadowData[charType][frame][1];
        int drawX = (facingLeft
            ? posX + width + shadowData[charType][frame][0] - sprH
            : posX - shadowData[charType][frame][0]
        ) + sprH / 2;
        
        // The shadow uses the ground line plus cameraY and not posY, so it stays on the floor
        // during jumps.
        int drawY = canvas.screen.cameraY + canvas.screen.viewHeight;
        // The shadow is 10 high and drawn at depth 200.
        drawShadow( drawX, drawY - 45 - 2, sprH, 10, 200 );
        switch( charType )
        {
            case KIND_0:
                // Type 0 adds a slash on frames 26, 29 and 34 only during a special, with offsets
                // that change with facing; depth 201 puts it over the body.
                drawFrameParts( screenX, screenY, frame );

                int offX = 0;
                int offY = 0;
                switch( frame )
                {
                    case 26: 
                    case 29: 
                    case 34: 
                        if( frame == 26 ) {
                            offX = facingLeft ? -4 : 44; 
                            offY = 40; 
                        } else if( frame == 29 ) {
                            offX = facingLeft ? 28 : 5;
                            offY = 57;
                        } else if( frame == 34 ) {
                            offX = facingLeft ? 21 : 19;
                            offY = 62;
                        }

                        if( actState == ACT_SPECIAL_1 
                            || actState == ACT_SPECIAL_2 
                            || actState == ACT_SPECIAL_3 ) 
                            drawSlash( screenX + offX, screenY - offY, 201 );
                        break;
                }
                break;
            case KIND_1:
                // The body is hidden in ACT_JUMP, so the fighter disappears between the first
                // special and ACT_LEAP.
                if( actState != ACT_JUMP ) {
                    drawFrameParts( screenX, screenY, frame );
                }

                switch( frame )
                {
                    case 23:
                        if( actState == ACT_SPECIAL_1 
                            || actState == ACT_SPECIAL_2 
                            || actState == ACT_SPECIAL_3 ) 
                            drawSlash( screenX + (facingLeft ? 15 : 19), screenY - 28, 1001 );
                        break;
                    // Frames 31, 32 and 33 show impact regions 0, 1 and 2 only during the second
                    // special, mirrored with facing.
                    case 31: 
                        if( actState == ACT_SPECIAL_2 ) 
                            drawImpact( screenX + (facingLeft ? -5 : 0), screenY, 0, 1001, facingLeft );
                        break;
                    case 32: 
                        if( actState == ACT_SPECIAL_2 ) 
                            drawImpact( screenX + (facingLeft ? -13 : 15), screenY + 3, 1, 1001, facingLeft );
                        break;
                    case 33: 
                        if( actState == ACT_SPECIAL_2 ) 
                            drawImpact( screenX + (facingLeft ? -11 : 29), screenY - 8, 2, 1001, facingLeft );
                        break;
                }
                break;
            case KIND_2:
                drawFrameParts( screenX, screenY, frame );
                switch( frame )
                {
                    case 20:
                        if( actState == ACT_SPECIAL_1 
                            || actState == ACT_SPECIAL_2 
                            || actState == ACT_SPECIAL_3 )
                            drawSlash( screenX + (facingLeft ? 15 : 19), screenY - 28, 1001 );
                }
                
                // Called on every draw; it returns at once unless a dust cloud is active.
                drawDustPuff( 1001 );
                break;
            case KIND_3:
                drawFrameParts( screenX, screenY, frame );
                switch( frame ) 
                {
                    case 10:
                        if( actState == ACT_SPECIAL_1 
                            || actState == ACT_SPECIAL_2 
                            || actState == ACT_SPECIAL_3 ) 
                            drawSlash( screenX + (facingLeft ? 2 : 39), screenY, 201 );
                        break;
                }
                break;
            // Type 4 anchors its slash at posX + width / 2 rather than screenX.
            case 4:
                drawFrameParts( screenX, screenY, frame );
                switch( frame ) 
                {
                    case 0:
                        if( actState == ACT_SPECIAL_1 
                            || actState == ACT_SPECIAL_2 
                            || actState == ACT_SPECIAL_3 )
                            drawSlash( posX + width / 2, screenY - 28, 1001 );
                        break;
                    // Smoke appears on frames 14 and 15 only in the first special, the same frames
                    // that carry its attack box.
                    case 14:
                    case 15: 
                        if( actState == ACT_SPECIAL_1 )
                            drawSmoke(
                                posX + (facingLeft ? 0 : 24), 
                                posY - 28, 
                                facingLeft, 
                                1000 
                            );
                        break;
                    // Sparks appear on frames 7, 16 and 17 only in the second special.
                    case 7:
                    case 17:
                    case 16: 
                        if( actState == ACT_SPECIAL_2 ) 
                            drawSpark( 
                                posX + (facingLeft ? -24 : 50), 
                                posY, 
                                facingLeft, 
                                1000 
                            );
                        break;
                    // Frames 20 and 21 are type 4's dash frames; dust alternates by frameIndex
                    // parity between kinds 0 and 1 for frame 20 and kinds 2 and 3 for frame 21.
                    case 20: 
                        if( frameIndex % 2 == 0 )
                            drawDustKind( 
                                screenX + (facingLeft ? 49 : -18), 
                                posY, 
                                0, 
                                1000 
                            );
                        else
                            drawDustKind( 
                                screenX + (facingLeft ? 55 : -12), 
                                posY, 
                                1, 
                                1000 
                            );
                        break;
                    case 21: 
                        if( frameIndex % 2 == 0 )
                            drawDustKind( 
                                screenX + (facingLeft ? -18 : 23), 
                                posY, 
                                2, 
                                1000 
                            );
                        else
                            drawDustKind( 
                                screenX + (facingLeft ? -12 : 29), 
                                posY, 
                                3, 
                                1000 
                            );
                        break;
                }
                break;
        }
    }

    /**
     * Draws one smoke region per call and advances smokeIndex, so each call shows the next step.
     */
    public void drawSmoke( int x, int y, boolean facingLeft, int z )
    {
        // The nine steps play regions 0 to 4 once and then 1 to 4, wrapping back to 0.
        byte[] arr = {0, 1, 2, 3, 4, 1, 2, 3, 4};
        byte b = arr[smokeIndex];
        Sprites.addByteRegionSprite(
            23, 
            x - (facingLeft ? smokeOffsets[b][1] : smokeOffsets[b][0]), 
            y + smokeOffsets[b][3], 
            smokeRects[b], 
            0x24, 
            (byte)(facingLeft ? 1 : 0), 
            z
        );

        if( ++smokeIndex >= arr.length )
            smokeIndex = 0;
    }
    
    /**
     * Same scheme as drawSmoke with a three-step cycle through sparkRects.
     */
    public void drawSpark( int x, int y, boolean facingLeft, int z )
    {
        byte[] arr = {0, 1, 2};
        byte b = arr[sparkIndex];
        Sprites.addByteRegionSprite(
            75, 
            x - (facingLeft ? sparkOffsets[b][1] : sparkOffsets[b][0]), 
            y + sparkOffsets[b][3], 
            sparkRects[b], 
            0x24, 
            (byte)(facingLeft ? 1 : 0), 
            z
        );
        
        if( ++sparkIndex >= arr.length )
            sparkIndex = 0;
    }
    
    /**
     * Same scheme as drawSmoke with a three-step cycle through flameRects.
     */
    public void drawFlame( int x, int y, boolean facingLeft, int z )
    {
        byte[] arr = {0, 1, 2};
        byte b = arr[flameIndex];
        Sprites.addByteRegionSprite(
            91, 
            x - (facingLeft ? flameOffsets[b][1] : flameOffsets[b][0]), 
            y + flameOffsets[b][3], 
            flameRects[b], 
            0x24, 
            (byte)(facingLeft ? 1 : 0), 
            z
        );

        if( ++flameIndex >= arr.length )
            flameIndex = 0;
    }
    
    /**
     * Draws one fixed impact region with no cursor; flip mirrors it.
     */
    public void drawImpact( int x, int y, int a, int z, boolean flip )
    {
        Sprites.addByteRegionSprite(
            83, 
            x, 
            y, 
            impactRects[a], 
            0x24, 
            (byte)(flip ? 1 : 0), 
            z
        );
    }

    /**
     * Called once per special from update; the shake value goes to the shared screen state.
     */
    public void resetSlash()
    {
        slashIndex = 0;
        canvas.screen.shakeTimer = 5;
    }

    /**
     * Each call draws one region in the order given by is and advances slashIndex, so one full
     * slash takes six draw calls and then repeats while draw keeps calling.
     */
    public void drawSlash( int x, int y, int z )
    {
        int[][] arr = new int[][]{
            {16, 29, 10, 10},
            {0, 25, 16, 16},
            {0, 0, 26, 25},
            {0, 41, 28, 29},
            {28, 3, 47, 48},
            {74, 0, 79, 63}
        };

        int[] is = new int[]{
            2, 
            3, 
            1, 
            0, 
            4, 
            5
        };

        int i = is[slashIndex];
        // the last step of the sequence draws nothing
        if( slashIndex < 5 ) 
        {
            Sprites.addIntRegionSprite(
                77, 
                x, 
                y, 
                arr[i], 
                3, 
                (byte)0, 
                z
            );
        }

        // The wrap lets a slash repeat if draw keeps calling past the sixth step.
        if( ++slashIndex >= is.length )
            slashIndex = 0;
    }

    /**
     * Kind 0 stacks three puffs rising to 34 pixels above y; kind 1 draws one; kinds 2 and 3
     * mirror the opposite way to facing.
     */
    public void drawDustKind( int x, int y, int a, int z )
    {
        switch( a ) 
        {
            case 0: 
                Sprites.addShortRegionSprite(29, x + (facingLeft ? -19 : 4), y - 34, dustPuffs[0], 36, (byte)(facingLeft ? 1 : 0), z);
                Sprites.addShortRegionSprite(29, x + (facingLeft ? -5 : 8), y - 14, dustPuffs[1], 36, (byte)(facingLeft ? 1 : 0), z);
                Sprites.addShortRegionSprite(29, x, y, dustPuffs[2], 36, (byte)(facingLeft ? 1 : 0), z);
                break;
            case 1: 
                Sprites.addShortRegionSprite(29, x, y, dustPuffs[3], 36, (byte)(facingLeft ? 1 : 0), z);
                break;
            case 2: 
                Sprites.addShortRegionSprite(29, x, y, dustPuffs[2], 36, (byte)(!facingLeft ? 1 : 0), z);
                break;
            case 3: 
                Sprites.addShortRegionSprite(29, x, y, dustPuffs[3], 36, (byte)(!facingLeft ? 1 : 0), z);
                break;
        }
    }

    /**
     * a runs 0 to 7 and arr maps it to regions 0 and 1 alternating, with region 2 at step 7; y is
     * not adjusted and the sprite is never mirrored.
     */
    public void drawSweat( int x, int y, int a, int z )
    {
        byte[] arr = {0, 1, 0, 1, 0, 1, 0, 2};
        Sprites.addShortRegionSprite(
            62, 
            x - (facingLeft ? sweatOffsets[arr[a]][1] : sweatOffsets[arr[a]][0]), 
            y, 
            sweatRects[arr[a]], 
            0x24, 
            (byte) 0,
            z
        );
    }

    /**
     * Acts only on the ground (ACT_IDLE, ACT_WALK) or in a jump (ACT_STUN); in any other state
     * presses are ignored.
     */
    public void handleKey( int key )
    {
        switch( actState )
        {
            case ACT_IDLE:
            case ACT_WALK:
                switch( key ) 
                {
                    // A double tap toward the facing side requests ACT_BACK_L and one away
                    // requests ACT_BACK_R; the aiApproach and aiRetreat dashes use the same
                    // pairing.
                    case -4: // right
                    case 54: // 6
                        tapsA++;
                        if( tapsA == 1 ) comboWindow = 5;
                        // The cap keeps the count at 2 so the equality test stays meaningful for
                        // extra taps.
                        tapsA = (byte)Math.min(tapsA, 2);
                        if( tapsA == 2 ) {
                            setAct( !facingLeft ? ACT_BACK_L : ACT_BACK_R );
                            velX = moveSpeed * 2;
                        }
                        break;
                    
                    case -3: // left
                    case 52: // 4
                        tapsB++;
                        if( tapsB == 1 ) comboWindow = 5;
                        tapsB = (byte)Math.min(tapsB, 2);
                        if( tapsB == 2 ) {
                            setAct( facingLeft ? ACT_BACK_L : ACT_BACK_R );
                            velX = -moveSpeed * 2;
                        }
                        break;

                    // A jump sets velY -30 and gives, by the step math, rises of 27, 21, 15, 9 and
                    // 3 pixels, about 75 in all; with no direction flag set, velX is left as it
                    // was.
                    case -1: // up
                    case 50: // 2
                        airAttackUsed = false;
                        setAct( ACT_STUN );
                        if( MainCanvas.isFlagSet(52) || MainCanvas.isFlagSet(-3) ) {
                            velX = -moveSpeed;
                        } else if( MainCanvas.isFlagSet(54) || MainCanvas.isFlagSet(-4) ) {
                            velX = moveSpeed;
                        }
                        velY = -30;
                        break;
                    // 49 and 51 jump left and right at a fixed moveSpeed whatever is held; the AI
                    // uses them for its jumping approach and retreat.
                    case 49: // 1
                        airAttackUsed = false;
                        setAct( ACT_STUN );
                        velX = -moveSpeed;
                        velY = -30;
                        break;
                    case 51: // 3
                        airAttackUsed = false;
                        setAct( ACT_STUN );
                        velX = moveSpeed;
                        velY = -30;
                        break;
                }
                
                // actState is still the state from before this call, because setAct above only
                // wrote nextState.
                if( actState == ACT_IDLE )
                {
                    switch( key ) 
                    {
                        case 55: // 7
                            // Each special costs one charge and sets invulnTimer to 2; with no
                            // charges the key does nothing.
                            if( charges > 0 ) 
                            {
                                charges--;
                                setAct( ACT_SPECIAL_1 );
                                invulnTimer = 2;
                            }
                            break;

                        case 56: // 8
                            if( charges > 0 ) 
                            {
                                charges--;
                                setAct( ACT_SPECIAL_2 );
                                invulnTimer = 2;
                            }
                            break;

                        case 57: // 9
                            if( charges > 0 ) 
                            {
                                charges--;
                                setAct( ACT_SPECIAL_3 );
                                invulnTimer = 2;
                            }
                            break;
                    }
                }
                break;

            // Fire in a jump gives one air attack; airAttackUsed is cleared only when a new jump
            // starts.
            case ACT_STUN:
                switch( key )
                {
                    case -5: // fire
                    case 53: // 5
                        if( !airAttackUsed ) 
                        {
                            setAct( ACT_AIR_ATTACK );
                            airAttackUsed = true;
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clearing phaseTimer keeps the chain window from expiring while the attack plays; each attack
     * sets it to 4 again when it ends.
     */
    public void startAttack() 
    {
        velX = 0;
        phaseTimer = 0;
        
        // The chain goes low, mid, high and back to low, so three presses each inside the 4-tick
        // window play the full combo.
        switch( tapPhase ) 
        {
            case PHASE_A: 
                tapPhase = 1;
                setAct( ACT_ATTACK_LOW );
                break;
            case PHASE_B: 
                tapPhase = 2;
                setAct( ACT_ATTACK_MID );
                break;
            case 2: 
                tapPhase = 0;
                setAct( ACT_ATTACK_HIGH );
                break;
        }
    }

    /**
     * i is posX before the hit. This fighter moves 8 pixels with default stats; if a camera edge
     * stopped it after 3, posX - i - dx is 5 and the opponent moves 5 the other way instead.
     */
    public void pushBack( int i )
    {
        int dx = aiFacing ? -moveSpeed * 2 : moveSpeed * 2;
        nudge( dx );
        // When nudge was not clamped, posX - i equals dx and the opponent does not move.
        canvas.players[side == 0 ? 1 : 0].nudge( posX - i - dx );
    }

    /**
     * Resolves one hit: damage or guard, reaction state by code, effects and streaks; refreshFrame
     * then applies the new state at once so this tick's boxes and frame already reflect it.
     */
    public void takeHit( int dmg, int code ) 
    {
        // Any hit breaks the attacker-side chain of this fighter, so its next attack is the low
        // one.
        tapPhase = PHASE_A;
        int i = posX;
        // guarded: already blocking, or walking away from the attacker
        if( actState == ACT_BLOCK
            || actState == ACT_WALK 
            && !((!aiFacing || velX >= 0) && (aiFacing || velX <= 0)) ) 
        {
            // Guarding here means ACT_BLOCK, or ACT_WALK with velX < 0 while aiFacing is set, or
            // velX > 0 while it is clear; velX 0 never guards. With pressCount at its reset value
            // 10, guarded hits 1 to 10 only restart the guard and the 11th deals damage. A fighter
            // that survives that hit gets 10 again.
            if( pressCount > 0 ) 
            {
                pressCount--;
                setAct( ACT_BLOCK );
                // setAct does not restart a state that is already current. Without this, a second
                // guarded hit during ACT_BLOCK would continue the old 5-tick count.
                frameIndex = 0;
                velX = 0;
            } 
            else 
            {
                // The hit after the guard count runs out deals full damage.
                health -= dmg;
                if( health <= 0 ) 
                {
                    health = 0;
                    setAct( ACT_FALL );
                } else {
                    canvas.screen.flashTimer = 2;
                    pressCount = 10;
                    velX = 0;
                    velY = 0;
                    setAct( ACT_HIT );
                    frameIndex = 0;
                }
            }
            // Every guarded hit pushes this fighter back, whether absorbed or not.
            pushBack( i );
        } 
        else 
        {
            // Unguarded damage; reaching 0 or below clamps health to 0 and forces a fall.
            health -= dmg;
            if( health <= 0 ) 
            {
                health = 0;
                setAct( ACT_FALL );
            }
            else
            {
                // Codes choose the reaction: 0 plain hit (or a relaunch if already down or
                // falling), 1 knockdown, 2 and 3 hits with upward velocity, 4 a hit in place. Only
                // codes 0 and 1 push back; other codes change no state.
                switch( code ) 
                {
                    // A hit on a fighter already down or falling relaunches it through the
                    // ACT_FALL entry in refreshFrame.
                    case 0:
                        if( actState == ACT_DOWN || actState == ACT_FALL ) {
                            setAct( ACT_FALL );
                        } else {
                            velX = 0;
                            velY = 0;
                            setAct( ACT_HIT );
                            frameIndex = 0;
                        }
                        pushBack( i );
                        break;

                    case 1:
                        setAct( ACT_FALL );
                        pushBack( i );
                        break;

                    // velY -16 usually lifts the fighter off the ground, and move then turns
                    // ACT_HIT into ACT_FALL.
                    case 2: 
                        velX = 0;
                        velY = -16;
                        setAct( ACT_HIT );
                        frameIndex = 0;
                        break;

                    // Any upward step from this velocity also leaves the ground, and move's
                    // ACT_HIT check then turns it into a fall.
                    case 3: 
                        velX = 0;
                        velY = -5;
                        setAct( ACT_HIT );
                        frameIndex = 0;
                        break;

                    // A hit in place with no push, for attacks that should not move the target.
                    case 4: 
                        velX = 0;
                        velY = 0;
                        setAct( ACT_HIT );
                        frameIndex = 0;
                        break;
                }
            }

            // Effect code 2 at a random point in the middle half of the body, for example x from
            // posX - 7 to posX + 2 when width is 20; its direction follows aiFacing.
            canvas.addPendingEffect( 
                posX + width / 4 + randomInt(width / 2) - 12, 
                posY - randomInt(height / 2) - height / 4, 
                2, 
                aiFacing ? 1 : 0
            );

            // Each unguarded hit extends the streak and restarts its 20-tick window.
            streakTimer = 20;
            hitStreak++;
        }

        // refreshFrame also runs animate, so the new state's animation is already one step ahead
        // when the next update runs.
        refreshFrame();
        // Effect code 0 is added for every hit, guarded or not.
        canvas.addPendingEffect( 
            posX + width / 4 + randomInt(width / 2) - 12, 
            posY - randomInt(height / 2) - height / 4, 
            0, 
            0
        );
    }
    
    /**
     * Converts at most one charge per call: with chargeMax 100, progress 90 plus 30 gives 120, one
     * charge and 20 left over.
     */
    public void addCharge( int i ) 
    {
        chargeProgress += i;
        if( chargeProgress >= chargeMax ) 
        {
            // At 5 charges, progress is held at chargeMax - 1 so the bar stays just short of full.
            if( charges < 5 ) {
                charges++;
                chargeProgress -= chargeMax;
            } else {
                chargeProgress = chargeMax - 1;
            }
        }
    }

    /**
     * The state change and animation step of update without physics or movement, followed by the
     * frame caches move would set.
     */
    public void refreshFrame() 
    {
        // Must match update's transition block, including the fall launch values.
        if( actState != nextState ) 
        {
            actState = nextState;
            frameIndex = 0;
            if( actState == ACT_FALL ) {
                velY = -16;
                velX = (aiFacing ? -moveSpeed : moveSpeed) / 2;
            }
        }

        // Calling this advances frameIndex, so every call plays one extra animation step.
        switch( charType ) 
        {
            case 0: animate0(); break;
            case 1: animate1(); break;
            case 2: animate2(); break;
            case 3: animate3(); break;
            case 4: animate4(); break;
        }
        
        loadFrameInfo( frame );
        attackBox = attackBoxFor( charType, frame );
        bodyBox = bodyBoxFor( charType, frame );
        screenX = posX - (facingLeft ? anchorRight : anchorLeft);
        screenY = posY + anchorY;
    }

    /**
     * Stops walking only when no other state is current or requested.
     */
    public void resetIdle()
    {
        if( (actState == ACT_IDLE || actState == ACT_WALK) 
            && (nextState == ACT_IDLE || nextState == ACT_WALK) ) 
        {
            setAct( ACT_IDLE );
            velX = 0;
        }
    }

    /**
     * Values are signed bytes, so anchors lie in -128 to 127; f must be a valid row of the
     * spriteMeta table.
     */
    public void loadFrameInfo( int f ) 
    {
        anchorLeft = spriteMeta[charType][f][0];
        anchorRight = spriteMeta[charType][f][1];
        spanW = spriteMeta[charType][f][2];
        anchorY = spriteMeta[charType][f][3];
    }

    /**
     * Facing right uses each part's x offset at byte 1 and its stored transform; facing left uses
     * the mirrored offset at byte 3 and flips bit 0 of the transform, so part {7, 10, -40, -25, 0}
     * draws at x+10 with 0 or at x-25 with 1.
     */
    public void drawFrameParts( int x, int y, int f )
    {
        // Negative frame numbers draw nothing.
        if( f < 0 ) return;

        // each part is 5 bytes: image index, x offset, y offset, mirrored x offset, transform
        for( int i = 0; i < frameTable[charType][f].length; i += 5 )
        {
            // Image indices are read unsigned, so a part can name images 0 to 255.
            byte flip = (byte)(frameTable[charType][f][i + 4] ^ 1);
            int idx = Sprites.toUnsigned(frameTable[charType][f][i]);

            Sprites.addRegionSprite( 
                spriteKind, 
                x + frameTable[charType][f][i + (facingLeft ? 3 : 1)], 
                y + frameTable[charType][f][i + 2], 
                Sprites.toUnsigned(imageData[charType][idx][0]),
                Sprites.toUnsigned(imageData[charType][idx][1]), 
                Sprites.toUnsigned(imageData[charType][idx][2]), 
                Sprites.toUnsigned(imageData[charType][idx][3]), 
                0x24, 
                facingLeft ? flip : frameTable[charType][f][i + 4], 
                200
            );
        }
    }

    /**
     * Draws a filled ellipse centred on x, with y at its top edge plus half its height.
     */
    public static void drawShadow( int x, int y, int w, int h, int z ) 
    {
        // shrink on odd frames so the shadow flickers
        w += GameMIDlet.frameCount % 2 == 0 ? 0 : -2;
        h += GameMIDlet.frameCount % 2 == 0 ? 0 : -1;
        // A full 0 to 360 arc, filled, dark grey, at the given depth.
        Sprites.addShapeSprite(
            (byte) 2, 
            x - (w / 2), 
            y + (h / 2), 
            w, 
            h, 
            0, 
            360, 
            true, 
            0x24, 
            0x3b3b3b, 
            z 
        );
    }

    /**
     * Only records the request; update or refreshFrame applies it. Later calls in one tick win,
     * and asking for the current state does not restart it.
     */
    public void setAct( byte b )
    {
        nextState = b;
        actPending = false;
    }
    
    /**
     * fighter is the opponent; the AI reads its boxes and health and acts by calling the same
     * methods as player input.
     */
    public void runAi( Fighter fighter )
    {
        // Ticks set by aiDecide are spent idle here before the AI decides again.
        if( aiDelay > 0 ) 
        {
            aiDelay--;
            return;
        }

        switch( actState ) 
        {
            // Ground logic: block an incoming attack with chance SEG_3, otherwise attack what
            // reaches or move.
            case ACT_IDLE:
            case ACT_WALK:
                int i = randomInt(100);
                // The opponent's attackBox width is 0 unless its frame has an active attack box.
                // This fighter's bodyBox is widened by 5 on each side for the reach test.
                if( i < aiChance[canvas.roundIndex][SEG_3] 
                    && fighter.attackBox[2] != 0 
                    && Sprites.intersects(
                        bodyBox[0] - 5, 
                        bodyBox[1],
                        bodyBox[2] + 10,
                        bodyBox[3], 
                        fighter.attackBox[0], 
                        fighter.attackBox[1],
                        fighter.attackBox[2], 
                        fighter.attackBox[3] 
                    )
                ) 
                {
                    // ACT_BLOCK counts as guarding in takeHit. The AI enters it only while ahead on
                    // health or while canvas.countdown is above 30; otherwise this tick does
                    // nothing.
                    if( health > fighter.health 
                        || canvas.countdown > 30 ) {
                        startBlock();
                    }
                } 
                else 
                {
                    byte[] arr = findTargets(fighter);
                    if( arr == null ) 
                    {
                        aiDecide( fighter );
                    } 
                    else 
                    {
                        i = randomInt(100);
                        // With chance SEG_1 the AI moves even though an attack would reach; row 0
                        // does this 80 percent of the time.
                        if( i < aiChance[canvas.roundIndex][SEG_1] ) 
                        {
                            aiDecide( fighter );
                        }
                        else 
                        {
                            // Picks a random reaching entry; entry 0 is the ground attack and is
                            // always used, while specials pass a further SEG_2 roll or fall back
                            // to movement.
                            byte b = arr[randomInt(arr.length)];
                            if( b != 0 ) 
                            {
                                if( randomInt(100) < aiChance[canvas.roundIndex][SEG_2] ) 
                                    aiAction( b );
                                else 
                                    aiDecide( fighter );
                            } 
                            else 
                            {
                                aiAction( b );
                            }
                        }
                    }
                }
                break;

            case ACT_STUN:
                // Holds one frame per charType (5 entries, one per cached kind). This character's
                // box for that frame is tested against the opponent's bodyBox.
                byte[] arr = {21, 12, 14, 18, 9};
                short[] box = attackBoxFor( charType, arr[charType] );
                if( Sprites.intersects(
                    box[0], 
                    box[1], 
                    box[2], 
                    box[3], 
                    fighter.bodyBox[0],
                    fighter.bodyBox[1], 
                    fighter.bodyBox[2], 
                    fighter.bodyBox[3] 
                )) {
                    // With chance SEG_0 the air attack fires through handleKey, which allows it
                    // once per jump.
                    if( randomInt(100) < aiChance[canvas.roundIndex][SEG_0] )
                        handleKey( 53 ); // air attack
                }
                break;
        }
    }

    /**
     * Returns the indices of reachBoxes entries that reach the opponent's bodyBox. Each index is the
     * aiAction code that uses it. Specials (1-3) count only while charges > 0. When nothing
     * reaches, it returns null rather than an empty array.
     */
    public byte[] findTargets( Fighter fighter )
    {
        // At most four entries, one per reachBoxes box.
        byte[] temp = new byte[4];
        int count = 0;
        // reachBoxes has one row per charType with four {x offset, y offset, w, h} boxes, mirrored
        // like attackBoxFor. Entry 0 of rows 1, 2 and 4 equals that character's ACT_ATTACK_LOW active
        // box in attackBoxFor. Row 2 entry 2 equals its frame-35 ACT_SPECIAL_2 box. Change them
        // together.
        for( int i = 0; i < reachBoxes[charType].length; i++ ) 
        {
            // Boxes are mirrored like attackBoxFor; entry {24, -10, 50, 62} with posX 100 and
            // width 24 starts at x 124 facing right and 50 facing left.
            if( Sprites.intersects(
                facingLeft ? posX + width - reachBoxes[charType][i][0] - reachBoxes[charType][i][2] : posX + reachBoxes[charType][i][0],
                posY + reachBoxes[charType][i][1], 
                reachBoxes[charType][i][2],
                reachBoxes[charType][i][3], 
                fighter.bodyBox[0],
                fighter.bodyBox[1],
                fighter.bodyBox[2],
                fighter.bodyBox[3] 
            ) && (i == 0 || charges > 0) ) 
            {
                temp[count] = (byte)i;
                count++;
            }
        }

        // Copies only the filled entries, so callers can pick by random index over arr.length.
        if( count > 0 ) 
        {
            byte[] arr = new byte[count];
            for( int i = 0; i < count; i++ )
                arr[i] = temp[i];
            return arr;
        }
        
        return null;
    }

    public void stand() {
        setAct( ACT_IDLE );
        velX = 0;
    }
    
    /**
     * Codes 1 to 3 go through handleKey, which itself checks for an idle state and charges.
     */
    public void aiAction( int i )
    {
        switch( i ) 
        {
            case 0: startAttack(); break; // ground attack
            case 1: handleKey( 55 ); break; // 7
            case 2: handleKey( 56 ); break; // 8
            case 3: handleKey( 57 ); break; // 9
        }
    }

    /**
     * Zeroes motion so the fighter holds in place for the block's 5 ticks.
     */
    public void startBlock() {
        setAct( ACT_BLOCK );
        velX = 0;
        velY = 0;
    }

    /**
     * Only acts on the ground; it clears velocity, picks a move and then pauses the AI for 5
     * ticks.
     */
    public void aiDecide( Fighter fighter ) 
    {
        switch( actState )
        {
            case ACT_IDLE:
            case ACT_WALK:
                velX = 0;
                velY = 0;

                int i = randomInt(100);
                // Rolls split 10 percent stand, 30 percent retreat and 60 percent approach.
                if( i < 10 ) {
                    stand();
                } else if( i < 40 ) {
                    aiRetreat( fighter );
                } else {
                    aiApproach( fighter );
                }

                aiDelay = 5;
                break;
        }
    }
    
    /**
     * 60 percent walk toward the side aiFacing marks, 20 percent dash toward it, 20 percent jump
     * toward it with key 49 or 51.
     */
    public void aiApproach( Fighter fighter )
    {
        int i = randomInt(100);
        if( i < 60 ) 
        {
            setAct( ACT_WALK );
            velX = aiFacing ? moveSpeed : -moveSpeed;
        } 
        else if( i < 80 ) 
        {
            setAct( ACT_BACK_L );
            velX = 2 * (aiFacing ? moveSpeed : -moveSpeed);
        } 
        else
        {
            handleKey( !aiFacing ? 49 : 51 );
        }
    }

    /**
     * The mirror of aiApproach: walk, dash or jump away from the side aiFacing marks.
     */
    public void aiRetreat( Fighter fighter ) 
    {
        int i = randomInt(100);
        if( i < 60 ) 
        {
            setAct( ACT_WALK );
            velX = aiFacing ? -moveSpeed : moveSpeed;
        } 
        else if( i < 80 ) 
        {
            setAct( ACT_BACK_R );
            velX = 2 * (aiFacing ? -moveSpeed : moveSpeed);
        } 
        else 
        {
            handleKey( aiFacing ? 49 : 51 );
        }
    }

    /**
     * Returns 0 to i - 1; i must be positive, since a 0 would throw on the remainder.
     */
    public static int randomInt( int i ) 
    { 
        // The unsigned shift clears the sign bit so the remainder is never negative.
        return (BattleCanvas.random.nextInt() >>> 1) % i; 
    }
    
    /**
     * Returns the world-space active hit box for frame f of charType; frames with no active hit
     * give a zero-sized box at the fighter's position, which runAi tests by width.
     */
    public short[] attackBoxFor( int charType, int f )
    {
        // Local boxes are {x offset from the left edge, y offset from posY, w, h}.
        short[] arr = new short[]{ 0, 0, 0, 0 };
        switch( charType ) 
        {
            case KIND_0: 
                switch( f ) 
                {
                    // Several frames are active only in one state, because animations share frames
                    // between moves.
                    case 30: 
                        if( actState != ACT_ATTACK_MID )
                            arr = new short[]{23, 5, 39, 20};
                        break;
                    case 36: arr = new short[]{30, -20, 18, 76}; break;
                    case 37: arr = new short[]{30, -20, 18, 76}; break;
                    case 38: arr = new short[]{30, -20, 18, 76}; break;
                    case 43: arr = new short[]{40, -22, 57, 22}; break;
                    case 41: arr = new short[]{46, 0, 39, 22}; break;
                    case 42: arr = new short[]{46, 0, 39, 22}; break;
                    case 18: arr = new short[]{53, -5, 36, 25}; break;
                    case 27: arr = new short[]{47, -25, 53, 11}; break;
                    case 24: 
                        if( actState != ACT_BACK_L )
                            arr = new short[]{47, -7, 23, 23};
                        break;
                    case 31: arr = new short[]{33, 7, 25, 66}; break;
                }
                break;
            case KIND_1: 
                switch( f ) 
                {
                    case 31: arr = new short[]{18, -5, 21, 40}; break;
                    case 28: arr = new short[]{18, -13, 54, 16}; break;
                    case 25: arr = new short[]{18, -14, 36, 19}; break;
                    case 33: arr = new short[]{-16, 0, 16, 31}; break;
                    case 32: arr = new short[]{-6, -30, 38, 17}; break;
                    case 12: arr = new short[]{18, -13, 31, 17}; break;
                }
                break;
            case KIND_2: 
                switch( f ) 
                {
                    case 10: 
                        if( actState == ACT_SPECIAL_3 )
                            arr = new short[]{ 20, -24, 0x2e, 8 };
                        break;
                    case 8: arr = new short[]{20, -14, 46, 15}; break;
                    case 21: arr = new short[]{20, -22, 58, 10}; break;
                    case 35: arr = new short[]{0, -26, 46, 36}; break;
                    case 14: arr = new short[]{20, 0, 41, 53}; break;
                }
                break;
            case KIND_3: 
                switch( f ) 
                {
                    case 18: arr = new short[]{29, -7, 51, 35}; break;
                    case 25: arr = new short[]{35, -32, 38, 36}; break;
                    case 28: arr = new short[]{54, -13, 41, 31}; break;
                    case 31: 
                    case 32:
                    case 33:
                    case 34:
                    case 35: 
                        if( actState == ACT_SPECIAL_2 )
                            arr = new short[]{-20, -30, 70, 50};
                        break;
                    case 41: arr = new short[]{20, 0, 33, 34}; break;
                    case 37: arr = new short[]{26, 0, 79, 76}; break;
                    case 39: arr = new short[]{26, 0, 76, 76}; break;
                }
                break;
            case 4:
                switch( f ) 
                {
                    case 16: arr = new short[]{24, -24, 46, 46}; break;
                    case 12: arr = new short[]{24, -20, 79, 14}; break;
                    case 9: arr = new short[]{12, 0, 52, 54}; break;
                    case 14:
                    case 15: 
                        if( actState == ACT_SPECIAL_1 )
                            arr = new short[]{24, -20, 79, 14};
                        break;
                    case 5: arr = new short[]{24, -10, 50, 62}; break;
                    case 17: 
                    case 7: 
                        if( actState == ACT_SPECIAL_2 )
                            arr = new short[]{24, 0, 64, 83};
                        break;
                }
                break;
        }

        // Facing left mirrors inside the body width: type 1's frame 25 box {18, -14, 36, 19} with
        // posX 100 and width 18 starts at 118 facing right and at 64 facing left.
        return new short[]{
            (short)(facingLeft ? posX + width - arr[0] - arr[2] : posX + arr[0]),
            (short)(posY + arr[1]), 
            arr[2], 
            arr[3] 
        };
    }

    /**
     * Uses the same layout and mirroring as attackBoxFor, but reads the loaded per-frame table. type
     * and f must be valid indices into hitBoxData, and byte entries keep every offset and size
     * within -128..127.
     */
    public short[] bodyBoxFor( int type, int f )
    {
        // Reads hitBoxData directly, so a frame with no row there throws here.
        byte[] arr = hitBoxData[type][f];
        return new short[]{
            (short)(facingLeft ? posX + width - arr[0] - arr[2] : posX + arr[0]),
            (short)(posY + arr[1]), 
            (short)arr[2], 
            (short)arr[3] 
        };
    }

    /**
     * Like drawFrameParts but direction comes from dir instead of facingLeft (0 takes the mirrored
     * offsets) and it has no check for negative frames; 36 is the same value as 0x24.
     */
    public void drawParts( int x, int y, int f, int dir )
    {
        for( int i = 0; i < frameTable[charType][f].length; i += 5 )
        {
            // Flipping bit 0 mirrors the part's transform for the mirrored direction.
            byte flip = (byte)(frameTable[charType][f][i + 4] ^ 1);
            int idx = Sprites.toUnsigned(frameTable[charType][f][i]);
            Sprites.addRegionSprite(
                spriteKind, 
                x + frameTable[charType][f][i + (dir == 0 ? 3 : 1)], 
                y + frameTable[charType][f][i + 2], 
                Sprites.toUnsigned(imageData[charType][idx][0]),
                Sprites.toUnsigned(imageData[charType][idx][1]), 
                Sprites.toUnsigned(imageData[charType][idx][2]), 
                Sprites.toUnsigned(imageData[charType][idx][3]), 
                36, 
                dir == 0 ? flip : frameTable[charType][f][i + 4], 
                200
            );
        }
    }

    /**
     * Restarts the cloud from frame 0 even if one is playing, so the later call wins.
     */
    public void startDust( int x, int y, int dir )
    {
        dustActive = true;
        dustX = x;
        dustY = y;
        dustFrame = 0;
        dustSide = dir;
    }
    
    /**
     * Draws the ground flash line and the current dust cloud frame.
     * @param z
     */
    public void drawDustPuff( int z )
    {
        if( !dustActive ) return;

        // The flash line is drawn 26 pixels above the ground line, 400 wide from x 0 and 3 high.
        int y = canvas.screen.viewHeight - 45 - 26;
        Sprites.addFilledShape( 
            (byte) 1, 
            0, 
            y, 
            400,
            3, 
            true, 
            36, 
            0xffffff, 
            z
        ); 
        
        // dustSide 0 mirrors the sprite and subtracts offset column 1; otherwise column 0 is used.
        Sprites.addByteRegionSprite(
            93, 
            dustX - dustOffsets[dustFrame][dustSide == 0 ? 1 : 0],
            dustY + dustOffsets[dustFrame][3],
            dustRects[dustFrame], 
            0x24, 
            (byte) (dustSide == 0 ? 1 : 0), 
            z
        ); 

        // The cloud lasts three draw calls and then switches itself off until startDust runs
        // again.
        if( ++dustFrame >= 3 ) 
        {
            dustFrame = 0;
            dustActive = false;
        }
    }
}
