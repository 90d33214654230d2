/*
 * Tests the data layer. Unzip is checked against archives built with java.util.zip's raw Deflater.
 * The global data and all ten stages are loaded through GameEngine and checked for the fields the
 * shop and stages read. A second copy of the game classes loads its resources through a stream
 * that gives at most 50 bytes a read, and its values are compared with those of the normally
 * loaded engine. The numeric helpers in TextLoader and Trig are checked on worked values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class DataTest {
    // zip local entries, with the sizes in their headers
    private static byte[] zip(int method, String[] names, byte[][] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            byte[] packed = data[i];
            if (method == 8) {
                // Level 9 with nowrap true makes raw deflate data with no zlib header, the form a
                // zip entry holds.
                Deflater deflater = new Deflater(9, true);
                deflater.setInput(data[i]);
                deflater.finish();
                // The buffer has 64 bytes to spare, so even random data, which deflate stores with
                // a small overhead, fits in one call.
                byte[] buf = new byte[data[i].length + 64];
                packed = Arrays.copyOf(buf, deflater.deflate(buf));
            }
            ByteBuffer header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
            // In order: signature, version, flags, method, time and date as one zero int, a zero
            // CRC, packed size, full size, name length and a zero extra length, 30 bytes in all.
            header.putInt(0x04034b50).putShort((short) 20).putShort((short) 0).putShort((short) method).putInt(0).putInt(0)
                    .putInt(packed.length).putInt(data[i].length).putShort((short) names[i].length()).putShort((short) 0);
            out.write(header.array());
            out.write(names[i].getBytes());
            out.write(packed);
        }
        return out.toByteArray();
    }

    @Test
    public void unzipReadsStoredAndDeflatedEntriesByName() throws Exception {
        // A fixed seed makes the noise and the text the same on every run.
        Random random = new Random(7);
        byte[] noise = new byte[3000];
        random.nextBytes(noise);
        byte[] text = new byte[20000];
        for (int i = 0; i < text.length; i++) {
            // Repeats a 37-character sentence and puts a random character of it at each multiple
            // of 37, so deflate finds long back references across the 20000 bytes.
            text[i] = (byte) "the map, the walls and the soldiers. ".charAt(i % 37 == 0 ? random.nextInt(37) : i % 37);
        }
        byte[][] data = {noise, text, "short".getBytes()};
        String[] names = {"noise", "text", "short"};
        for (int method : new int[] {0, 8}) {
            byte[] archive = zip(method, names, data);
            // A null name returns the first entry, here noise, for both methods.
            assertArrayEquals(noise, Unzip.extract(archive, archive.length, null));
            for (int i = 0; i < names.length; i++) {
                assertArrayEquals(data[i], Unzip.extract(archive, archive.length, names[i]));
            }
            // An absent name walks past every entry and returns null.
            assertNull(Unzip.extract(archive, archive.length, "missing"));
        }
    }

    @Test
    public void everySceneLoadsAWinnableWalledStage() {
        GameEngine engine = Emulator.game().app;
        boolean[] modes = new boolean[5];
        for (int stage = 0; stage < 10; stage++) {
            engine.loadScene(stage);
            GameMap map = engine.scene;
            // Marks each objective seen; the final check needs all five values, 0 to 4, among the
            // ten stages.
            modes[map.objective] = true;
            // The spawn point must lie more than 16 pixels inside the stage bounds on both axes.
            assertTrue(map.boundLeft + 16 < map.spawnX && map.spawnX < map.boundLeft + map.boundWidth - 16);
            assertTrue(map.boundTop + 16 < map.spawnY && map.spawnY < map.boundTop + map.boundHeight - 16);
            assertTrue(map.timeLimit > 0);
            engine.initMap();
            assertTrue(map.soldierCount > 0);
            // Objectives 1 to 3 must come with at least one goal, and the others with none.
            assertEquals(map.objective >= 1 && map.objective <= 3, map.goalCount > 0);
            for (int i = 0; i < map.actorCount; i++) {
                Actor actor = map.actors[i];
                // Actors of kind 4 must stand more than 16 pixels inside the horizontal bounds.
                if (actor.kind == 4) {
                    assertTrue(actor.posX > map.boundLeft + 16 && actor.posX < map.boundLeft + map.boundWidth - 16);
                }
            }
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true}, modes);
    }

    @Test
    public void theGlobalDataFillsEveryFieldThatTheShopAndStagesRead() {
        GameEngine engine = Emulator.game().app;
        assertEquals(4, engine.actorDefs.length);
        for (ActorDef row : engine.actorDefs) {
            assertTrue(row.healthPercent > 0 && row.regenPercent > 0 && row.shopPricePercent > 0 && row.rewardPercent > 0);
        }
        for (int i = 0; i < engine.spriteDefCount; i++) {
            SpriteDef weapon = engine.spriteDefs[i];
            assertTrue(weapon.damageBase > 0 && weapon.maxRange > 0 && weapon.fireDelay > 0 && weapon.extraFrames[0] > 0
                    && weapon.aimAngle > 0 && weapon.swayFrames > 0 && weapon.recoilFrames > 0);
            assertEquals(i > 0, weapon.price > 0);
            // Each weapon needs non-empty texts at 1601 + i and 1701 + i, and each item needs one
            // at 1801 + i.
            assertTrue(TextLoader.getText(1601 + i).length > 0 && TextLoader.getText(1701 + i).length > 0);
        }
        for (int i = 0; i < engine.itemDefCount; i++) {
            assertTrue(engine.itemDefs[i].armour > 0 && engine.itemDefs[i].price > 0);
            assertTrue(TextLoader.getText(1801 + i).length > 0);
        }
        assertTrue(engine.playerHealth.x > 0 && engine.playerHealth.y > 0 && engine.tuning.focalLength > 0);
    }

    // loads the game's classes anew, and hands out their resources a few bytes a read, as a phone's jar may
    private static final class ChunkedLoader extends ClassLoader {
        ChunkedLoader() {
            super(DataTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Names without a dot are defined anew here, so the classes they refer to and their
            // resource reads go through this loader; all other names go to the parent.
            InputStream in = name.contains(".") ? null : getParent().getResourceAsStream(name + ".class");
            if (in == null) {
                return super.loadClass(name, resolve);
            }
            try {
                byte[] code = readAll(in);
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public int read(byte[] b, int off, int len) throws IOException {
                    // Caps each bulk read at 50 bytes, so the code reading a resource has to loop
                    // until it has every byte.
                    return super.read(b, off, Math.min(len, 50));
                }
            };
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void globalDataAndScenesLoadWholeFromAStreamThatDeliversThemInChunks() throws Exception {
        GameEngine engine = Emulator.game().app;
        Class<?> type = new ChunkedLoader().loadClass("GameEngine");
        // The class must come from ChunkedLoader, not from the test's own loader.
        assertTrue(type != GameEngine.class);
        Object chunked = type.getConstructor().newInstance();
        type.getMethod("loadGlobalData").invoke(chunked);
        // Values from the chunked copy, read through Emulator.field, must equal those of the
        // engine loaded normally.
        assertEquals(engine.playerHealth.y, Emulator.field(Emulator.field(chunked, "playerHealth"), "y"));
        assertEquals(engine.actorDefs[3].rewardPercent, Emulator.field(((Object[]) Emulator.field(chunked, "actorDefs"))[3], "rewardPercent"));
        for (int stage = 0; stage < 10; stage++) {
            engine.loadScene(stage);
            type.getMethod("loadScene", int.class).invoke(chunked, stage);
            Object map = Emulator.field(chunked, "scene");
            assertEquals(engine.scene.timeLimit, Emulator.field(map, "timeLimit"));
            // The last actor of each stage sits at the end of the scene data, which is the first
            // part a short read would leave unfilled.
            Object last = ((Object[]) Emulator.field(map, "actors"))[engine.scene.actorCount - 1];
            assertEquals(engine.scene.actors[engine.scene.actorCount - 1].triggerWidth, Emulator.field(last, "triggerWidth"));
        }
    }

    @Test
    public void numbersAreFormattedWithSignAndPadding() {
        // -42 padded to four places puts the sign before the zeros, giving -0042; a negative digit
        // count adds no padding.
        assertEquals("-0042", Renderer.toString(TextLoader.formatNumber(-42, 4), 0, -1));
        assertEquals("1234", Renderer.toString(TextLoader.formatNumber(1234, -1), 0, -1));
        // An unknown id gives an empty text, not null.
        assertEquals(0, TextLoader.getText(99999).length);
    }


    @Test
    public void trigonometryCoversEveryQuadrant() {
        assertEquals(65536, Trig.cos(0));
        assertEquals(65536, Trig.sin(90));
        assertEquals(-65536, Trig.sin(-90));
        // 540 plus 90 folds to 270, so the cosine is -SIN[90] = -65536.
        assertEquals(-65536, Trig.cos(540));
        assertEquals(Trig.sin(30), Trig.sin(150));
        // A delta of 2 allows for the rounding in the 16.16 tables.
        assertEquals(65536, Trig.scaleOf(45), 2);
        assertEquals(0, Trig.angle(10, 0));
        assertEquals(450, Trig.angle(10, 10));
        assertEquals(900, Trig.angle(0, 5));
        assertEquals(1800, Trig.angle(-3, 0));
        assertEquals(2250, Trig.angle(-10, -10));
        // (1732, -1000) lies 30 degrees below the x axis, since 1000 / 1732 is about tan 30, so
        // the result is 3300 within one tenth.
        assertEquals(3600 - 300, Trig.angle(1732, -1000), 1);
        assertEquals(5, Trig.distance(-3, 4));
        // 30000 squared plus 40000 squared is 2500000000, beyond int, so this checks that the long
        // sum keeps the result 50000.
        assertEquals(50000, Trig.distance(30000, 40000));
    }
}
