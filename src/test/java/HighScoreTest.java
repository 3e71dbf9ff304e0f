/*
 * Runs four steps in name order on one game session, each starting where the one before left off:
 * a game saved at level 2 reloads with its score, losing the last life opens multi-tap name entry,
 * the typed name enters the high score table and survives a reload, and clearing scores brings
 * back the default table. Because of the fixed order and the shared state, a method can't run
 * alone or be moved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    static SheriffCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        Game.toTitleMenu();
        canvas = SheriffCanvas.instance;
    }

    static void type(int... codes) throws InterruptedException {
        for (int code : codes) {
            Game.key(code);
        }
    }

    @Test
    public void a_aSavedGameContinuesWithItsValues() throws Exception {
        Game.newGame();
        // Column 58 holds level 1's exit, so placing the player there ends the level.
        Game.paused(() -> Game.place(58, 2));
        Game.waitUntil(() -> SheriffCanvas.currentLevel.resultShown);
        int score = Level.score;
        // the exit saved the game at level 2; read it back as a restart does
        Game.key(Game.FIRE);
        Game.waitUntil(() -> SheriffCanvas.levelIndex == 2 && !SheriffCanvas.currentLevel.loaded);
        Game.started();
        Game.key(Game.RIGHT_SOFT);
        Game.choose(SheriffCanvas.mainMenuOption);
        // Dropping the level and zeroing the score means the final score check can pass only if
        // loadStep(8) and Continue bring the score back from the save.
        SheriffCanvas.currentLevel.unloadLevel();
        SheriffCanvas.currentLevel = null;
        Level.score = 0;
        canvas.loadStep(8);
        assertTrue(SheriffCanvas.hasSavedGame);
        Game.choose(SheriffCanvas.continueOption);
        Game.waitUntil(() -> SheriffCanvas.currentLevel != null);
        Game.started();
        assertEquals(2, SheriffCanvas.levelIndex);
        assertEquals(score, Level.score);
    }

    @Test
    public void b_losingTheLastLifeAsksForANameTypedWithMultiTap() throws Exception {
        Game.paused(() -> {
            // With one life and one bomb, using the bomb ends the run, which the wait below sees
            // as name entry.
            Game.set(Level.class, "lives", Integer.valueOf(1));
            Game.set(Level.class, "bombs", Integer.valueOf(1));
            Level.score = 12345;
            Level.useBomb();
        });
        Game.waitUntil(() -> SheriffCanvas.nameMode);
        assertTrue(SheriffCanvas.currentLevel.resultShown);
        // 2 gives A; after a pause 2 2 gives A then B in the next place
        type(50);
        Thread.sleep(1300);
        type(50, 50);
        assertEquals("AB", canvas.textInput.getText());
        // CLEAR removes one letter per press.
        type(Game.CLEAR);
        assertEquals("A", canvas.textInput.getText());
        // Different keys in a row need no pause, each starting a new place.
        type(51, 52, 53, 54, 55, 56);
        assertEquals("ADGJMP", canvas.textInput.getText());
        type(Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR, Game.CLEAR);
        assertEquals("", canvas.textInput.getText());
        // AB is typed again and left in the field for the next method to submit.
        type(50);
        Thread.sleep(1300);
        type(50, 50);
    }

    @Test
    public void c_theNameEntersTheTableAtItsRankAndIsSaved() throws Exception {
        // The left soft key submits the name; 12345 ranks at index 2 and the entry below it reads
        // 10000.
        Game.key(Game.LEFT_SOFT);
        assertFalse(SheriffCanvas.nameMode);
        Game.waitUntil(() -> SheriffCanvas.currentScreen == SheriffCanvas.highScoreMenu && SheriffCanvas.mode == 0);
        assertEquals("AB", SheriffCanvas.highScoreNames[2]);
        assertEquals(12345, SheriffCanvas.highScoreValues[2]);
        assertEquals("10000", SheriffCanvas.highScoreTexts[3]);
        // Blanking the name in memory before the reload shows that it comes back from storage.
        SheriffCanvas.highScoreNames[2] = "";
        canvas.loadStep(8);
        assertEquals("AB", SheriffCanvas.highScoreNames[2]);
    }

    @Test
    public void d_clearScoresRestoresTheDefaultTable() throws Exception {
        Game.key(Game.RIGHT_SOFT);
        Game.choose(SheriffCanvas.optionsOption);
        Game.choose(SheriffCanvas.clearScoresOption);
        assertEquals(SheriffCanvas.clearScoresQuestion, SheriffCanvas.currentScreen);
        // Fire answers yes, and the reload finds the default name at index 2 again.
        Game.key(Game.FIRE);
        assertEquals(SheriffCanvas.optionsMenu, SheriffCanvas.currentScreen);
        canvas.loadStep(8);
        assertEquals("TAREK", SheriffCanvas.highScoreNames[2]);
    }
}
