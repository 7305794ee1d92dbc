/*
 * Drives battles through the Phone helper, which paints one frame per call, so each test decides
 * timing to the frame. A fight is reached either through the main menu (menuRow) or by setting
 * MainCanvas.battleMode and pendingPick and jumping to the VS intro (fight); untilFight then plays
 * frames until the round's fight begins. Every test shares the one emulator started in start, so
 * static state such as BattleCanvas.saveData, roundIndex and GameMIDlet.delay carries from test to
 * test, and the tests that raise roundIndex set it back to 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle, begun behind the activation check from the main menu or from the VS intro.
 */
public class BattleTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // The "memory" option keeps the emulator's record stores in memory, not in files.
        Phone.start( "memory" );
    }

    static Fighter player()
    {
        // Slot 0 of BattleCanvas.players holds the player's fighter and slot 1 the opponent, as
        // the charType assertions below rely on.
        return BattleCanvas.players[ 0 ];
    }

    static Fighter opponent()
    {
        return BattleCanvas.players[ 1 ];
    }

    /** Plays frames until the round's fight begins. */
    static void untilFight()
    {
        // Each wait is capped at 200 frames, so a state that never arrives fails the assertion
        // instead of hanging the test.
        for( int i = 0; i < 200 && MainCanvas.currentState != MainCanvas.STATE_BATTLE; i++ ) Phone.frame();
        // The sum is twice STATE_FIGHT when both nextState and currentState are STATE_FIGHT; the
        // assertion below then checks currentState on its own.
        for( int i = 0; i < 200 && BattleCanvas.nextState + BattleCanvas.currentState != 2 * BattleCanvas.STATE_FIGHT; i++ ) Phone.frame();
        assertEquals( BattleCanvas.STATE_FIGHT, BattleCanvas.currentState );
    }

    /** Starts a fight of the given mode and fighters from the VS intro. */
    static void fight( int mode, int first, int second )
    {
        // The tests pass mode 1 where the computer opponent must act and mode 2 for the key and
        // hit tests.
        MainCanvas.battleMode = (byte) mode;
        // pendingPick holds the two fighters' character indices, first the player's, then the
        // opponent's.
        MainCanvas.instance.pendingPick = new byte[] { (byte) first, (byte) second };
        MainCanvas.selectedIndex = second;
        MainCanvas.setState( MainCanvas.STATE_VERSUS );
        untilFight();
    }

    /** Opens the main menu and confirms the given row. */
    static void menuRow( int row )
    {
        MainCanvas.setState( MainCanvas.STATE_MAIN_MENU );
        // After 16 frames the menu rows have settled and take keys; MenuTest shows that a key at
        // frame 15 is ignored.
        Phone.frames( 16 );
        for( int i = 0; i < row; i++ ) Phone.press( MainCanvas.KEY_DOWN );
        Phone.press( MainCanvas.KEY_FIRE );
        // The confirmed row acts on the menu's frame 24 (16 + 8), so these eight frames carry the
        // game into the chosen screen.
        Phone.frames( 8 );
    }

    /** Presses a key for one frame. */
    static void tap( int key )
    {
        // Unlike Phone.press, the key stays down while one frame is painted, so the fight logic
        // sees it held.
        MainCanvas.instance.keyPressed( key );
        Phone.frame();
        MainCanvas.instance.keyReleased( key );
    }

    /** Hits the fighter until it is knocked out, then plays frames until the round is decided. */
    static void knockOut( Fighter fighter )
    {
        // Kind 1 knocks down; the loop repeats while health stays above zero, for up to 50 hits.
        for( int i = 0; i < 50 && fighter.health > 0; i++ )
        {
            fighter.takeHit( fighter.health, 1 );
            Phone.frame();
        }
        // Up to 500 frames for the knockout to play out to the end of the round.
        for( int i = 0; i < 500 && BattleCanvas.currentState != BattleCanvas.STATE_ROUND_END; i++ ) Phone.frame();
    }

    @Test
    public void storyModeBeatsFiveOpponentsAndUnlocksTheNextCharacter()
    {
        // Row 0 opens story mode at the character select.
        menuRow( 0 );
        assertEquals( MainCanvas.STATE_CHARACTER_SELECT, MainCanvas.currentState );
        // Character 1 is still locked in a fresh store, so fire leaves the select screen
        // unchanged; UP returns to character 0.
        MainCanvas.selectedCharacter = 1;
        Phone.frame();
        Phone.press( MainCanvas.KEY_FIRE );
        assertEquals( "a locked character cannot be chosen", MainCanvas.STATE_CHARACTER_SELECT, MainCanvas.currentState );
        Phone.press( MainCanvas.KEY_UP );
        Phone.press( MainCanvas.KEY_FIRE );
        assertEquals( MainCanvas.STATE_VERSUS, MainCanvas.currentState );

        // The fixed charType order of the five story opponents when the player is character 0.
        int[] order = { 2, 3, 1, 4, 0 };
        for( int opponent = 0; opponent < 5; opponent++ )
        {
            untilFight();
            assertEquals( 0, player().charType );
            assertEquals( order[ opponent ], opponent().charType );
            // Two knockouts win the match: after the first the player has one round win, and 21
            // frames after the second the game moves to the next VS intro or, after the fifth, to
            // STATE_WIN.
            knockOut( opponent() );
            assertEquals( 1, player().wins );
            untilFight();
            knockOut( opponent() );
            Phone.frames( 21 );
        }
        assertEquals( MainCanvas.STATE_WIN, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.shows( "恭喜挑战成功!" ) );
        // Beating story mode as character 0 sets saveData[1][0] to 1; clearing it and loading
        // again proves that the value came back from the record store.
        assertEquals( 1, BattleCanvas.saveData[ 1 ][ 0 ] );
        BattleCanvas.saveData[ 1 ][ 0 ] = 0;
        MainCanvas.instance.gameWorld.loadGame();
        assertEquals( "the unlock is saved", 1, BattleCanvas.saveData[ 1 ][ 0 ] );
        Phone.press( MainCanvas.KEY_SOFT_LEFT );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );
    }

    @Test
    public void versusPickClearsThenLeavesAndFightsBothPicks()
    {
        // Marks character 3 unlocked so that it can be picked as the opponent.
        BattleCanvas.saveData[ 3 ][ 0 ] = 1;
        menuRow( 1 );
        Phone.frame();
        Phone.press( MainCanvas.KEY_FIRE );
        // Fire on row 1's select screen takes character 0 as firstPick; the right soft key clears
        // it to -1, and a second press leaves for the main menu.
        assertEquals( 0, MainCanvas.firstPick );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( -1, MainCanvas.firstPick );
        Phone.press( MainCanvas.KEY_SOFT_RIGHT );
        assertEquals( MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState );

        menuRow( 1 );
        Phone.press( MainCanvas.KEY_FIRE );
        // Three DOWN presses move to character 3 for the second pick; the select screen then stays
        // for three more frames before the VS intro.
        for( int i = 0; i < 3; i++ ) Phone.press( MainCanvas.KEY_DOWN );
        Phone.press( MainCanvas.KEY_FIRE );
        Phone.frames( 2 );
        assertEquals( MainCanvas.STATE_CHARACTER_SELECT, MainCanvas.currentState );
        Phone.frame();
        assertEquals( MainCanvas.STATE_VERSUS, MainCanvas.currentState );
        untilFight();
        assertEquals( 0, player().charType );
        assertEquals( 3, opponent().charType );
    }

    @Test
    public void practiceKeepsTheClockAndRefillsTheOpponent()
    {
        // Row 2 starts practice at once on fire.
        menuRow( 2 );
        Phone.press( MainCanvas.KEY_FIRE );
        untilFight();
        Phone.frames( 30 );
        // After 30 frames of fighting the clock still reads 990, while outside practice it falls
        // below 990 within 40 frames.
        assertEquals( 990, BattleCanvas.countdown );
        // Health one point under three quarters of maxHealth is refilled to full within a single
        // frame.
        opponent().health = opponent().maxHealth * 3 / 4 - 1;
        Phone.frame();
        assertEquals( opponent().maxHealth, opponent().health );
    }

    @Test
    public void theKeysWalkDashJumpAttackAndUseSpecials()
    {
        fight( 2, 0, 1 );
        int x = player().posX;
        // Three held frames let the walk get going; the following frame must then add exactly
        // moveSpeed to posX.
        MainCanvas.instance.keyPressed( MainCanvas.KEY_6 );
        Phone.frames( 3 );
        x = player().posX;
        Phone.frame();
        MainCanvas.instance.keyReleased( MainCanvas.KEY_6 );
        assertEquals( "walks right by moveSpeed a frame", x + player().moveSpeed, player().posX );
        Phone.frames( 10 );

        // Two taps of LEFT in a row start the ACT_BACK_R dash.
        tap( MainCanvas.KEY_LEFT );
        tap( MainCanvas.KEY_LEFT );
        assertEquals( "a double tap dashes", Fighter.ACT_BACK_R, player().actState );
        Phone.frames( 10 );

        tap( MainCanvas.KEY_2 );
        Phone.frame();
        // A posY under 275 one frame after the jump is what the test takes as being in the air.
        assertTrue( "jumps", player().posY < 275 );
        // Fire (key 5) in the air gives ACT_AIR_ATTACK; 30 frames let the fighter land before the
        // next move.
        tap( MainCanvas.KEY_5 );
        assertEquals( "attacks once in the air", Fighter.ACT_AIR_ATTACK, player().actState );
        Phone.frames( 30 );
        tap( MainCanvas.KEY_3 );
        // Key 3 jumps to the right: ACT_STUN with a positive velX.
        assertTrue( "jumps sideways", player().actState == Fighter.ACT_STUN && player().velX > 0 );
        Phone.frames( 30 );

        // Three presses of fire chain low, mid and high attacks, each waiting until the fighter is
        // idle again.
        byte[] chain = { Fighter.ACT_ATTACK_LOW, Fighter.ACT_ATTACK_MID, Fighter.ACT_ATTACK_HIGH };
        for( int i = 0; i < 3; i++ )
        {
            tap( MainCanvas.KEY_FIRE );
            assertEquals( chain[ i ], player().actState );
            while( player().actState != Fighter.ACT_IDLE ) Phone.frame();
        }

        // A special costs a charge: key 8 with one charge starts ACT_SPECIAL_2 and leaves zero, so
        // key 9 then does nothing.
        player().charges = 1;
        tap( MainCanvas.KEY_8 );
        assertEquals( Fighter.ACT_SPECIAL_2, player().actState );
        assertEquals( 0, player().charges );
        Phone.frames( 40 );
        tap( MainCanvas.KEY_9 );
        assertEquals( "no special without charges", Fighter.ACT_IDLE, player().actState );
    }

    @Test
    public void theComputerOpponentActsOutsidePractice()
    {
        fight( 1, 0, 2 );
        // roundIndex is the value the settings screen cycles; it is set to 2 here and put back to
        // 1 at the end.
        BattleCanvas.roundIndex = 2;
        int x = opponent().posX;
        Phone.frames( 40 );
        // Within 40 frames the opponent must have moved or left ACT_IDLE, and the clock must have
        // run.
        assertTrue( opponent().posX != x || opponent().actState != Fighter.ACT_IDLE );
        assertTrue( BattleCanvas.countdown < 990 );
        BattleCanvas.roundIndex = 1;
    }

    @Test
    public void takeHitStaggersKnocksDownAndIsGuardedWhileWalkingAway()
    {
        fight( 2, 0, 1 );
        Fighter f = opponent();
        // takeHit(10, 0) staggers (ACT_HIT) and takes 10 of the 200 health; the frames that follow
        // let the fighter recover before the next hit.
        f.takeHit( 10, 0 );
        assertEquals( Fighter.ACT_HIT, f.actState );
        assertEquals( 190, f.health );
        Phone.frames( 20 );
        f.takeHit( 10, 1 );
        assertEquals( Fighter.ACT_FALL, f.actState );
        Phone.frames( 40 );
        // Kind 2 begins as a stagger that turns into ACT_FALL within two frames.
        f.takeHit( 10, 2 );
        Phone.frames( 2 );
        assertEquals( "kicked up, the stagger becomes a fall", Fighter.ACT_FALL, f.actState );
        Phone.frames( 40 );

        // Facing the player on its left, walking right is walking away: the hit is guarded.
        for( int i = 0; i < 10; i++ )
        {
            // Each hit is taken right after starting a walk at +moveSpeed, away from the player on
            // the fighter's left.
            f.setAct( Fighter.ACT_WALK );
            f.refreshFrame();
            f.velX = f.moveSpeed;
            f.takeHit( 10, 0 );
            assertEquals( Fighter.ACT_BLOCK, f.actState );
        }
        // 170 is 200 less the three 10-point hits above, so the ten guarded hits cost nothing.
        assertEquals( 170, f.health );
        // This eleventh hit comes without a fresh walk before it, and it takes 10 points.
        f.takeHit( 10, 0 );
        assertEquals( "the eleventh guarded hit deals damage", 160, f.health );
        // A 200-point hit leaves health at 0, not below, and knocks the fighter down.
        f.takeHit( 200, 0 );
        assertEquals( 0, f.health );
        assertEquals( Fighter.ACT_FALL, f.actState );
    }

    @Test
    public void aFighterInItsLockPeriodIsNotHitButItsOwnAttacksLand()
    {
        fight( 2, 0, 1 );
        Fighter a = player(), b = opponent();
        int health = b.health;
        // A copy of b's body box as a's attack box makes a's attack overlap b; with b passed first
        // and a second, resolveAttack tests a's attack against b.
        a.attackBox = (short[]) b.bodyBox.clone();
        // A positive invulnTimer on b keeps b from being hit, while the same timer on a does not
        // stop a's attack.
        b.invulnTimer = 3;
        MainCanvas.instance.gameWorld.resolveAttack( b, a );
        assertEquals( "the locked fighter is not hit", health, b.health );
        b.invulnTimer = 0;
        a.invulnTimer = 3;
        MainCanvas.instance.gameWorld.resolveAttack( b, a );
        assertTrue( "the locked fighter's attack lands", b.health < health );
    }

    @Test
    public void aRoundIsDecidedByKnockoutOrOnTimeAndTwoLossesLose()
    {
        // Hits of kind 1 with 100 damage until the opponent's health is gone.
        fight( 1, 0, 1 );
        while( opponent().health > 0 ) opponent().takeHit( 100, 1 );
        // A special's freeze may hold the fight step for a few frames.
        for( int i = 0; i < 10 && BattleCanvas.nextState != BattleCanvas.STATE_OVER; i++ ) Phone.frame();
        // While the knockout plays, the frame delay doubles from 100 to 200 ms; nine frames later
        // it is back to 100.
        assertEquals( "a knockout slows the frames", 200, GameMIDlet.delay );
        assertEquals( 1, player().wins );
        Phone.frames( 9 );
        assertEquals( "the red flash ends the slow frames", 100, GameMIDlet.delay );
        knockOut( opponent() );

        untilFight();
        // With one tick left and equal health, the round is decided on time.
        BattleCanvas.countdown = 1;
        player().health = 150;
        opponent().health = 150;
        for( int i = 0; i < 500 && BattleCanvas.currentState == BattleCanvas.STATE_FIGHT; i++ ) Phone.frame();
        assertEquals( BattleCanvas.STATE_ROUND_END, BattleCanvas.currentState );
        // The tie goes to the second fighter, so the opponent gains one win.
        assertEquals( "equal health on time goes to the second fighter", 1, opponent().wins );

        untilFight();
        // A second lost round loses the match; 21 frames carry it to STATE_LOSE.
        knockOut( player() );
        Phone.frames( 21 );
        assertEquals( MainCanvas.STATE_LOSE, MainCanvas.currentState );
        Phone.frame();
        assertTrue( Phone.shows( "挑战失败" ) );
    }
}
