/*
 * Boots the MIDlet. The constructor builds the canvas, image cache, renderer and text loader,
 * preloads four texts, reads settings and save slots, and then starts the intro screen as
 * activeScreen. Other classes reach this state through the static instance and activeScreen
 * fields. updateFrame, paintFrame and handleInput pass ticks, drawing and keys to activeScreen.
 * destroyApp tears everything down under the same class lock, and because it nulls the renderer,
 * cache and engine, those three calls return false afterwards.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMainApp extends MIDlet {
    /**
     * Set first in the constructor, before anything else runs. The static frame methods and other
     * screens use it to reach the app.
     */
    public static CMainApp instance;

    private Display display;
    public RepaintCanvas canvas;
    private ImageCache resources;
    private Renderer graphics;
    private TextLoader dataLoader;
    public PanelLayer panelLayer;
    public short[][] preloadedTexts = new short[3][];
    public short[] loadingText;
    public boolean loading = true;
    private boolean settingsOk = true;
    public PlayerData[] slots;
    public PlayerData playerData = new PlayerData();
    GameEngine app = new GameEngine();
    /**
     * The one screen that gets updates, paints and keys. A screen is replaced by releasing it,
     * assigning a new one and calling start on it.
     */
    public static BaseScreen activeScreen;
    /**
     * Counts updateFrame calls. If the increment overflows to a negative value, it is reset to 0,
     * so the count never goes negative.
     */
    private static int tickCount = 0;
    public static boolean paused = false;

    public CMainApp() {
        instance = this;
        display = Display.getDisplay(this);
        this.canvas = new RepaintCanvas();
        display.setCurrent(this.canvas);

        resources = new ImageCache();
        resources.initCache();

        graphics = new Renderer();
        Renderer.instance = graphics;

        dataLoader = new TextLoader();
        dataLoader.init();

        loadingText = TextLoader.getText(4);
        preloadedTexts[0] = TextLoader.getText(1);
        preloadedTexts[1] = TextLoader.getText(2);
        preloadedTexts[2] = TextLoader.getText(3);

        // Cleared before settings are read. setLoading later passes this flag and settingsOk to
        // Settings.apply.
        loading = false;
        settingsOk = Settings.load();
        slots = Settings.loadSlots();
        app.loadGlobalData();

        // Created last, so the intro screen starts with texts, images, settings and slots already
        // loaded.
        activeScreen = new IntroScreen();
        activeScreen.start();
    }
    public void startApp() {
        this.canvas.startThread();
        // startApp runs both on launch and on resume, and only the resume case has paused set.
        if (paused) paused = false;
    }
    public void pauseApp() {
        // The flag stops a repeated pauseApp from pausing the active screen twice.
        if (!paused) {
            paused = true;
            if (activeScreen != null) activeScreen.pause();
        }
    }
    public void destroyApp(boolean unconditional) {
        // the class's lock, which the frame, draw and key calls hold too
        synchronized (CMainApp.class) {
            // Once graphics, resources and app are null, paintFrame, updateFrame and handleInput
            // return false without touching a screen.
            if (activeScreen != null) {
                activeScreen.release();
                activeScreen = null;
            }
            if (panelLayer != null) {
                panelLayer.dispose();
                panelLayer = null;
            }
            if (app != null) {
                app.reset();
                app = null;
            }
            slots = null;
            if (dataLoader != null) {
                TextLoader.clear();
                dataLoader = null;
            }
            if (resources != null) {
                ImageCache.clearCache();
                resources = null;
            }
            if (graphics != null) {
                graphics = null;
            }
            if (this.canvas != null) {
                this.canvas.stopThread();
                this.canvas = null;
            }
        }
    }
    public static final boolean setLoading(boolean state) {
        instance.loading = state;
        return Settings.apply(instance.loading, instance.settingsOk);
    }
    public static final synchronized boolean paintFrame() {
        // All three checks fail after destroyApp. The return value tells the caller whether the
        // app is still live.
        if (instance.graphics != null && instance.resources != null && instance.app != null) {
            if (activeScreen != null) activeScreen.refresh();
            return true;
        }
        return false;
    }
    public static final synchronized boolean updateFrame() {
        if (instance.graphics != null && instance.resources != null && instance.app != null) {
            tickCount++;
            if (tickCount < 0) tickCount = 0;
            if (activeScreen != null) activeScreen.update();
            return true;
        }
        return false;
    }
    public static final synchronized boolean handleInput(int type, int action) {
        if (instance.graphics != null && instance.resources != null && instance.app != null) {
            if (activeScreen != null) activeScreen.handleKey(type, action);
            return true;
        }
        return false;
    }
}
