// The lifecycle that the four screens share: entered, ticked, drawn, keys, a fade that ends in the
// step hook, a message box, hidden or paused, and left.
public abstract class BaseScreen {
    protected int ticks;
    protected int phase;
    private int fadeType;
    private int fadeLength;
    private int fadeTicks;
    private int fadeStep;
    private boolean fadeDrawn;
    private short[] popupText;
    private int popupTicks;

    protected abstract boolean onPause();

    protected abstract boolean reset();

    protected abstract boolean paint();

    protected abstract boolean tick();

    protected abstract boolean onKeyPressed(int type, int key);

    protected abstract boolean onExit();

    protected abstract boolean onStep();

    /**
     * The fade and message box are cleared before reset, so a screen entered again starts with
     * neither up and reset may open its own.
     */
    public final void start() {
        ticks = 0;
        phase = 0;
        fadeType = 0;
        popupText = null;
        reset();
    }

    public final void release() {
        onExit();
    }

    public final void pause() {
        onPause();
    }

    public final void refresh() {
        paint();
        int w = Renderer.getWidth();
        int h = Renderer.getHeight();
        if (fadeType != 0 && fadeDrawn) {
            // A fade in starts fully shut and opens, a fade out closes. For example, a fade out
            // with length 10 at tick 4 and h 200 gives bars of 100 * 4 / 10 = 40 pixels. A drawn
            // fade needs a duration above 0.
            int shut = fadeType == 1 ? fadeLength - fadeTicks : fadeTicks;
            int bar = (h / 2) * shut / fadeLength;
            Renderer.fillRect(0, 0, w, bar, 0);
            Renderer.fillRect(0, h - bar, w, bar, 0);
        }
        if (popupText != null) {
            int textW = Renderer.textWidth(popupText);
            int boxH = Renderer.getFontHeight() + 8;
            // White box first, then black one pixel inside it, which leaves a one-pixel white
            // border.
            Renderer.fillRect((w - textW) / 2 - 6, (h - boxH) / 2, textW + 12, boxH, 0xFFFFFF);
            Renderer.fillRect((w - textW) / 2 - 5, (h - boxH) / 2 + 1, textW + 10, boxH - 2, 0);
            Renderer.drawText(popupText, 0, -1, (w - textW) / 2, (h - boxH) / 2 + 4, 0xFFFFFF);
        }
    }

    // a message box or a fade holds the screen's own ticks; a fade out ends in the step hook
    public final void update() {
        if (popupText != null) {
            if (--popupTicks <= 0) {
                popupText = null;
            }
            return;
        }
        if (fadeType != 0) {
            if (++fadeTicks >= fadeLength) {
                int type = fadeType;
                // Cleared before onStep, so the hook can start another transition without it being
                // wiped afterwards.
                fadeType = 0;
                if (type == 2) {
                    phase = fadeStep;
                    onStep();
                }
            }
            return;
        }
        tick();
    }

    // presses wait while a message box or a fade is up; releases always pass
    public final void handleKey(int type, int key) {
        if (type == 2 || (popupText == null && fadeType == 0)) {
            onKeyPressed(type, key);
        }
    }

    // type 1 fades in, type 2 fades out and then runs the step hook with step
    protected final void transition(int type, int duration, int step, boolean fade) {
        // A new transition replaces any fade under way, and counts again from tick 0.
        fadeType = type;
        fadeLength = duration;
        fadeTicks = 0;
        fadeStep = step;
        fadeDrawn = fade;
    }

    // a message box with the text textId, shown for duration * 5 ticks
    protected final void showPopup(int type, int duration, int textId) {
        // An unknown id gives an empty text, which shows as an empty box.
        popupText = TextLoader.getText(textId);
        popupTicks = duration * 5;
    }
}
