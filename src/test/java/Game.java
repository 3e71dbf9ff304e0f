import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet on MicroEmulator's headless device, in this JVM, and plays it through the
 * canvas's own key handlers.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    public static SheriffCanvas start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "game.jad", "BPGameMIDlet"});
        waitUntil(() -> SheriffCanvas.instance != null && !SheriffCanvas.instance.introWaiting && SheriffCanvas.currentScreen != null);
        return SheriffCanvas.instance;
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A press and release, each given a frame of the game thread. */
    public static void key(int code) throws InterruptedException {
        SheriffCanvas.instance.keyPressed(code);
        Thread.sleep(250);
        SheriffCanvas.instance.keyReleased(code);
        Thread.sleep(250);
    }

    /** The first-run screens: the first language, then sound on, then the title menu. */
    public static void toTitleMenu() throws Exception {
        start();
        key(FIRE);
        key(LEFT_SOFT);
        waitUntil(() -> SheriffCanvas.currentScreen == SheriffCanvas.titleMenu);
    }

    /** Moves the selection of the current menu to option and presses fire. */
    public static void choose(MenuOption option) throws InterruptedException {
        while (SheriffCanvas.currentScreen.getSelectedItem() != option) {
            key(DOWN);
        }
        key(FIRE);
    }
}
