/*
 * Runs a two-fighter match. update moves a shared static state machine through intro, ready
 * banner, fight, knockout and round end. setState only queues nextState, and the switch takes
 * effect at the start of the next update. paint queues sprites for the fighters, the effect lists
 * and the HUD, and it also counts the frames of the ready banner and the round-end screen, so
 * those timings follow paint calls. Projectiles and sparks are int[] records in Vectors that are
 * moved, hit-tested, drawn and aged each frame. Unlock flags persist in record store "SG2", and
 * alternate fighter colours come from rewriting a PNG palette and its CRC.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared with other classes through static calls such as addEffect and
 * addPendingEffect. Only one match can run at a time.
 */
public final class BattleCanvas {
    /**
     * Taken from MainCanvas.instance in the constructor. It supplies pendingPick, volume and
     * orderIndex, and it receives queuePick.
     */
    MainCanvas canvas;
    static Random random;
    static Camera screen;
    /**
     * Always two entries. Index 0 is driven by handleInput and handleKey; index 1 by runAi unless
     * battleMode is 2.
     */
    static Fighter[] players;
    /**
     * Five rows of six ints, one row per charType. Column 0 is set to 1 when that character is
     * unlocked. saveGame and loadGame write and read it row-major, so its shape fixes the record
     * layout.
     */
    static int[][] saveData;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_READY = 1;
    public static final byte STATE_FIGHT = 2;
    public static final byte STATE_ROUND_END = 3;
    public static final byte STATE_RESULT = 6;
    public static final byte STATE_OVER = 7;
    /**
     * The state that update and paint act on. It changes only at the top of update, by copying
     * nextState.
     */
    static byte currentState;
    /**
     * Written by setState. A change takes effect on the next update, not immediately.
     */
    static byte nextState;
    static byte previousState;
    /**
     * Fight clock in tenths of displayed units: resetRound sets 990, which the HUD shows as 99. It
     * counts down once per fight update unless battleMode is 2.
     */
    static int countdown;
    static int roundIndex;
    /**
     * Frame count within the current state, reset by setState. It is advanced in paint by
     * drawReadyBanner and drawRoundEnd.
     */
    static byte frameCounter;
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_FAST = 1;
    int stepIndex;
    /**
     * Reset to 0 by enterStage(2) and increased by drawRoundEnd. The ready banner uses it to pick
     * the round-number cell.
     */
    static int roundsPlayed;
    /**
     * Each entry is a region passed to addShortRegionSprite. drawHud draws entry 0 as the bar
     * frame on both sides and entry 1 once per round won.
     */
    short[][] topBarSprites;
    /**
     * Entry 0 is drawn as the lower bar on each side and entry 1 once per stored charge.
     */
    short[][] bottomBarSprites;
    /**
     * Effect records owned by players[0]. checkEffectHits tests them against players[1], and
     * drawEffects draws type 10 with players[0]'s parts.
     */
    static Vector leftEffects;
    /**
     * Effect records owned by players[1], tested against players[0].
     */
    static Vector rightEffects;
    /**
     * Source regions in image 73 for the four frames of effect type 9. The third byte of each
     * entry is also used as the x offset of the mirrored half.
     */
    static byte[][] effectRegions;
    public static final byte ACTION_IDLE = 0;
    public static final byte ACTION_MOVE = 1;
    public static final byte ACTION_ATTACK = 2;
    public static final byte ACTION_HIT = 3;
    public static final byte ACTION_JUMP = 4;
    public static final byte ACTION_DEFEND = 5;
    public static final byte ACTION_DIE = 6;
    /**
     * Short animations stored as {x, y, frame, type, flip}. drawPendingEffects advances and
     * removes them.
     */
    public static Vector pendingEffects;
    RecordStore recordStore;
    private static int[][][] paletteMap;
    static int[] crcTable;

    /**
     * Screen-space sizes used across the class (width 240, height 320) match the Camera built
     * here.
     */
    public BattleCanvas() {
        this.topBarSprites = new short[][]{new short[]{0, 0, 120, 35}, new short[]{0, 35, 7, 7}, new short[]{8, 35, 96, 7}};
        this.bottomBarSprites = new short[][]{new short[]{0, 0, 68, 18}, new short[]{0, 18, 6, 4}, new short[]{7, 18, 44, 4}};
        this.canvas = MainCanvas.instance;
        screen = new Camera(240, 320, this);
    }

    public void onIdle(int i) {
    }

    /**
     * Called once per fight update, after all hits are resolved. A knockout ends the fight at
     * once. A time-out waits until both fighters are on the ground.
     */
    public void checkWinner() {
        // A knockout moves to STATE_OVER and sets the camera fade and the MIDlet delay. The round
        // winner is credited here, before the landing check in update.
        if (players[0].health <= 0 || players[1].health <= 0) {
            setState(STATE_OVER);
            screen.fadeTimer = 10;
            GameMIDlet.delay = 200;
            // Equal health, including a double knockout, credits players[1].
            if (players[0].health > players[1].health) {
                players[0].wins++;
                return;
            } else {
                players[1].wins++;
                return;
            }
        }
        // On time-out nothing is decided until both fighters' posY equal 275 (320 - 45). Until
        // then this branch runs again every frame with countdown at 0.
        if (countdown <= 0) {
            if (players[0].posY == 320 - 45) {
                if (players[1].posY == 320 - 45) {
                    players[0].velX = 0;
                    players[0].velY = 0;
                    players[1].velX = 0;
                    players[1].velY = 0;
                    // Act 18 goes to the fighter with more health and act 20 to the other. A tie
                    // goes to players[1], the same rule as the win credit below.
                    if (players[0].health > players[1].health) {
                        players[0].setAct((byte) 18);
                        players[1].setAct((byte) 20);
                    } else {
                        players[1].setAct((byte) 18);
                        players[0].setAct((byte) 20);
                    }
                    if (players[0].health > players[1].health) {
                        players[0].wins++;
                    } else {
                        players[1].wins++;
                    }
                    // The clock is already 0, so this branch runs only once: the state change
                    // stops the fight updates that call checkWinner.
                    setState(STATE_ROUND_END);
                }
            }
        }
    }

    /**
     * Stages are meant to run in order 0, 1, 2. Stage 2 calls resetRound, which needs the fighters
     * created in stage 1.
     */
    public void enterStage(int stage) {
        switch (stage) {
            case 0:
                Sprites.clearAllImages();
                pendingEffects.removeAllElements();
                leftEffects.removeAllElements();
                rightEffects.removeAllElements();
                // Stage 0 first drops every loaded image and every effect list, so the garbage
                // collector can free them before new fighter images load.
                System.gc();
                return;
            case 1:
                for (int i = 0; i < 2; i++) {
                    // Each fighter is built from the character that MainCanvas queued in
                    // pendingPick, with its index as the side.
                    players[i] = new Fighter(this, this.canvas.pendingPick[i], i);
                }
                assignSides();
                return;
            case 2:
                roundsPlayed = 0;
                resetRound();
                return;
            default:
                return;
        }
    }

    /**
     * Picks sprite variants so that players[0] follows canvas.volume. In a mirror match players[1]
     * takes the other variant: volume 0 gives players[1] variant 1, and volume 1 gives it 0. Only
     * variants 0 and 1 set an image.
     */
    public void assignSides() {
        setPlayerPose(players[0], this.canvas.volume);
        if (players[1].charType == players[0].charType) {
            setPlayerPose(players[1], 1 - this.canvas.volume);
        } else {
            setPlayerPose(players[1], 0);
        }
    }

    /**
     * Variant 0 uses the base image for the charType. Variant 1 sets spriteKind to a separate id
     * and fills it with a recoloured copy of the base PNG.
     */
    private void setPlayerPose(Fighter fighter, int variant) {
        // Image ids indexed by charType, so charType must be 0..4.
        byte[] baseImages = {42, 46, 50, 54, 58};
        byte[] variantImages = {45, 49, 53, 57, 61};
        switch (variant) {
            case 0:
                fighter.spriteKind = baseImages[fighter.charType];
                Sprites.getImage(fighter.spriteKind);
                return;
            case 1:
                fighter.spriteKind = variantImages[fighter.charType];
                // loadRecoloredImage returns null on any failure, and that null is what gets
                // stored under the variant id.
                Sprites.setImage(loadRecoloredImage(baseImages[fighter.charType], fighter.charType), fighter.spriteKind);
                return;
            default:
                return;
        }
    }

    /**
     * Keys count only in the fight state while the clock is running. Every key reaches players[0]
     * first, and codes -22 and -21 then also switch MainCanvas to states 9 and 16.
     */
    public void handleKey(int keyCode) {
        switch (currentState) {
            case 2:
                if (countdown <= 0) {
                    return;
                }
                players[0].handleKey(keyCode);
                switch (keyCode) {
                    case -22:
                        MainCanvas.setState((byte) 9);
                        return;
                    case -21:
                        MainCanvas.setState((byte) 16);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Releasing any key returns players[0] to idle, whatever the current state.
     */
    public void onKeyReleased(int keyCode) {
        players[0].resetIdle();
    }

    /**
     * defender is the one being hit and attacker the other; update calls this both ways round.
     */
    public void resolveAttack(Fighter defender, Fighter attacker) {
        // A hit needs all of these: a non-zero attack-box width, a defender without
        // invulnerability, overlapping boxes, and no pending flag on the attacker. The pending
        // flag is set below, so a ground attack cannot hit again until something else clears it.
        if (attacker.attackBox[2] != 0 && defender.invulnTimer == 0 && Sprites.intersects(defender.bodyBox[0], defender.bodyBox[1], defender.bodyBox[2], defender.bodyBox[3], attacker.attackBox[0], attacker.attackBox[1], attacker.attackBox[2], attacker.attackBox[3]) && !attacker.actPending) {
            // Only the three ground attacks are limited to one hit per swing via actPending. Other
            // attacks hit on every frame the boxes overlap.
            if (attacker.actState == 7 || attacker.actState == 16 || attacker.actState == 17) {
                attacker.actPending = true;
            }
            // Reaction 0 is the default. The switch picks others: action 8 gives 1 for charType 2
            // and 3 otherwise, action 9 gives 2, action 10 gives 1 for charTypes 1 and 2, and
            // action 17 gives 1.
            int reaction = 0;
            switch (attacker.actState) {
                case 8:
                    reaction = attacker.charType == 2 ? 1 : 3;
                    break;
                case 9:
                    reaction = 2;
                    break;
                case 10:
                    if (attacker.charType == 1 || attacker.charType == 2) {
                        reaction = 1;
                        break;
                    }
                    break;
                case 17:
                    reaction = 1;
                    break;
            }
            // Damage is the attacker's effectSize. Being hit builds 7 charge for the defender and
            // landing it builds 5 for the attacker.
            defender.takeHit(attacker.effectSize, reaction);
            defender.addCharge(7);
            attacker.addCharge(5);
        }
    }

    /**
     * Projectiles do three times the owner's effectSize with reaction 1, and give the same 5 and 7
     * charge as melee hits. Each side is skipped while its target is invulnerable.
     */
    public void checkEffectHits() {
        if (players[1].invulnTimer == 0) {
            // Setting effect[9] to 1 makes each record hit at most once. The record itself stays
            // until ageEffects removes it.
            for (int i = leftEffects.size() - 1; i >= 0; i--) {
                int[] effect = (int[]) leftEffects.elementAt(i);
                if (effect[9] != 1 && Sprites.intersects(effect[0], effect[1], effect[4], effect[5], players[1].bodyBox[0], players[1].bodyBox[1], players[1].bodyBox[2], players[1].bodyBox[3])) {
                    players[1].takeHit(players[0].effectSize * 3, 1);
                    effect[9] = 1;
                    players[0].addCharge(5);
                    players[1].addCharge(7);
                }
            }
        }
        if (players[0].invulnTimer == 0) {
            for (int i = rightEffects.size() - 1; i >= 0; i--) {
                int[] effect = (int[]) rightEffects.elementAt(i);
                if (effect[9] != 1 && Sprites.intersects(effect[0], effect[1], effect[4], effect[5], players[0].bodyBox[0], players[0].bodyBox[1], players[0].bodyBox[2], players[0].bodyBox[3])) {
                    players[0].takeHit(players[1].effectSize * 3, 1);
                    effect[9] = 1;
                    players[0].addCharge(7);
                    players[1].addCharge(5);
                }
            }
        }
    }

    /**
     * Called once per update in state 0, so each step number is one frame. Frame 0 starts both
     * fighters walking inward at twice moveSpeed. Frame 3 stops them in act 16, frame 7 sets act
     * 17, and frame 14 requests the ready state without advancing stepIndex.
     */
    public void runIntroStep() {
        switch (this.stepIndex) {
            case 0:
                players[0].setAct((byte) 13);
                players[0].velX = players[0].moveSpeed * 2;
                players[1].setAct((byte) 13);
                players[1].velX = (-players[1].moveSpeed) * 2;
                break;
            case 3:
                players[0].velX = 0;
                players[0].setAct((byte) 16);
                players[1].velX = 0;
                players[1].setAct((byte) 16);
                break;
            case 7:
                players[0].setAct((byte) 17);
                players[1].setAct((byte) 17);
                break;
            case 14:
                setState((byte) 1);
                return;
        }
        this.stepIndex++;
    }

    /**
     * Resetting frameCounter here means the banner and round-end timers start from zero in the new
     * state.
     */
    public void setState(byte newState) {
        nextState = newState;
        frameCounter = 0;
    }

    /**
     * Applying nextState first means a state requested during the last update or paint takes over
     * on this frame.
     */
    public void update() {
        if (currentState != nextState) {
            previousState = currentState;
            currentState = nextState;
        }
        switch (currentState) {
            case 0:
                runIntroStep();
                players[0].update();
                players[1].update();
                break;
            case 1:
                players[0].update();
                players[1].update();
                break;
            case 2:
                // In battleMode 2 the clock never runs. players[1] is refilled whenever health
                // drops below three quarters of maxHealth: with maxHealth 100 the limit is 75, so
                // 74 jumps back to 100.
                if (MainCanvas.battleMode == 2) {
                    if (players[1].health < (players[1].maxHealth * 3) / 4) {
                        players[1].health = players[1].maxHealth;
                    }
                } else if (countdown > 0) {
                    countdown--;
                }
                // During a screen shake the clock still counts down, but fighters, effects and
                // hits freeze. The early return also skips the horizonOffset update at the end.
                if (screen.shakeTimer > 0) {
                    return;
                }
                // Facing is decided on posX centres. facingLeft is only refreshed in actions 0 and
                // 1, so an attack in progress keeps its direction.
                boolean firstOnLeft = players[0].posX + (players[0].width / 2) < players[1].posX + (players[1].width / 2);
                players[0].aiFacing = firstOnLeft;
                players[1].aiFacing = !firstOnLeft;
                if (players[0].actState == 0 || players[0].actState == 1) {
                    players[0].facingLeft = !firstOnLeft;
                }
                if (players[1].actState == 0 || players[1].actState == 1) {
                    players[1].facingLeft = firstOnLeft;
                }
                // Order matters. Both fighters move first, then effects move, then melee is
                // resolved both ways, then projectiles, and only then is a winner checked, so one
                // frame's hits all count before the round can end.
                players[0].handleInput();
                players[0].update();
                // In battleMode 2 players[1] gets no AI and only runs its own update.
                if (MainCanvas.battleMode != 2) {
                    players[1].runAi(players[0]);
                }
                players[1].update();
                moveEffects(leftEffects);
                moveEffects(rightEffects);
                resolveAttack(players[0], players[1]);
                resolveAttack(players[1], players[0]);
                checkEffectHits();
                checkWinner();
                // The camera tracks the midpoint of the two posX centres, e.g. 100 and 180 give
                // 140.
                screen.follow((((players[0].posX + (players[0].width / 2)) + players[1].posX) + (players[1].width / 2)) / 2, 0);
                break;
            case 3:
                players[0].update();
                players[1].update();
                break;
            case 7:
                players[0].update();
                players[1].update();
                // Ground level is posY 275, the same check checkWinner uses for a time-out.
                if (players[0].posY == 320 - 45) {
                    // After a knockout this waits until both are at posY 275 and one is in action
                    // 6 before showing the round end.
                    if (players[1].posY == 320 - 45 && (players[0].actState == 6 || players[1].actState == 6)) {
                        if (players[0].health > players[1].health) {
                            players[0].setAct((byte) 18);
                            players[0].velX = 0;
                            players[0].velY = 0;
                        } else {
                            players[1].setAct((byte) 18);
                            players[1].velX = 0;
                            players[1].velY = 0;
                        }
                        setState(STATE_ROUND_END);
                        break;
                    }
                }
                break;
        }
        // The camera gets the smaller posY, which belongs to whichever fighter is higher on
        // screen. This runs in every state except a paused fight frame.
        screen.horizonOffset = Math.min(players[0].posY, players[1].posY);
    }

    /**
     * The arguments are the camera origin and a depth. Positions are offsets from the view, e.g.
     * the digit sits 24 px right of the view centre.
     */
    public void drawReadyBanner(int i, int i2, int i3) {
        // Frames 0-9 show the round banner, with the digit cell at roundsPlayed * 22 px in image 64,
        // so round one uses cell 0. Frames 10-19 show the second banner, and at 20 the fight
        // starts. This runs from paint, so timing follows paint calls.
        if (frameCounter < 10) {
            Sprites.addImageSprite(63, (i + (Camera.viewWidth / 2)) - 56, i2 + 62, 20, (byte) 0, i3);
            Sprites.addRegionSprite(64, i + (Camera.viewWidth / 2) + 24, i2 + 62 + 7, roundsPlayed * 22, 0, 22, 35, 20, (byte) 0, i3);
        } else if (frameCounter < 20) {
            Sprites.addImageSprite(79, i + 120 + (-38), i2 + 62, 20, (byte) 0, i3);
        }
        // Incremented after drawing, so the state request fires on the 20th call, and update
        // applies it on the next frame.
        frameCounter = (byte) (frameCounter + 1);
        if (frameCounter == 20) {
            setState((byte) 2);
        }
    }

    /**
     * The result cell is 0 when players[0] has more health and 1 otherwise. The winner check uses
     * the same comparison, so a tie shows cell 1.
     */
    public void drawRoundEnd(int x, int y, int depth) {
        Sprites.addRegionSprite(9, x + 120, y + 160, 43 * (players[0].health > players[1].health ? 0 : 1), 0, 43, 43, 3, (byte) 0, depth);
        frameCounter++;
        // After 20 frames, roundsPlayed advances and the match is decided; first to two wins takes it.
        if (frameCounter > 20) {
            // Match rules: reaching two wins ends the match. Mode 0 runs through opponents until
            // orderIndex reaches 5, mode 1 goes straight to state 25, and a loss goes to state 26.
            // Otherwise a new round starts from the intro.
            roundsPlayed++;
            if (players[0].wins >= 2) {
                switch (MainCanvas.battleMode) {
                    case 0:
                        // In mode 0, once orderIndex reaches 5, the next character is unlocked and
                        // saved; charType 4 has no successor.
                        if (this.canvas.orderIndex >= 5) {
                            MainCanvas.setState((byte) 25);
                            if (players[0].charType < 4) {
                                saveData[players[0].charType + 1][0] = 1;
                                saveGame();
                                return;
                            }
                            return;
                        }
                        // Below orderIndex 5 the same selected character is queued again and
                        // MainCanvas moves to state 13 for the next fight.
                        this.canvas.queuePick(MainCanvas.selectedCharacter);
                        MainCanvas.setState((byte) 13);
                        return;
                    case 1:
                        MainCanvas.setState((byte) 25);
                        return;
                    default:
                        return;
                }
            } else if (players[1].wins >= 2) {
                // players[1] reaching two wins ends the match with MainCanvas state 26.
                MainCanvas.setState((byte) 26);
            } else {
                resetRound();
            }
        }
    }

    /**
     * Clears every effect list and puts both fighters back at their start positions. It then jumps
     * the camera to them, returns to the intro state with stepIndex 0 and restarts the clock at
     * 990.
     */
    public void resetRound() {
        pendingEffects.removeAllElements();
        leftEffects.removeAllElements();
        rightEffects.removeAllElements();
        for (int i = 0; i < 2; i++) {
            players[i].resetPosition();
        }
        // snapCameraX centres on the fighters straight away, unlike the follow call used during
        // the fight.
        screen.snapCameraX((((players[0].posX + (players[0].width / 2)) + players[1].posX) + (players[1].width / 2)) / 2, 0);
        setState((byte) 0);
        this.stepIndex = 0;
        countdown = 990;
    }

    /**
     * Queues everything for one frame. The ready banner and round-end screen are also timed here,
     * so they advance only while paint is being called.
     */
    public void paint(Graphics graphics) {
        // The camera updates first, so everything queued below uses this frame's cameraX and
        // cameraY.
        screen.update();
        players[0].draw();
        players[1].draw();
        drawEffects(leftEffects);
        drawEffects(rightEffects);
        drawPendingEffects();
        drawHud(Camera.cameraX, Camera.cameraY);
        switch (currentState) {
            case 1:
                drawReadyBanner(Camera.cameraX, Camera.cameraY, 2000);
                return;
            case 2:
            case 4:
            case 5:
            default:
                return;
            case 3:
                drawRoundEnd(Camera.cameraX, Camera.cameraY, 2000);
                return;
        }
    }

    /**
     * Builds the HUD in screen space at the camera origin (i, i2), at depth 2000. Left-side pieces
     * use flip 0 and right-side pieces are mirrored with flip 1 from the right edge at i + 240.
     */
    public void drawHud(int i, int i2) {
        Sprites.addFilledShape((byte) 1, i, i2, 240, 35, true, 20, 0, 2000);
        Sprites.addFilledShape((byte) 1, i, (i2 + 320) - 20, 240, 20, true, 20, 0, 2000);
        Sprites.addShortRegionSprite(19, i, i2, this.topBarSprites[0], 20, (byte) 0, 2000);
        Sprites.addShortRegionSprite(19, (i + 240) - 120, i2, this.topBarSprites[0], 20, (byte) 1, 2000);
        // Health bar width scales to 96 px. For example, health 30 of maxHealth 120 gives 96 * 30
        // / 120 = 24 px. Integer division rounds down, so very low health can show 0 px.
        Sprites.addRegionSprite(19, i + 7, i2 + 7, 8, 35, (96 * players[0].health) / players[0].maxHealth, 7, 20, (byte) 0, 2000);
        Sprites.addRegionSprite(19, (i + 240) - 7, i2 + 7, 8, 35, (96 * players[1].health) / players[1].maxHealth, 7, 20 + 4, (byte) 1, 2000);
        Sprites.addRegionSprite(17, i + 0, i2 + 13, 0, players[0].charType * 13, 23, 13, 20, (byte) 0, 2000);
        Sprites.addRegionSprite(17, (i + 240) - 0, i2 + 13, 0, players[1].charType * 13, 23, 13, 24, (byte) 1, 2000);
        Sprites.addShortRegionSprite(20, i, i2 + 320, this.bottomBarSprites[0], 36, (byte) 0, 2000);
        Sprites.addShortRegionSprite(20, i + 240, i2 + 320, this.bottomBarSprites[0], 40, (byte) 1, 2000);
        // The charge bar scales chargeProgress to 44 px in the same way, e.g. 5 of 20 gives 11 px.
        Sprites.addRegionSprite(20, i + 12, (i2 + 320) - 10, 7, 18, (44 * players[0].chargeProgress) / players[0].chargeMax, 4, 36, (byte) 0, 2000);
        Sprites.addRegionSprite(20, (i + 240) - 12, (i2 + 320) - 10, 7, 18, (44 * players[1].chargeProgress) / players[1].chargeMax, 4, 40, (byte) 1, 2000);
        // Win markers step 6 px inward and 5 px down for each round won, mirrored for players[1].
        for (int i3 = 0; i3 < players[0].wins; i3++) {
            Sprites.addShortRegionSprite(19, (i + 96) - (6 * i3), i2 + 16 + (5 * i3), this.topBarSprites[1], 20, (byte) 0, 2000);
        }
        for (int i4 = 0; i4 < players[1].wins; i4++) {
            Sprites.addShortRegionSprite(19, ((i + 240) - 96) + (6 * i4), i2 + 16 + (5 * i4), this.topBarSprites[1], 20 + 4, (byte) 0, 2000);
        }
        // One pip is drawn per stored charge, 9 px apart, growing inward from each edge.
        for (int i5 = 0; i5 < players[0].charges; i5++) {
            Sprites.addShortRegionSprite(20, i + 11 + (9 * i5), (i2 + 320) - 4, this.bottomBarSprites[1], 36, (byte) 0, 2000);
        }
        for (int i6 = 0; i6 < players[1].charges; i6++) {
            Sprites.addShortRegionSprite(20, ((i + 240) - 11) - (9 * i6), (i2 + 320) - 4, this.bottomBarSprites[1], 40, (byte) 0, 2000);
        }
        // Shows countdown / 10, centred by shifting 4 px left per digit. For example, 990 shows 99
        // at x = i + 120 - 8, and countdown 5 shows 0.
        drawNumber((byte) 89, countdown / 10, (i + (240 / 2)) - (4 * countDigits(countdown / 10)), i2 + 20, 1, 2000, 36);
        // A streak of two or more is shown on the opposite side from its owner. The suffix image
        // sits 16 px per digit after the number.
        if (players[1].hitStreak > 1) {
            drawNumber((byte) 31, players[1].hitStreak, i, i2 + 90, -1, 2000, 36);
            Sprites.addImageSprite(13, i + (16 * countDigits(players[1].hitStreak)), i2 + 90, 36, (byte) 0, 2000);
        }
        if (players[0].hitStreak > 1) {
            drawNumber((byte) 31, players[0].hitStreak, (i + 240) - 41, i2 + 90, -1, 2000, 40);
            Sprites.addImageSprite(13, i + 240, i2 + 90, 40, (byte) 0, 2000);
        }
    }

    /**
     * The loop runs at least once, so 0 counts as one digit. 99 gives 2 and 100 gives 3.
     */
    public int countDigits(int number) {
        int digits = 0;
        do {
            number /= 10;
            digits++;
        } while (number > 0);
        return digits;
    }

    /**
     * Record layout: 0 x, 1 y, 2 direction (0 moves left, 1 right), 3 speed, 4 width, 5 height, 6
     * carried, 7 type, 8 age, 9 hit flag, 10 vertical step. The age and hit flag always start at
     * 0.
     */
    public static void addEffect(int x, int y, int direction, int speed, int width, int height, int carried, int type, Vector effects, int stepY) {
        int[] effect = new int[11];
        effect[0] = x;
        effect[1] = y;
        effect[2] = direction;
        effect[3] = speed;
        effect[4] = width;
        effect[5] = height;
        effect[6] = carried;
        effect[7] = type;
        effect[8] = 0;
        effect[9] = 0;
        effect[10] = stepY;
        effects.addElement(effect);
    }

    /**
     * Updates each record from its type and age: type 1 grows and steps by age, types 5 and 6 grow
     * in height, type 9 steps and resizes, and every other type moves by speed and vertical step.
     * It iterates backwards, like the other list walkers.
     */
    public static final void moveEffects(Vector vector) {
        for (int size = vector.size() - 1; size >= 0; size--) {
            int[] iArr = (int[]) vector.elementAt(size);
            switch (iArr[7]) {
                case 1:
                    byte[] bArr = {0, 0, 9, 7, 5};
                    byte[] bArr2 = {44, 44, 27, 13, 3};
                    short[] sArr = {20, 150, 150, 150, 150};
                    // Type 1 steps x by {0, 0, 9, 7, 5} at ages 0 to 4 whatever its direction.
                    // ageEffects removes it at age 5, so the index stays within the five entries.
                    iArr[0] = iArr[0] + bArr[iArr[8]];
                    iArr[4] = bArr2[iArr[8]];
                    iArr[5] = sArr[iArr[8]];
                    // At age 1, type 1 spawns a pending animation of type 3. It sits 44 px to the
                    // left for direction 0 or 4 px to the right otherwise, with the flip set
                    // opposite to the direction.
                    if (iArr[8] == 1) {
                        addPendingEffect(iArr[0] + (iArr[2] == 0 ? -44 : 4), iArr[1], 3, 1 - iArr[2]);
                        break;
                    } else {
                        break;
                    }
                case 2:
                case 3:
                case 4:
                case 7:
                case 8:
                default:
                    // For example, speed 6 with direction 0 moves x from 100 to 94 on each update.
                    // A direction other than 0 or 1 leaves x unchanged.
                    switch (iArr[2]) {
                        case 0:
                            iArr[0] = iArr[0] - iArr[3];
                            break;
                        case 1:
                            iArr[0] = iArr[0] + iArr[3];
                            break;
                    }
                    iArr[1] = iArr[1] + iArr[10];
                    break;
                case 5:
                    iArr[5] = new short[]{38, 76, 114, 76, 38}[iArr[8]];
                    break;
                case 6:
                    iArr[5] = new short[]{31, 63, 104, 120, 120}[iArr[8]];
                    break;
                // The age check keeps type 9 within its four-entry tables. ageEffects also removes
                // type 9 at age 4.
                case 9:
                    byte[] bArr3 = {0, 3, -1, -1};
                    byte[] bArr4 = {20, 69, 73, 76};
                    if (iArr[8] < 4) {
                        iArr[0] = iArr[0] + bArr3[iArr[8]];
                        iArr[4] = 44;
                        iArr[5] = bArr4[iArr[8]];
                        break;
                    } else {
                        break;
                    }
            }
        }
    }

    /**
     * Each type draws from its own image at depth 400. Frame choices use the age, e.g. type 2
     * cycles three 37 px cells with age % 3. Aging runs after all records are drawn, so a record's
     * first drawn frame is age 0.
     */
    public static final void drawEffects(Vector vector) {
        int i = 400;
        int size = vector.size();
        for (int i2 = 0; i2 < size; i2++) {
            int[] iArr = (int[]) vector.elementAt(i2);
            switch (iArr[7]) {
                case 0:
                    // The flip tests differ by type: types 0, 3 and 4 flip when the direction is
                    // 0, while types 2 and 11 flip when it is 1.
                    Sprites.addImageSprite(71, iArr[0], iArr[1], 36, iArr[2] == 1 ? (byte) 0 : (byte) 1, i);
                    break;
                case 2:
                    Sprites.addRegionSprite(72, iArr[0], iArr[1], 37 * (iArr[8] % 3), 0, 37, 35, 36, iArr[2] == 0 ? (byte) 0 : (byte) 1, i);
                    break;
                case 3:
                    Sprites.addRegionSprite(74, iArr[0], iArr[1], 57 * (iArr[8] % 2), 0, 57, 60, 36, iArr[2] == 1 ? (byte) 0 : (byte) 1, i);
                    break;
                case 4:
                    Sprites.addImageSprite(90, iArr[0], iArr[1], 36, iArr[2] == 1 ? (byte) 0 : (byte) 1, i);
                    break;
                case 9:
                    byte[] bArr2 = {0, 1, 2, 3};
                    // Type 9 is drawn as a pair: the region as is, then a mirrored copy placed one
                    // region-width to the right.
                    Sprites.addByteRegionSprite(73, iArr[0], iArr[1], effectRegions[bArr2[iArr[8]]], 36, (byte) 0, i);
                    Sprites.addByteRegionSprite(73, iArr[0] + effectRegions[bArr2[iArr[8]]][2], iArr[1], effectRegions[bArr2[iArr[8]]], 36, (byte) 1, i);
                    break;
                case 10:
                    // Type 10 records are drawn with the owning fighter's own parts: players[0]
                    // for leftEffects and players[1] otherwise.
                    players[vector.equals(leftEffects) ? 0 : 1].drawParts(iArr[0], iArr[1], 7, iArr[2]);
                    break;
                case 11:
                    Sprites.addImageSprite(74, iArr[0], iArr[1], 36, iArr[2] == 0 ? (byte) 1 : (byte) 0, i);
                    break;
                default:
                    break;
            }
        }
        // drawEffects is the only caller shown, so effects age once per paint, and moveEffects
        // then indexes by the new age on the next update.
        ageEffects(vector);
    }

    /**
     * Increments every record's age and removes those past their lifetime: 5 for types 1 and 10, 3
     * for type 2, 4 for type 9, and 7 for all others. It does nothing during a screen shake, so
     * effects hold their frame while the screen shakes.
     */
    public static final void ageEffects(Vector vector) {
        if (screen.shakeTimer > 0) {
            return;
        }
        // Walking from the end lets removeElement and addElement run inside the loop without
        // skipping or revisiting records. Appended records lie past the current index and are
        // first aged on the next call.
        for (int size = vector.size() - 1; size >= 0; size--) {
            int[] iArr = (int[]) vector.elementAt(size);
            iArr[8] = iArr[8] + 1;
            switch (iArr[7]) {
                case 1:
                    if (iArr[8] >= 5) {
                        vector.removeElement(iArr);
                        break;
                    } else {
                        break;
                    }
                case 2:
                    if (iArr[8] >= 3) {
                        vector.removeElement(iArr);
                        break;
                    } else if (iArr[8] == 2 && iArr[3] < 2) {
                        addEffect(iArr[0] + (iArr[2] == 0 ? -10 : 10), iArr[1], iArr[2], iArr[3] + 1, 35, 35, iArr[6], iArr[7], vector, 0);
                        break;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                default:
                    if (iArr[8] >= 7) {
                        vector.removeElement(iArr);
                        break;
                    } else {
                        break;
                    }
                case 9:
                    if (iArr[8] >= 4) {
                        vector.removeElement(iArr);
                        break;
                    } else {
                        break;
                    }
                case 10:
                    if (iArr[8] >= 5) {
                        vector.removeElement(iArr);
                        break;
                    } else {
                        break;
                    }
            }
        }
    }

    /**
     * Each call draws one frame per record and then advances it, removing the record once all its
     * frames are shown. Type 0 therefore lasts three paints and type 2 four. Walking backwards
     * keeps removeElementAt from skipping entries.
     */
    public void drawPendingEffects() {
        for (int i = pendingEffects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) pendingEffects.elementAt(i);
            byte[][] regions = null;
            byte[] frameRegions = null;
            byte[] offsetsY = null;
            byte[] offsetsX = null;
            byte[] flippedOffsetsX = null;
            int imageId = -1;
            // The draw depth is y + 500, so records lower on screen draw over higher ones and all
            // sit between effects at 400 and the HUD at 2000.
            int baseDepth = 500;
            switch (effect[3]) {
                case 0:
                    regions = new byte[][]{new byte[]{0, 0, 23, 22}, new byte[]{23, 0, 29, 29}, new byte[]{9, 29, 31, 32}};
                    frameRegions = new byte[]{0, 1, 2};
                    offsetsY = new byte[]{0, 4, 4};
                    offsetsX = new byte[]{0, -3, -4};
                    flippedOffsetsX = new byte[]{0, -3, -4};
                    imageId = 12;
                    break;
                case 1:
                    regions = new byte[][]{new byte[]{0, 0, 44, 13}, new byte[]{0, 13, 52, 16}, new byte[]{0, 29, 52, 16}};
                    frameRegions = new byte[]{0, 1, 2};
                    offsetsY = new byte[]{0, -1, -5};
                    offsetsX = new byte[]{0, -4, -3};
                    flippedOffsetsX = new byte[]{0, -4, -3};
                    imageId = 8;
                    break;
                case 2:
                    regions = new byte[][]{new byte[]{9, 0, 12, 12}, new byte[]{21, 0, 32, 28}, new byte[]{53, 0, 36, 31}, new byte[]{0, 12, 21, 29}};
                    frameRegions = new byte[]{0, 1, 2, 3};
                    offsetsY = new byte[]{0, -1, -1, -8};
                    offsetsX = new byte[]{0, -6, -6, 9};
                    flippedOffsetsX = new byte[]{0, -15, -17, -17};
                    imageId = 5;
                    break;
                case 5:
                    regions = new byte[][]{new byte[]{0, 0, 36, 17}, new byte[]{0, 17, 36, 26}, new byte[]{0, 43, 36, 39}};
                    frameRegions = new byte[]{0, 2, 1};
                    offsetsY = new byte[]{0, -3, -18};
                    offsetsX = new byte[]{0, 0, 0};
                    flippedOffsetsX = new byte[]{0, 0, 0};
                    imageId = 92;
                    break;
                case 6:
                    regions = new byte[][]{new byte[]{0, 0, 36, 17}, new byte[]{0, 17, 36, 26}, new byte[]{0, 43, 36, 39}};
                    frameRegions = new byte[]{1, 2, 0};
                    offsetsY = new byte[]{-18, -3, 0};
                    offsetsX = new byte[]{0, 0, 0};
                    flippedOffsetsX = new byte[]{0, 0, 0};
                    imageId = 92;
                    break;
                default:
                    // No frames for this type: the record is dropped undrawn.
                    pendingEffects.removeElementAt(i);
                    continue;
            }
            // frameRegions maps the frame to a region, offsetsX or flippedOffsetsX give the x
            // offset when unflipped or flipped, and offsetsY the y offset. The depth value follows y.
            Sprites.addByteRegionSprite(imageId, effect[0] + (effect[4] == 0 ? offsetsX[effect[2]] : flippedOffsetsX[effect[2]]), effect[1] + offsetsY[effect[2]], regions[frameRegions[effect[2]]], 36, effect[4] == 0 ? (byte) 0 : (byte) 1, effect[1] + baseDepth);
            effect[2] = effect[2] + 1;
            if (effect[2] == frameRegions.length) {
                pendingEffects.removeElementAt(i);
            }
        }
    }

    /**
     * Records start at frame 0. flip 0 uses offsetsX and any other value uses flippedOffsetsX and
     * a mirrored draw.
     */
    public static void addPendingEffect(int x, int y, int type, int flip) {
        pendingEffects.addElement(new int[]{x, y, 0, type, flip});
    }

    /**
     * Digits go into digits least significant first. Ten slots cover any non-negative int, and the
     * image is a strip of ten equal digit cells.
     */
    public static void drawNumber(byte imageId, int number, int x, int y, int spacing, int depth, int anchor) {
        // Example: 125 fills digits with 5, 2, 1 and digitCount 3. Anchor 36 then draws 1, 2, 5
        // left to right, and anchor 40 draws 5, 2, 1 leftward from x. Any other anchor draws
        // nothing.
        int digitCount = 0;
        int[] digits = new int[10];
        do {
            digits[digitCount] = number % 10;
            number /= 10;
            digitCount++;
        } while (number > 0);
        // Cell width is a tenth of the strip, so digit d is taken from x = d * width.
        int width = Sprites.getImage(imageId).getWidth() / 10;
        int height = Sprites.getImage(imageId).getHeight();
        switch (anchor) {
            case 36:
                // Anchor 36 draws left to right from the most significant digit; anchor 40 draws
                // right to left from the least significant. spacing is added per digit, so -1
                // overlaps digits by a pixel.
                for (int i = digitCount - 1; i >= 0; i--) {
                    Sprites.addRegionSprite(imageId, x, y, digits[i] * width, 0, width, height, anchor, (byte) 0, depth);
                    x += spacing + width;
                }
                return;
            case 40:
                for (int i = 0; i <= digitCount - 1; i++) {
                    Sprites.addRegionSprite(imageId, x, y, digits[i] * width, 0, width, height, anchor, (byte) 0, depth);
                    x -= spacing + width;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reads "/dat/" + str as a big-endian short count followed by that many two-byte rows. On an
     * IOException it prints the trace and returns whatever was built: null if the count could not
     * be read, or a partly filled table.
     */
    public byte[][] loadTable2(String str) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(str).toString()));
        byte[][] bArr = null;
        try {
            // A negative count makes the array allocation throw, which the IOException handler
            // does not catch.
            bArr = new byte[dataInputStream.readShort()][2];
            for (int i = 0; i < bArr.length; i++) {
                bArr[i][0] = dataInputStream.readByte();
                bArr[i][1] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bArr;
    }

    /**
     * Same format as loadTable2, with four bytes per row.
     */
    public byte[][] loadTable4(String str) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(str).toString()));
        byte[][] bArr = null;
        try {
            bArr = new byte[dataInputStream.readShort()][4];
            for (int i = 0; i < bArr.length; i++) {
                bArr[i][0] = dataInputStream.readByte();
                bArr[i][1] = dataInputStream.readByte();
                bArr[i][2] = dataInputStream.readByte();
                bArr[i][3] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bArr;
    }

    /**
     * The row count is one unsigned byte. Each row starts with an unsigned byte n followed by n *
     * 5 bytes, e.g. a row header of 3 reads 15 bytes.
     */
    public byte[][] loadTableVariable(String str) {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(str).toString()));
        byte[][] bArr = null;
        try {
            bArr = new byte[Sprites.toUnsigned(dataInputStream.readByte())][];
            for (int i = 0; i < bArr.length; i++) {
                bArr[i] = new byte[Sprites.toUnsigned(dataInputStream.readByte()) * 5];
                for (int i2 = 0; i2 < bArr[i].length; i2++) {
                    bArr[i][i2] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bArr;
    }

    /**
     * deleteRecordStore fails while the store is still open, so it is closed first. Each step's
     * failure is printed and ignored, so a missing store or a null recordStore does not stop the
     * save.
     */
    private void deleteSave() {
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("SG2");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Creates the store if it does not exist. On failure recordStore keeps its previous value.
     */
    private void openSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("SG2", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the store from scratch so it always holds exactly one record, which loadGame reads
     * as record 1. The record is 30 big-endian ints (120 bytes) in row-major order, followed by
     * one byte, for 121 bytes.
     */
    public void saveGame() {
        deleteSave();
        openSave();
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < saveData.length; i++) {
                for (int i2 = 0; i2 < saveData[i].length; i2++) {
                    dataOutputStream.writeInt(saveData[i][i2]);
                }
            }
            // This byte must stay last, since loadGame reads it after the 30 ints.
            dataOutputStream.writeByte(MainCanvas.unusedIndex);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            this.recordStore.addRecord(byteArray, 0, byteArray.length);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the store has no record 1 or the data runs short. Values read before the
     * failure stay in saveData, so a short record can leave it partly updated.
     */
    public boolean loadGame() {
        openSave();
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < saveData.length; i++) {
                for (int i2 = 0; i2 < saveData[i].length; i2++) {
                    saveData[i][i2] = dataInputStream.readInt();
                }
            }
            // The byte is read back with sign, so stored values above 127 return negative.
            MainCanvas.unusedIndex = dataInputStream.readByte();
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the PNG for this image id one byte at a time into memory, rewrites its palette for the
     * charType, and decodes the result. Any exception, including a missing resource, gives null.
     */
    private static Image loadRecoloredImage(int imageId, int charType) {
        try {
            InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append("/images/").append(Sprites.SPRITE_NAMES[imageId]).append(".png").toString());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read = input.read();
            while (true) {
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write((byte) read);
                read = input.read();
            }
            input.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            recolorPng(byteArray, charType);
            return Image.createImage(byteArray, 0, byteArray.length);
        } catch (Exception e) {
            return null;
        }
    }

    // Swaps colours in the PNG's PLTE chunk (length at offset 33) and rewrites the chunk's CRC.
    private static void recolorPng(byte[] png, int charType) {
        try {
            // By the PNG layout, the 8-byte signature plus the 25-byte IHDR chunk put the second
            // chunk's length field at offset 33. The code assumes that chunk is the palette.
            int lengthOffset = 33;
            int length = ((((png[33] & 255) << 24) | ((png[34] & 255) << 16)) | ((png[35] & 255) << 8)) | (png[36] & 255);
            // Palette entries start after the 4-byte length and the 4-byte chunk type, at offset
            // 41, and run for length bytes in three-byte RGB triples.
            int pos = lengthOffset + 4 + 4;
            int end = pos + length;
            while (true) {
                if (pos >= end) {
                    break;
                }
                // Bytes are signed in Java, so each channel is masked with 255 before the triple
                // is packed into 0xRRGGBB.
                int red = png[pos];
                int green = png[pos + 1];
                int blue = png[pos + 2];
                int colour = ((((red & 255) << 16) | ((green & 255) << 8)) | (blue & 255)) & 16777215;
                int newColour = ((red & 255) << 16) | ((green & 255) << 8) | (blue & 255);
                // Colours are matched against this character's source list, and the last match
                // wins. paletteMap[charType][0] and paletteMap[charType][1] must be the same length.
                for (int i = 0; i < paletteMap[charType][0].length; i++) {
                    if (colour == paletteMap[charType][0][i]) {
                        newColour = paletteMap[charType][1][i];
                    }
                }
                if (newColour != colour) {
                    png[pos] = (byte) ((newColour >> 16) & 255);
                    png[pos + 1] = (byte) ((newColour >> 8) & 255);
                    png[pos + 2] = (byte) (newColour & 255);
                }
                if (newColour != colour) {
                    png[pos] = (byte) ((newColour >> 16) & 255);
                    png[pos + 1] = (byte) (((newColour << 8) >> 16) & 255);
                    png[pos + 2] = (byte) (((newColour << 16) >> 16) & 255);
                }
                pos += 3;
            }
            // The chunk CRC covers the type and data but not the length. For example, a six-colour
            // palette has length 18, data at 41 to 58, and a CRC over bytes 37 to 58 written
            // big-endian at 59 to 62.
            int crcStart = 33 + 4;
            int crcOffset = length + crcStart + 4;
            long crc = computeCrc(png, crcStart, crcOffset - crcStart);
            png[crcOffset] = (byte) ((crc >>> 24) & 255);
            png[crcOffset + 1] = (byte) ((crc >>> 16) & 255);
            png[crcOffset + 2] = (byte) ((crc >>> 8) & 255);
            png[crcOffset + 3] = (byte) (crc & 255);
        } catch (Exception e) {
        }
    }

    /**
     * Standard table-driven CRC-32: start from all ones, fold in each byte by indexing crcTable
     * with the low byte of crc XOR the data, then invert. The mask returns the result as an
     * unsigned 32-bit value in a long.
     */
    static long computeCrc(byte[] data, int offset, int length) {
        int pos = offset;
        // remaining counts down from length - 1 to 0, so exactly length bytes are read. A length
        // of 0 reads nothing and returns 0.
        int remaining = length - 1;
        int crc = -1;
        while (true) {
            if (remaining < 0) {
                return 0xFFFFFFFFL & ~crc;
            }
            int next = data[pos];
            pos++;
            // The unsigned shift keeps the top bits zero. A signed shift would spread the sign bit
            // of the negative starting value.
            crc = crcTable[(crc ^ next) & 255] ^ (crc >>> 8);
            remaining--;
        }
    }

    static {
        // Shared match state is created once per class load and reused across matches. enterStage
        // and resetRound clear the lists rather than replace them.
        random = new Random();
        players = new Fighter[2];
        saveData = new int[5][6];
        // Only row 0 starts unlocked. The other rows become 1 when drawRoundEnd unlocks the next
        // character.
        for (int i = 0; i < 1; i++) {
            saveData[i][0] = 1;
        }
        currentState = (byte) 0;
        nextState = (byte) 0;
        previousState = (byte) 0;
        roundIndex = 1;
        frameCounter = 0;
        leftEffects = new Vector();
        rightEffects = new Vector();
        effectRegions = new byte[][]{new byte[]{0, 51, 22, 20}, new byte[]{22, 5, 19, 69}, new byte[]{41, 1, 20, 73}, new byte[]{61, 0, 21, 76}};
        pendingEffects = new Vector();
        // One entry per charType 0..4. [0] holds source RGB colours and [1] the colours that
        // replace them at the same positions.
        paletteMap = new int[][][]{new int[][]{new int[]{3372613, 5872745, 4918877, 8274320, 7340032, 12586775}, new int[]{3683190, 6052252, 6103566, 9459009, 28784, 1032375}}, new int[][]{new int[]{5640824, 11215846, 14704639, 16749823, 7605290, 14811136}, new int[]{7870738, 15087139, 16744543, 16760724, 816217, 55778}}, new int[][]{new int[]{9579867, 13591439, 16232646, 7798784, 12845056, 16712451}, new int[]{2986544, 6541163, 11597756, 7798903, 12845251, 16712702}}, new int[][]{new int[]{6706149, 5972528, 10228748, 13573379}, new int[]{15073081, 3096910, 2966651, 3230112}}, new int[][]{new int[]{5938232, 12586775}, new int[]{3710107, 16777215}}};
        // CRC-32 lookup table
        crcTable = new int[256];
        // Each entry is the byte value processed through eight shift-and-conditional-XOR rounds,
        // giving the 256 precomputed steps that computeCrc applies one byte at a time.
        for (int i = 0; i < 256; i++) {
            int value = i;
            int rounds = 8;
            while (rounds-- > 0) {
                if ((value & 1) != 0) {
                    value = (-306674912) ^ (value >>> 1);
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }
}
