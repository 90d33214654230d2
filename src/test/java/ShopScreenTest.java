/*
 * Drives the shop on a fresh Normal player from Emulator.newPlayer. Tabs are walked with RIGHT
 * presses, and purchases and saves are checked through the player's money and owned arrays. Popup
 * text is compared by content with strings loaded through TextLoader, while the mode, cursor,
 * scrollOffset and popup fields are read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShopScreenTest {
    private ShopScreen shop;
    private PlayerData player;
    private GameEngine engine;

    @Before
    public void openShop() {
        engine = Emulator.game().app;
        player = Emulator.newPlayer();
        shop = Emulator.open(new ShopScreen());
        Emulator.tick(5);
    }

    private int mode() {
        return (Integer) Emulator.field(shop, "mode");
    }

    private String popup() {
        // The popup array is read before the 25 frames run, so the result is what the last press
        // showed.
        short[] text = (short[]) Emulator.field(shop, "popupText");
        Emulator.tick(25);
        return text == null ? null : Renderer.toString(text, 0, -1);
    }


    private static String text(int id) {
        return Renderer.toString(TextLoader.getText(id), 0, -1);
    }

    private void tab(int mode) {
        // Loops until the mode matches, so it never ends for a mode the shop does not reach.
        while (mode() != mode) {
            Emulator.press(Emulator.RIGHT);
        }
    }

    @Test
    public void leftAndRightCycleTheSixTabs() {
        // Tabs wrap: going right runs 4, 5, 0, and LEFT from 0 gives 5.
        assertEquals(4, mode());
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(0, mode());
        Emulator.press(Emulator.LEFT);
        assertEquals(5, mode());
    }

    @Test
    public void statsShowTheRowsThatFitAndDoNotScrollPastThem() {
        player.kills = 0;
        tab(0);
        // With no kills, two DOWNs leave scrollOffset at 0. The lines after this only draw one
        // frame with nonzero stats and assert nothing.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(0, Emulator.field(shop, "scrollOffset"));
        player.kills = 4;
        player.headshots = 1;
        Emulator.tick(1);
    }

    @Test
    public void aWeaponIsBoughtOnlyWithEnoughMoneyAndOnlyOnce() {
        tab(1);
        // UP from the first weapon wraps the cursor to the last sprite definition.
        Emulator.press(Emulator.UP, Emulator.FIRE);
        int last = engine.spriteDefCount - 1;
        assertEquals(last, Emulator.field(shop, "cursor"));
        // The price is scaled by the shop percent for difficulty 1, the player's difficulty, and
        // integer division rounds it down.
        int cost = engine.spriteDefs[last].price * engine.actorDefs[1].shopPricePercent / 100;
        player.money = cost - 1;
        Emulator.press(Emulator.FIRE);
        assertEquals(text(2603), popup());
        assertEquals(cost - 1, player.money);
        assertEquals(0, player.ownedWeapons[last]);
        // Money of cost + 7 leaves exactly 7 after the purchase; a second purchase shows a
        // different text and takes nothing.
        player.money = cost + 7;
        Emulator.press(Emulator.FIRE);
        assertEquals(text(2602), popup());
        assertEquals(7, player.money);
        assertEquals(1, player.ownedWeapons[last]);
        Emulator.press(Emulator.FIRE);
        assertEquals(text(2601), popup());
        assertEquals(7, player.money);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(false, Emulator.field(shop, "inWeaponDetail"));
    }

    @Test
    public void armourIsBoughtAtTheDifficultysPrice() {
        player.difficulty = 3;
        tab(2);
        Emulator.press(Emulator.DOWN);
        // On difficulty 3 the price of item 1 rises above its base price, and paying exactly that
        // price leaves 0.
        int cost = engine.itemDefs[1].price * engine.actorDefs[3].shopPricePercent / 100;
        assertTrue(cost > engine.itemDefs[1].price);
        player.money = cost;
        Emulator.press(Emulator.FIRE);
        assertEquals(text(2602), popup());
        assertEquals(0, player.money);
        assertEquals(1, player.ownedItems[1]);
    }

    @Test
    public void saveWritesThePlayerIntoTheChosenSlotOfTheRecordStore() {
        player.money = 1234;
        player.kills = 9;
        player.stageStates[4] = 2;
        tab(3);
        // Two DOWNs from the first slot save into slot index 2, which is then read back from the
        // record store.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(text(6), popup());
        PlayerData saved = Settings.loadSlots()[2];
        assertTrue(saved.present);
        assertEquals(1234, saved.money);
        assertEquals(9, saved.kills);
        assertArrayEquals(player.stageStates, saved.stageStates);
        assertArrayEquals(player.ownedWeapons, saved.ownedWeapons);
    }

    @Test
    public void theBriefingStartsTheChosenStage() {
        // From the opening tab 4, DOWN and FIRE open the briefing for stage 1, and a second FIRE
        // starts that stage.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(true, Emulator.field(shop, "inStageBriefing"));
        Emulator.press(Emulator.FIRE);
        Emulator.tick(8);
        assertTrue(CMainApp.activeScreen instanceof WorldScene);
        assertEquals(1, ((WorldScene) CMainApp.activeScreen).stage);
    }

    @Test
    public void exitFadesOutToTheMainMenu() {
        // FIRE on tab 5 reaches the main menu within four frames.
        tab(5);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(4);
        assertTrue(CMainApp.activeScreen instanceof GameScreen);
    }
}
