/*
 * Drives the main menu through the emulator. Each test opens a fresh GameScreen, moves its
 * carousel with key presses and reads the screen's private menu, state, panel and confirmingExit
 * fields by reflection. The choose helper picks an item by pressing DOWN from the top and then
 * FIRE, and ticks enough frames for the slides to settle before the next assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {
    private GameScreen menu;

    @Before
    public void openMainMenu() {
        // The menu is made the active screen directly and given five frames, so every test starts
        // with the carousel on item 0.
        menu = Emulator.open(new GameScreen());
        Emulator.tick(5);
    }

    private CarouselMenu carousel() {
        return (CarouselMenu) Emulator.field(menu, "menu");
    }

    private int state() {
        return (Integer) Emulator.field(menu, "state");
    }

    /**
     * Counts DOWN presses from item 0, so it is only right when the carousel is at the top. Four
     * ticks follow each step and twelve follow FIRE, letting the carousel and any slide that opens
     * come to rest.
     */
    private void choose(int item) {
        for (int i = 0; i < item; i++) {
            Emulator.press(Emulator.DOWN);
            Emulator.tick(4);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.tick(12);
    }

    @Test
    public void upAndDownWrapAroundTheFiveItems() {
        Emulator.press(Emulator.UP);
        // UP from item 0 wraps to the last of the five items, index 4, and two DOWNs then go 4, 0,
        // 1.
        assertEquals(4, carousel().selectedIndex);
        Emulator.tick(4);
        Emulator.press(Emulator.DOWN);
        Emulator.tick(4);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, carousel().selectedIndex);
    }

    @Test
    public void newGameOpensTheShopWithAFreshPlayerOfTheChosenDifficulty() {
        // Money is set before New Game, so the later check for 0 shows that the shop gets a new
        // PlayerData rather than the old one.
        CMainApp.instance.playerData.money = 500;
        choose(0);
        assertEquals(3, state());
        // State 3 is the difficulty choice: two DOWNs from the first difficulty and then LEFT_SOFT
        // confirm difficulty 2.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
        Emulator.tick(10);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
        PlayerData player = CMainApp.instance.playerData;
        assertEquals(2, player.difficulty);
        assertEquals(0, player.money);
        assertEquals("[1, 1, 1, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(player.stageStates));
        assertEquals("[1, 1, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(player.ownedWeapons));
    }

    @Test
    public void theRightSoftKeySlidesTheDifficultiesOut() {
        choose(0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.tick(12);
        // Backing out with RIGHT_SOFT returns to state 0 with New Game still selected and the menu
        // still active.
        assertEquals(0, state());
        assertEquals(0, carousel().selectedIndex);
        assertSame(menu, CMainApp.activeScreen);
    }

    @Test
    public void loadGameCopiesASavedSlotAndIgnoresAnEmptyOne() {
        // Slot 0 keeps present false, so FIRE on it must leave the menu in place; slot 1 is
        // filled, and its fields should reach the shop's player.
        PlayerData[] units = CMainApp.instance.slots;
        units[0] = new PlayerData();
        units[1] = new PlayerData();
        units[1].present = true;
        units[1].difficulty = 3;
        units[1].money = 4321;
        units[1].stageStates[5] = 2;
        choose(1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(10);
        assertSame(menu, CMainApp.activeScreen);
        Emulator.press(Emulator.DOWN);
        Emulator.tick(4);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(10);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
        assertEquals(3, CMainApp.instance.playerData.difficulty);
        assertEquals(4321, CMainApp.instance.playerData.money);
        assertEquals(2, CMainApp.instance.playerData.stageStates[5]);
    }

    @Test
    public void helpAndAboutSlideInAndOutAgain() {
        for (int item = 2; item <= 3; item++) {
            choose(item);
            PanelLayer panel = (PanelLayer) Emulator.field(menu, "panel");
            assertTrue(panel.visible);
            // A fully shown panel has its scroll equal to the screen width.
            assertEquals(Renderer.getWidth(), panel.scroll);
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.tick(12);
            assertFalse(panel.visible);
            assertEquals(0, state());
            assertEquals(item, carousel().selectedIndex);
            // Two UPs take the selection from 2 back to 0, so the next choose(3) counts from the
            // top.
            Emulator.press(Emulator.UP, Emulator.UP);
            Emulator.tick(8);
        }
    }

    @Test
    public void exitAsksFirstAndTheLeftSoftKeyStays() {
        choose(4);
        // Exit raises a confirmation instead of leaving. LEFT_SOFT drops it, RIGHT_SOFT raises it
        // again, and a second LEFT_SOFT still leaves the menu active.
        assertTrue((Boolean) Emulator.field(menu, "confirmingExit"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse((Boolean) Emulator.field(menu, "confirmingExit"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue((Boolean) Emulator.field(menu, "confirmingExit"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(menu, CMainApp.activeScreen);
    }
}
