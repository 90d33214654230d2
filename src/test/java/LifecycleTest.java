/*
 * Exercises pausing and the canvas repaint thread. hideAndShow calls the canvas's private
 * hideNotify and showNotify by reflection, then the MIDlet's pauseApp and startApp, checking the
 * shared CMainApp.paused flag after each call. It then holds the frame loop again so that the test
 * keeps driving frames. The text panel is also run on its own to check wrapping and scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class LifecycleTest {
    private static void hideAndShow() throws Exception {
        RepaintCanvas canvas = Emulator.game().canvas;
        CMainApp.paused = false;
        Method hide = RepaintCanvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(canvas);
        assertTrue(CMainApp.paused);
        Method show = RepaintCanvas.class.getDeclaredMethod("showNotify");
        show.setAccessible(true);
        show.invoke(canvas);
        assertFalse(CMainApp.paused);
        CMainApp.instance.pauseApp();
        assertTrue(CMainApp.paused);
        CMainApp.instance.startApp();
        // Restores the paused flag that Emulator set at start and that showNotify cleared, so only
        // the test ticks frames.
        CMainApp.paused = true;
    }

    @Test
    public void everyScreenGoesOnAfterTheGameIsHiddenAndShown() throws Exception {
        Emulator.open(new IntroScreen());
        // Thirty plus thirty-four ticks make the 64 frames after which the intro gives way to the
        // menu, with a hide and show in between.
        Emulator.tick(30);
        hideAndShow();
        Emulator.tick(34);
        GameScreen menu = (GameScreen) CMainApp.activeScreen;
        Emulator.tick(5);
        hideAndShow();
        // The first FIRE picks New Game and the second takes the first difficulty into the shop.
        Emulator.press(Emulator.FIRE);
        Emulator.tick(12);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(10);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
        // Once the shop is active, the menu's softKeys field is null.
        assertEquals(null, Emulator.field(menu, "softKeys"));
        hideAndShow();
        Emulator.tick(5);
        Emulator.press(Emulator.RIGHT);
        // The shop opens on tab 4, so one RIGHT gives tab 5.
        assertEquals(5, Emulator.field(CMainApp.activeScreen, "mode"));
    }

    @Test
    public void aStoppedLoopEndsWhenTheLoopIsStartedAgain() throws Exception {
        RepaintCanvas canvas = Emulator.game().canvas;
        Thread old = (Thread) Emulator.field(canvas, "repaintThread");
        canvas.stopThread();
        canvas.startThread();
        // Waits up to two seconds for the replaced thread to end.
        old.join(2000);
        assertFalse(old.isAlive());
        assertTrue(((Thread) Emulator.field(canvas, "repaintThread")).isAlive());
    }

    @Test
    public void thePanelWrapsLongTextAndScrollsWithinItsLines() {
        Emulator.game();
        PanelLayer panel = new PanelLayer();
        // The panel is three font lines high plus four pixels, so the test expects at most three
        // lines to show and the top line to stop at size minus 3.
        panel.setLayout(-50, 0, 100, 4 + 3 * Renderer.getFontHeight(), 2, 2);
        panel.setFont(Renderer.getFont());
        panel.addLine(TextLoader.getText(1308));
        Vector lines = (Vector) Emulator.field(panel, "lines");
        assertTrue(lines.size() > 1);
        // Pads the panel to at least five lines, so that scrolling has room to move.
        while (lines.size() < 5) {
            panel.addLine(TextLoader.getText(1301));
        }
        assertEquals(0, panel.scroll);
        assertTrue(panel.handleKey(0, Emulator.UP));
        assertEquals(0, Emulator.field(panel, "top"));
        for (int i = 0; i < 5; i++) {
            panel.handleKey(0, Emulator.DOWN);
        }
        assertEquals(lines.size() - 3, Emulator.field(panel, "top"));
        assertFalse(panel.handleKey(0, Emulator.LEFT_SOFT));
        panel.draw();
        panel.clear();
        assertEquals(0, lines.size());
    }
}
