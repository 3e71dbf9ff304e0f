/*
 * Drives the title menu's Exit option through its confirmation question and checks that the second
 * fire press stops the canvas's game thread and clears its running flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenClosesTheGame() throws Exception {
        Game.toTitleMenu();
        // the right soft key selects the title menu's last option, Exit
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.FIRE);
        assertEquals(SheriffCanvas.exitQuestion, SheriffCanvas.currentScreen);
        Game.key(Game.FIRE);
        Game.waitUntil(() -> !SheriffCanvas.instance.gameThread.isAlive());
        assertFalse(SheriffCanvas.instance.running);
    }
}
