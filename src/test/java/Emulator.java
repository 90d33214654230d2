import javax.microedition.lcdui.Image;

// Test helper: starts the game once in MicroEmulator's headless host, in this class loader, with the frame loop
// held, so that each test ticks, draws and presses keys itself.
final class Emulator {
    /**
     * Action codes as CMainApp.handleInput takes them; the tests also pass some of these as bare
     * numbers.
     */
    static final int UP = 16, DOWN = 17, LEFT = 14, RIGHT = 15, FIRE = 21, LEFT_SOFT = 13, RIGHT_SOFT = 20;
    /**
     * Runs once per class loader, so every test shares one game, its player data and its record
     * store.
     */
    private static final Image SCREEN = start();

    private static Image start() {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "CMainApp"});
        // Waits at most 200 × 50 ms, about 10 s, for the game to be up, and goes on even if it
        // never is.
        for (int i = 0; i < 200 && (CMainApp.instance == null || CMainApp.activeScreen == null); i++) {
            sleep(50);
        }
        // Holds the game's own frame loop so that only tick() advances frames and the tests stay
        // deterministic.
        CMainApp.paused = true;
        sleep(200);
        Image screen = Image.createImage(176, 220);
        // Frames are drawn into this 176 × 220 image instead of the device canvas; both sizes must
        // agree.
        Renderer.setTarget(screen.getGraphics(), 176, 220);
        return screen;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // the screen now, after it has been drawn once
    static BaseScreen screen() {
        if (SCREEN == null) {
            throw new IllegalStateException();
        }
        CMainApp.paintFrame();
        return CMainApp.activeScreen;
    }

    static CMainApp game() {
        screen();
        return CMainApp.instance;
    }

    // a new game's player on Normal, as the game's shop holds it
    static PlayerData newPlayer() {
        // Replaces the game's player outright, so nothing from an earlier test carries over.
        PlayerData player = game().playerData = new PlayerData();
        player.present = true;
        player.difficulty = 1;
        // Stages 0 to 2 open and weapons 0 and 1 owned, the same state a New Game gives.
        player.stageStates[0] = player.stageStates[1] = player.stageStates[2] = 1;
        player.ownedWeapons[0] = player.ownedWeapons[1] = 1;
        return player;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            CMainApp.updateFrame();
            // Every tick is one update followed by one paint.
            screen();
        }
    }

    static void press(int... actions) {
        for (int action : actions) {
            screen();
            // The same three calls that hold() splits around its ticks, sent together here so that
            // the key goes down and up before one frame.
            CMainApp.handleInput(0, action);
            CMainApp.handleInput(1, action);
            CMainApp.handleInput(2, action);
            tick(1);
        }
    }

    // a private field of the game's own, read as the screen holds it
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            // Walks up the superclasses until one declares the name; an unknown name ends in a
            // NullPointerException once it passes Object.
            while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
                type = type.getSuperclass();
            }
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing is drawn until the next screen() or tick().
     */
    static <T extends BaseScreen> T open(T screen) {
        CMainApp.activeScreen = screen;
        screen.start();
        return screen;
    }
}
