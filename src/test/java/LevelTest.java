/*
 * Plays level 1 and then levels 2 and 3 in one session, in name order, checking tile loading,
 * animation frame choice, walking, stomping, death and restart, bombs, screen shake, the in-game
 * menu and level exits. Methods read and set Level's static fields, private ones through Game.get
 * and Game.set, and change positions only while Game.paused holds the level still. Later methods
 * rely on the lives, position and level left by earlier ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 of the shipped maps: start at column 3, ground rows 0 and 1, a pit at 40..42, the exit at 58. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Its loaded and resultShown flags are still read after levels 2 and 3 load.
     */
    static Level level;

    @BeforeClass
    public static void boot() throws Exception {
        Game.toTitleMenu();
        level = Game.newGame();
    }

    static int lives() {
        return ((Integer)Game.get(Level.class, "lives")).intValue();
    }

    static int bombs() {
        return ((Integer)Game.get(Level.class, "bombs")).intValue();
    }

    static ActorSprite enemy() {
        return ((ActorSprite[])Game.get(Level.class, "enemies"))[0];
    }

    @Test
    public void a2_aTileLayerLoadsOnlyItsUsedTiles() {
        // level 1 lays ground tiles 1 and 2 of layer 2, not 3
        assertEquals(8, level.layers[1].getFrameWidth(1, 0));
        // Width 0 means animation 2's image was never loaded, as AnimationLayer loads only images
        // of the animations marked used.
        assertEquals(0, level.layers[1].getFrameWidth(2, 0));
        assertEquals(8, TileMap.tileWidth);
    }

    @Test
    public void a3_animationsLoopOrHoldTheirLastFrame() {
        // the bubble plays its three frames once, a walk of two frames loops
        assertEquals(2, Level.bubbleSprite.frameFor(0, 7, 1));
        AnimationLayer frog = new AnimationLayer(SheriffCanvas.midlet, "froggy.ani", "froggy", null, 128, 128);
        // Looping gives 7 % 2 = 1, where the held bubble gave min(7, 3 - 1) = 2.
        assertEquals(1, frog.frameFor(0, 7, 0));
        // Blank file and image set names leave a layer of size 0.
        assertEquals(0, new AnimationLayer(SheriffCanvas.midlet, "", "", null, 128, 128).getWidth());
    }

    @Test
    public void a_playerStandsOnTheGroundAndWalks() throws Exception {
        // Positions are in 1024ths of a tile, so 2 << 10 is row 2, the row above ground rows 0 and
        // 1.
        Game.waitUntil(() -> Level.onGround && Level.playerY == 2 << 10);
        int start = Level.playerX;
        // Calling the handlers directly keeps the key held for the whole half second, so the
        // player walks.
        SheriffCanvas.instance.keyPressed(Game.RIGHT);
        Thread.sleep(500);
        SheriffCanvas.instance.keyReleased(Game.RIGHT);
        assertTrue(Level.playerX > start);
        assertEquals(2 << 10, Level.playerY);
    }

    @Test
    public void b_stompingAnEnemyScores() throws Exception {
        int score = Level.score;
        ActorSprite enemy = enemy();
        Game.paused(() -> {
            Game.place(Level.playerX >> 10, 2);
            // The enemy stands half a tile to the player's left, and the player is set on its top
            // while airborne.
            enemy.x = Level.playerX - 512;
            enemy.y = 2 << 10;
            Level.playerY = Level.prevPlayerY = enemy.y + enemy.height;
            Level.airTime = 100;
        });
        Game.waitUntil(() -> !enemy.isActive());
        // A stomp is worth 100 points.
        assertEquals(score + 100, Level.score);
    }

    @Test
    public void c_fallingOffLosesALifeAndRestartsTheLevel() throws Exception {
        Game.waitUntil(() -> !Level.dead && Level.onGround);
        int lives = lives();
        // Column 41 lies in the pit, so the wait below sees the player back at start column 3.
        Game.paused(() -> Game.place(41, 2));
        Game.waitUntil(() -> Level.playerX == 3 << 10);
        assertEquals(lives - 1, lives());
        // The restart leaves 4 bombs.
        assertEquals(4, bombs());
    }

    @Test
    public void d_theLastBombKills() throws Exception {
        // the restart made the enemy anew
        ActorSprite enemy = enemy();
        int lives = lives();
        Game.paused(() -> {
            Game.set(Level.class, "bombs", Integer.valueOf(1));
            Game.place(10, 2);
            // Half a tile to the left on the player's row, the enemy touches the player at once.
            enemy.x = (10 << 10) - 512;
            enemy.y = 2 << 10;
        });
        // killed, the player falls off the map and the level restarts
        Game.waitUntil(() -> lives() == lives - 1 && Level.playerX == 3 << 10);
    }

    @Test
    public void e_aTouchCostsABomb() throws Exception {
        ActorSprite enemy = enemy();
        Game.paused(() -> {
            Game.place(10, 2);
            enemy.x = (10 << 10) - 512;
            enemy.y = 2 << 10;
        });
        // A positive hitCooldown marks the touch, which took one bomb, 4 down to 3.
        Game.waitUntil(() -> Level.hitCooldown > 0);
        assertEquals(3, bombs());
    }

    @Test
    public void e2_theScreenShakesAndPlayGoesOn() throws Exception {
        Game.paused(() -> {
            // Large shake amounts on both axes must not stop the game thread.
            Level.addShakeX(1000);
            Level.addShakeY(200);
        });
        Thread.sleep(300);
        assertTrue(SheriffCanvas.instance.gameThread.isAlive());
    }

    @Test
    public void f_theInGameMenuGoesToTheMainMenuAndContinues() throws Exception {
        Game.key(Game.RIGHT_SOFT);
        Game.choose(SheriffCanvas.mainMenuOption);
        assertEquals(SheriffCanvas.titleMenu, SheriffCanvas.currentScreen);
        // Mode 1 after Continue means play has resumed; Game.paused waits for mode 0 as the paused
        // state.
        Game.choose(SheriffCanvas.continueOption);
        assertEquals(1, SheriffCanvas.mode);
    }

    @Test
    public void g_theExitGivesTheBonusAndLoadsTheNextLevel() throws Exception {
        int score = Level.score;
        Game.paused(() -> Game.place(58, 2));
        Game.waitUntil(() -> level.resultShown);
        assertTrue(Level.score > score);
        Game.key(Game.FIRE);
        // Index 2 with loaded false means level 2 is loading after the fire press.
        Game.waitUntil(() -> SheriffCanvas.levelIndex == 2 && !level.loaded);
        Game.started();
        // Level 2 also starts with the feet on row 2.
        assertEquals(2 << 10, Level.playerY);
    }

    @Test
    public void h_aLockedExitWaitsForTheKey() throws Exception {
        // level 3 holds the key at column 30
        SheriffCanvas.nextLevel();
        Game.waitUntil(() -> !level.loaded);
        Game.started();
        Game.paused(() -> Game.place(58, 2));
        Thread.sleep(500);
        // Without the key the exit shows no result and bubbleMode is 3.
        assertFalse(level.resultShown);
        assertEquals(3, Level.bubbleMode);
        Game.paused(() -> Game.place(30, 2));
        // The pause gives the game time to take the key before the player is moved back to the
        // exit.
        Thread.sleep(300);
        Game.paused(() -> Game.place(58, 2));
        Game.waitUntil(() -> level.resultShown);
    }
}
