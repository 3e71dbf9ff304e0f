/*
 * Opens the title menu, picks the more-games option, checks that its question screen shows,
 * confirms, then waits for the game thread to end and checks the address handed on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void moreGamesAsksThenClosesAndHandsOnTheAddress() throws Exception {
        Game.toTitleMenu();
        Game.choose(SheriffCanvas.moreGamesOption);
        assertEquals(SheriffCanvas.moreGamesQuestion, SheriffCanvas.currentScreen);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil(() -> !SheriffCanvas.instance.gameThread.isAlive());
        assertEquals("games.example/more", SheriffCanvas.appWapUrl);
    }
}
