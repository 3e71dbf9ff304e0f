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

    /** A field of the game's own, private ones too. */
    public static Object get(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** New game from the title menu, then a key once level 1 has loaded. */
    public static Level newGame() throws Exception {
        choose(SheriffCanvas.newGameOption);
        waitUntil(() -> SheriffCanvas.currentLevel != null);
        return started();
    }

    /** Waits for the level being loaded, then starts it with a key. */
    public static Level started() throws Exception {
        waitUntil(() -> SheriffCanvas.currentLevel.loadProgress == 1025);
        key(FIRE);
        waitUntil(() -> SheriffCanvas.currentLevel.loaded);
        return SheriffCanvas.currentLevel;
    }

    /** Runs action while the in-game menu holds the level still, then plays on. */
    public static void paused(Runnable action) throws Exception {
        key(RIGHT_SOFT);
        waitUntil(() -> SheriffCanvas.mode == 0);
        action.run();
        key(FIRE);
    }

    /** Puts the player with its feet on tile row y of tile column x. */
    public static void place(int x, int y) {
        Level.playerX = Level.prevPlayerX = x << 10;
        Level.playerY = Level.prevPlayerY = y << 10;
        Level.playerVelX = Level.playerVelY = 0;
        Level.airTime = 0;
    }

    /** Moves the selection of the current menu to option and presses fire. */
    public static void choose(MenuOption option) throws InterruptedException {
        for (int i = 0; i < 10 && SheriffCanvas.currentScreen.getSelectedItem() != option; i++) {
            key(DOWN);
        }
        key(FIRE);
    }
}
