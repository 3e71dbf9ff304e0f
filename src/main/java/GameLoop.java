/**
 * Made by startApp on every start and resume. The canvas's own thread is the game loop, so this
 * only brings the canvas back to the display.
 */
public final class GameLoop {
    public GameLoop(BPGameMIDlet midlet) {
        midlet.display.setCurrent(midlet.canvas);
    }
}
