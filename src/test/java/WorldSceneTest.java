/*
 * Plays stages in WorldScene on a fresh Normal player with 100 money. Stages are opened directly,
 * and the hero is engine.player, whose position and heading the tests set before checking. Input
 * goes through CMainApp.handleInput: press sends phases 0, 1 and 2 and then ticks once, while hold
 * sends 0 and 1, ticks, and only then sends 2. Actors are looked up in engine.scene, and popups
 * are matched by identity against TextLoader arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WorldSceneTest {
    private WorldScene world;
    private GameEngine engine;
    private PlayerData player;
    private MapActor hero;

    @Before
    public void newPlayer() {
        engine = Emulator.game().app;
        player = Emulator.newPlayer();
        player.money = 100;
    }

    private void startStage(int stage) {
        world = new WorldScene();
        world.stage = stage;
        Emulator.open(world);
        // Four frames bring the scene past loading into state 1, as the loading test shows.
        Emulator.tick(4);
        hero = engine.player;
    }

    /**
     * Unlike Emulator.press, phase 2 is sent only after the given ticks, so the action is in
     * effect for all of them.
     */
    private void hold(int action, int ticks) {
        CMainApp.handleInput(0, action);
        CMainApp.handleInput(1, action);
        Emulator.tick(ticks);
        CMainApp.handleInput(2, action);
    }

    private void placeHero(int x, int y, int heading) {
        hero.posX = x;
        hero.posY = y;
        hero.heading = (short) heading;
        // One tick lets the new placement take effect before the next input.
        Emulator.tick(1);
    }

    /**
     * Counts down n over the actors of kind 4 whose unit type is a soldier, in actor order, and
     * returns null when there are fewer than n + 1.
     */
    private Actor soldier(int n) {
        for (int i = 0; i < engine.scene.actorCount; i++) {
            Actor actor = engine.scene.actors[i];
            if (actor.kind == 4 && engine.unitTypes[actor.defIndex].soldier && n-- == 0) {
                return actor;
            }
        }
        return null;
    }

    private short[] popup() {
        return (short[]) Emulator.field(world, "popupText");
    }

    private void waitForPopup(int textId) {
        // Compares by reference, so the popup must be the very array TextLoader returns for that
        // id. After 40 ticks without it, the assertion fails; otherwise 21 more frames run before
        // returning.
        for (int i = 0; i < 40 && popup() != TextLoader.getText(textId); i++) {
            Emulator.tick(1);
        }
        assertSame(TextLoader.getText(textId), popup());
        Emulator.tick(21);
    }

    private void shoot(Actor target) {
        // Puts the hero 80 units west of the target at heading 0, fires once and allows ten
        // frames.
        placeHero(target.posX - 80, target.posY, 0);
        Emulator.press(21);
        Emulator.tick(10);
    }

    private void killAllSoldiers() {
        // Loops because the killed count only rises as ticks run. Each pass gives every soldier
        // found hp 0, state 0x1000 and timer 10.
        while (engine.scene.soldiersKilled < engine.scene.soldierCount) {
            Actor s;
            for (int i = 0; (s = soldier(i)) != null; i++) {
                s.hp = 0;
                s.state = 0x1000;
                s.timer = 10;
            }
            Emulator.tick(1);
        }
    }

    @Test
    public void loadingPlacesTheShopsPlayerAtTheSpawn() {
        player.difficulty = 2;
        player.ownedWeapons[3] = 1;
        player.ownedItems[1] = 1;
        world = new WorldScene();
        Emulator.open(world);
        // Three ticks leave the scene in state 0; the fourth moves it to state 1 with the hero at
        // the spawn (96, 96), heading 45.
        Emulator.tick(3);
        assertEquals(0, world.state);
        Emulator.tick(1);
        assertEquals(1, world.state);
        hero = engine.player;
        assertEquals(96, hero.posX);
        assertEquals(96, hero.posY);
        assertEquals(45, hero.heading);
        assertEquals(2, hero.difficulty);
        assertEquals(1, hero.ownedWeapons[3]);
        assertEquals(engine.itemDefs[1].armour, hero.maxArmour);
        // Maximum health is the engine's player health times the percent for difficulty 2.
        assertEquals(engine.playerHealth.x * engine.actorDefs[2].healthPercent, hero.maxHp);
    }

    @Test
    public void arrowsWalkAndTurnAndStepAsideWhileWallsBlock() {
        startStage(0);
        placeHero(200, 200, 270);
        // Holding UP for five ticks at heading 270 moves posY from 200 to 170. LEFT turns the hero
        // to 230, RIGHT turns him back to 270, and action 4 moves posX from 200 to 230.
        hold(16, 5);
        assertEquals(200, hero.posX);
        assertEquals(170, hero.posY);
        hold(14, 5);
        assertEquals(230, hero.heading);
        hold(15, 5);
        assertEquals(270, hero.heading);
        hold(4, 5);
        assertEquals(230, hero.posX);
        placeHero(100, 300, 180);
        // Walking twenty ticks at heading 180 from x 100 must end with posX from 64 up to 99.
        hold(16, 20);
        assertTrue(hero.posX >= 64);
        assertTrue(hero.posX < 100);
    }

    @Test
    public void fireKillsASoldierInSightAndCountsKillsHeadshotsAndMoney() {
        startStage(0);
        Actor target = soldier(1);
        shoot(target);
        // After the shot, the second soldier is in state 16384, and the hero has one kill, one
        // headshot and 100 plus three times unit type 0's bounty.
        assertEquals(16384, target.state);
        assertEquals(1, hero.kills);
        assertEquals(1, hero.headshots);
        assertEquals(100 + engine.unitTypes[0].bounty * 3, hero.money);
        assertEquals(1, engine.scene.soldiersKilled);
    }

    @Test
    public void starAndHashSwitchAmongOwnedWeaponsAndAScopeZooms() {
        player.ownedWeapons[4] = 1;
        startStage(0);
        // Code 11 switches from weapon 1 to the owned weapon 4 and code 12 switches back. With
        // weapon 4, FIRE gives zoom 1, UP gives 2, and two DOWNs give 0 with the focal length
        // restored.
        assertEquals(1, hero.weapon);
        Emulator.press(11);
        Emulator.tick(4);
        assertEquals(4, hero.weapon);
        Emulator.press(12);
        Emulator.tick(4);
        assertEquals(1, hero.weapon);
        Emulator.press(11);
        Emulator.tick(4);
        placeHero(300, 100, 90);
        Emulator.press(21);
        assertEquals(1, hero.zoom);
        Emulator.press(16);
        assertEquals(2, hero.zoom);
        Emulator.press(17, 17);
        assertEquals(0, hero.zoom);
        assertEquals(engine.tuning.focalLength, engine.tuning.focal);
    }

    @Test
    public void enemyHitsTakeTheArmourFirstThenHealthWithAFlash() {
        // Item 2 is owned and the hero stands 100 units west of the second soldier at heading 180.
        // One shared counter caps the three waits at 300, 600 and 900 ticks in total.
        player.ownedItems[2] = 1;
        startStage(0);
        Actor shooter = soldier(1);
        placeHero(shooter.posX - 100, shooter.posY, 180);
        int ticks = 0;
        while (hero.armour == hero.maxArmour && ticks++ < 300) {
            Emulator.tick(1);
        }
        assertTrue(hero.armour < hero.maxArmour);
        assertEquals(hero.maxHp, hero.hp);
        // After the first hit, bit 0x1000 of heldKeys is set while hp is still full.
        assertEquals(0x1000, hero.heldKeys & 0x1000);
        while (hero.armour > 0 && ticks++ < 600) {
            Emulator.tick(1);
        }
        while (hero.hp == hero.maxHp && ticks++ < 900) {
            Emulator.tick(1);
        }
        assertTrue(hero.hp < hero.maxHp);
        assertTrue(hero.damageTaken > 0);
    }

    @Test
    public void seventTogglesTheCamouflageThatKeepsSoldiersAsleep() {
        // With item 3 owned, code 8 shows text 3012 and the first soldier stays untriggered 100
        // units away. Code 8 again shows 3013, and two ticks later the soldier is triggered.
        player.ownedItems[3] = 1;
        startStage(0);
        Emulator.press(8);
        assertSame(TextLoader.getText(3012), popup());
        Emulator.tick(21);
        Actor guard = soldier(0);
        placeHero(guard.posX - 100, guard.posY, 180);
        Emulator.tick(5);
        assertFalse(guard.triggered);
        Emulator.press(8);
        waitForPopup(3013);
        Emulator.tick(2);
        assertTrue(guard.triggered);
    }

    @Test
    public void killingEverySoldierWinsAndTheResultsPayOutInTheShop() {
        startStage(2);
        // Only soldier 0 is shot; the rest are marked dead directly, which is why kills and
        // headshots end at 1.
        shoot(soldier(0));
        killAllSoldiers();
        waitForPopup(3008);
        Emulator.tick(1);
        assertEquals(6, world.state);
        // In state 6, LEFT_SOFT takes the results to the shop.
        Emulator.press(13);
        Emulator.tick(5);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
        // The final money is the starting 100, plus three times the bounty for the one shot, plus
        // the scene reward scaled by difficulty 1's percent.
        int reward = engine.scene.reward * engine.actorDefs[1].rewardPercent / 100;
        assertEquals(100 + engine.unitTypes[0].bounty * 3 + reward, player.money);
        assertEquals(1, player.kills);
        assertEquals(1, player.headshots);
        assertEquals(1, player.experience);
        // Stage 2 goes from 1 to 2, and stages 3, 4 and 5 go from 0 to 1.
        assertEquals("[1, 1, 2, 1, 1, 1, 0, 0, 0, 0]", java.util.Arrays.toString(player.stageStates));
    }

    @Test
    public void reachingEveryObjectWinsAModeOneStage() {
        startStage(1);
        for (int n = 0; n < engine.scene.goalCount; n++) {
            Actor goal = null;
            // Picks the first non-soldier actor of kind 4 that is not yet in state 32768, the
            // state a reached goal is left in.
            for (int i = 0; goal == null; i++) {
                Actor a = engine.scene.actors[i];
                if (a.kind == 4 && !engine.unitTypes[a.defIndex].soldier && a.state != 32768) {
                    goal = a;
                }
            }
            // Clears keys still held from the previous goal's hold.
            hero.heldKeys = 0;
            // A goal past x 200 gets the hero 40 units west of it at heading 0; any other goal
            // gets him 40 units east at heading 180.
            int side = goal.posX > 200 ? -40 : 40;
            placeHero(goal.posX + side, goal.posY, side < 0 ? 0 : 180);
            hold(16, 3);
            waitForPopup(3004);
            assertEquals(32768, goal.state);
        }
        waitForPopup(3010);
        Emulator.tick(1);
        assertEquals(6, world.state);
    }

    @Test
    public void leavingTheBoundsIsRefused() {
        startStage(1);
        // The hero starts 20 units short of the east edge; holding UP moves him to east - 17,
        // where he stops with text 3003.
        int east = engine.scene.boundLeft + engine.scene.boundWidth;
        placeHero(east - 20, 300, 0);
        hold(16, 3);
        assertSame(TextLoader.getText(3003), popup());
        assertEquals(east - 17, hero.posX);
    }

    @Test
    public void lastingUntilTheTimeIsUpWinsAModeFourStage() {
        startStage(4);
        // A huge hp keeps the hero alive, and elapsed time one short of the limit makes the next
        // tick reach it.
        hero.hp = 1 << 20;
        engine.scene.elapsedTicks = engine.scene.timeLimit - 1;
        waitForPopup(3001);
        Emulator.tick(1);
        assertEquals(6, world.state);
    }

    @Test
    public void timeUpOrDeathLosesAndReturnsToTheShopWithNothingGained() {
        startStage(0);
        engine.scene.elapsedTicks = engine.scene.timeLimit - 1;
        // The hero's 5000 never reaches the shop's player: money stays 100 and stageStates[3]
        // stays 0.
        hero.money = 5000;
        waitForPopup(3002);
        Emulator.tick(9);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
        assertEquals(100, player.money);
        assertEquals(0, player.stageStates[3]);
        startStage(0);
        // Zero hp with frame 0 brings the death popup 3007.
        hero.hp = 0;
        hero.frame = 0;
        waitForPopup(3007);
        Emulator.tick(9);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
    }

    @Test
    public void zeroOpensTheMapWhereHeldArrowsPan() {
        startStage(0);
        Emulator.press(1);
        assertEquals(5, world.state);
        int cameraX = (Integer) Emulator.field(world, "cameraX");
        // Holding RIGHT for two ticks moves the map camera by 16.
        CMainApp.handleInput(1, 15);
        Emulator.tick(2);
        CMainApp.handleInput(2, 15);
        assertEquals(cameraX + 16, Emulator.field(world, "cameraX"));
        Emulator.press(1);
        assertEquals(1, world.state);
    }

    @Test
    public void thePauseMenuResumesHelpsAndQuits() {
        startStage(0);
        hold(16, 2);
        Emulator.press(20);
        assertEquals(2, world.state);
        // Opening the pause menu, state 2, clears the low six bits of heldKeys that the held UP
        // left.
        assertEquals(0, hero.heldKeys & 0x3f);
        Emulator.press(20);
        assertEquals(1, world.state);
        // pauseApp with paused false also puts the scene in state 2; paused is then set back so
        // that the test keeps control of frames.
        CMainApp.paused = false;
        CMainApp.instance.pauseApp();
        assertEquals(2, world.state);
        CMainApp.paused = true;
        // DOWN and FIRE open a text, shown by inText. RIGHT_SOFT closes it, and DOWN then FIRE
        // again leave for the shop.
        Emulator.press(17);
        Emulator.tick(4);
        Emulator.press(21);
        assertTrue((Boolean) Emulator.field(world, "inText"));
        Emulator.press(20);
        Emulator.press(17);
        Emulator.tick(4);
        Emulator.press(21);
        Emulator.tick(5);
        assertTrue(CMainApp.activeScreen instanceof ShopScreen);
        startStage(0);
        // In a new stage, LEFT_SOFT, then UP and FIRE go to the main menu, and stageStates[0] is
        // still nonzero.
        Emulator.press(13, 16);
        Emulator.tick(4);
        Emulator.press(21);
        Emulator.tick(5);
        assertTrue(CMainApp.activeScreen instanceof GameScreen);
        assertNotEquals(0, player.stageStates[0]);
    }
}
