/*
 * Starts a score server on a free local port and routes the game's HTTP to it through the proxy
 * properties. It then checks three sends: the player's new top score reaching the file, a post the
 * server rejects, and a post made after the server has stopped.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreSendTest {
    @Test
    public void theTopScoreIsSentThenAMalformedPostOrNoServerFails() throws Exception {
        File scores = File.createTempFile("scores", ".txt");
        // Port 0 lets the system choose a free port, which the next lines read back from the
        // server's address.
        HttpServer server = ScoreServer.start(0, scores.getPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        Game.toTitleMenu();
        // the top entry is the player's own
        SheriffCanvas.highScoreNames[0] = "AB";
        SheriffCanvas.highScoreIsNew[0] = true;
        Game.choose(SheriffCanvas.highScoresOption);
        Game.key(Game.LEFT_SOFT);
        assertEquals(SheriffCanvas.sendQuestion, SheriffCanvas.currentScreen);
        Game.key(Game.LEFT_SOFT);
        Game.waitUntil(() -> SheriffCanvas.currentScreen == SheriffCanvas.sentScreen);
        assertEquals("AB 20000", new String(Files.readAllBytes(scores.toPath()), "UTF-8").trim());

        Game.key(Game.RIGHT_SOFT);
        new NameSubmitter("AB 20000").start();
        Game.waitUntil(() -> SheriffCanvas.currentScreen == SheriffCanvas.notSentScreen);

        Game.key(Game.RIGHT_SOFT);
        // The server is stopped first, so even this well-formed post gets no answer and must end
        // on the not-sent screen.
        server.stop(0);
        new NameSubmitter("MAXX/R/AB/GAME/20000").start();
        Game.waitUntil(() -> SheriffCanvas.currentScreen == SheriffCanvas.notSentScreen);
        scores.delete();
    }
}
