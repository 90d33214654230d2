import java.io.InputStream;
import java.util.Random;

public final class GameEngine {
    boolean dirty;
    /**
     * Weapon definitions, indexed by player.weapon and cycled through by onKey; loadGlobalData
     * creates spriteDefCount of them, each from a 156-byte record.
     */
    SpriteDef[] spriteDefs;
    private int actorDefCount;
    /**
     * Camera constants read at the end of the global data; focal is the working focal length, set
     * back to focalLength by initMap, rebuildOccupancy and zooming out, and multiplied by the
     * weapon's zoomFactor while zoomed.
     */
    Tuning tuning;
    /**
     * These four tables are indexed by a kind-6 effect actor's defIndex, which update sets to 1, 2
     * or 3: the number of frame rows in the effect image, the lifetime in ticks, a vertical draw
     * offset scaled with the sprite, and the image id.
     */
    private static int[] effectFrameRows = {1, 1, 1, 1};
    private static int[] effectDurations = {3, 3, 3, 2};
    private static int[] effectOffsets = {80, 80, 70, 50};
    private static int[] effectImages = {100, 100, 100, 100};
    /**
     * Two signed 16-bit values read from bytes 4 to 7 of the global data.
     */
    ShortPoint playerHealth;
    /**
     * Distance in world units the player moves per tick; reset sets 10 and loadGlobalData
     * overwrites it from bytes 8 and 9.
     */
    int moveSpeed;
    /**
     * Degrees the player turns per tick before zoom or aiming reduce it; reset sets 5 and
     * loadGlobalData overwrites it from bytes 10 and 11.
     */
    int turnSpeed;
    /**
     * Receives eight 16-bit colour entries in loadGlobalData, so its entries array must already
     * have room for eight values.
     */
    private ColorTable colors;
    private int unitTypeCount;
    UnitType[] unitTypes;
    private int tileInfoCount;
    /**
     * Each entry keeps 22 raw bytes from a 24-byte record whose first two bytes are skipped.
     */
    private TileInfo[] tileInfos;
    int spriteDefCount;
    int itemDefCount;
    ItemDef[] itemDefs;
    ActorDef[] actorDefs;
    /**
     * Current scene; loadScene replaces it after dropping the previous grid and actors, and reset
     * clears it.
     */
    GameMap scene;
    /**
     * Run-length list of floor rows built by buildSkyBands: each entry is {row count, RGB}, and
     * only the first skyBandCount entries are meaningful.
     */
    private int[][] skyBands;
    private int skyBandCount;
    /**
     * Shaded colours per wall group, brightness half and screen row, sized [6][2][floorBands];
     * buildGradients fills it and render reads it for every wall column.
     */
    private int[][][] gradientTables;
    boolean showWeapon;
    /**
     * When false, render skips kind-1 actors entirely, so walls are neither drawn nor used to
     * claim columns in the culling pass.
     */
    boolean showWalls;
    /**
     * Enables the render pass that drops walls whose columns nearer walls have already claimed and
     * trims partly covered ones.
     */
    boolean cullHiddenWalls;
    /**
     * The player actor; rebuildOccupancy places it on the current map, and steerAround marks its
     * 2×2 cell block with occupancy bit 8.
     */
    MapActor player;
    /**
     * Zero-based scene number stored by loadScene; it selects the row of tintPerScene, so it must
     * stay below 10.
     */
    private int sceneIndex;
    /**
     * Counts update ticks and paces enemy fire; it is reset to 0 when the last soldier of an
     * objective-0 scene dies, so the 16-tick finish delay counts from that moment.
     */
    private int frameTicks;
    int screenWidth;
    int screenHeight;
    private int[] pathBuffer;
    private boolean menuOpen;
    private boolean fireHeld;
    private boolean turnHeld;
    private boolean moveHeld;
    private boolean resultShown;
    boolean playerDead;
    /**
     * update writes its state and ticks when the scene ends or the player dies, and several paths
     * call its showPopup.
     */
    WorldScene stateMachine;
    /**
     * Shared by all engines and created on the first call to nextRandom.
     */
    private static Random random = null;
    /**
     * Base floor RGB per scene, mixed toward the scene's ambient colour by buildSkyBands; there
     * are ten rows, one per scene index.
     */
    private static final int[][] tintPerScene = {
        {140, 134, 115},
        {140, 150, 74},
        {214, 247, 255},
        {198, 190, 173},
        {198, 190, 173},
        {173, 150, 115},
        {140, 150, 74},
        {140, 134, 115},
        {214, 174, 132},
        {140, 134, 115},
    };
    /**
     * Maps a wall's defIndex divided by 3 to one of the six gradient tables; with ten entries,
     * wall defIndex values must be below 30.
     */
    private static final int[] typeGroup = {0, 0, 1, 0, 2, 3, 1, 1, 4, 5};
    /**
     * Base RGB for each of the six wall gradient tables; buildGradients halves these values for
     * the second half of each table.
     */
    private static final int[][] gradientColors = {
        {187, 181, 171},
        {218, 190, 171},
        {133, 132, 104},
        {190, 159, 123},
        {196, 182, 159},
        {111, 108, 109},
    };
    /**
     * Screen x and y of the weapon pip for each of the ten weapon slots in the top HUD.
     */
    private static byte[][] hudOffsets = {
        {81, 16}, {86, 16}, {91, 16}, {96, 16}, {101, 16},
        {106, 16}, {111, 16}, {111, 11}, {111, 7}, {111, 3},
    };

    /**
     * Creates the containers that loadGlobalData fills; the player's game link is set later, by
     * reset and by loadGlobalData.
     */
    public GameEngine() {
        playerHealth = new ShortPoint();
        tuning = new Tuning();
        colors = new ColorTable();
        player = new MapActor();
    }

    /**
     * Releases the loaded tables and the current scene, detaches the player from any map, and
     * restores the default speeds and display flags; colors and playerHealth are left null after
     * this call.
     */
    public final void reset() {
        colors.entries = null;
        colors = null;
        playerHealth = null;
        if (scene != null) {
            scene.occupancy = null;
            scene.actors = null;
            scene = null;
        }
        unitTypes = null;
        tileInfos = null;
        spriteDefs = null;
        itemDefs = null;
        actorDefs = null;
        player.game = null;
        player.placeOnMap(null);
        player.game = this;
        scene = null;
        unitTypeCount = 0;
        tileInfoCount = 0;
        spriteDefCount = 0;
        itemDefCount = 0;
        actorDefCount = 0;
        turnSpeed = 5;
        moveSpeed = 10;
        frameTicks = 0;
        cullHiddenWalls = true;
        showWalls = true;
        showWeapon = true;
        dirty = false;
        pathBuffer = null;
    }

    /**
     * Reads global.zip into a fixed 4480-byte buffer, unpacks it with Unzip.extract and parses it
     * as consecutive little-endian sections: a header, unit types, tile infos, colours, weapons,
     * items, difficulty levels and camera tuning. A section whose count is zero or less leaves its
     * array as it was. Read and close failures are swallowed, so a short or absent resource simply
     * hands fewer bytes to the unpacker. Always returns true.
     */
    public final boolean loadGlobalData() {
        int count = 0;
        byte[] raw = new byte[4480];
        InputStream resourceAsStream = getClass().getResourceAsStream("global.zip");
        try {
            // read may return fewer bytes than requested, so the loop repeats until the buffer is
            // full or the stream reports no more data; anything past 4480 bytes is never read.
            for (int n; count < raw.length && (n = resourceAsStream.read(raw, count, raw.length - count)) > 0;) {
                count += n;
            }
        } catch (Exception e1) {
        }
        try {
            resourceAsStream.close();
        } catch (Exception e1) {
        }
        byte[] data = Unzip.extract(raw, count, null);
        player.game = this;
        // The header fields use fixed indexes while pos is stepped alongside them; after the
        // 4-byte unit count pos is 16, where the unit records begin, and bytes 0 to 3 are skipped.
        int pos = 0;
        pos += 4;
        pos++;
        int healthLow = 0xff & data[4];
        pos++;
        // Each 16-bit pair is low byte first and cast to short, so it is signed: bytes 0x10, 0x27
        // give 10000, while 0xFF, 0xFF give -1.
        playerHealth.x = (short) (healthLow | (0xff & data[5]) << 8);
        pos++;
        int regenLow = 0xff & data[6];
        pos++;
        playerHealth.y = (short) (regenLow | (0xff & data[7]) << 8);
        pos++;
        int moveSpeedRaw = 0xff & data[8];
        pos++;
        moveSpeed = (short) (moveSpeedRaw | (0xff & data[9]) << 8);
        pos++;
        int turnSpeedRaw = 0xff & data[10];
        pos++;
        turnSpeed = (short) (turnSpeedRaw | (0xff & data[11]) << 8);
        // A 32-bit little-endian count from bytes 12 to 15; the same four-byte pattern is used for
        // every later count and for prices and bounties.
        unitTypeCount = (0xff & data[12] | (0xff & data[13]) << 8
                | (0xff & data[14]) << 16 | (0xff & data[15]) << 24);
        pos += 4;
        if (unitTypeCount > 0) {
            unitTypes = new UnitType[unitTypeCount];
            // Each unit record is 128 bytes: 8 bytes of sprite and anchor data, an 11×8 animation
            // table, 15 bytes of behaviour fields, one skipped byte, a 4-byte bounty, a 2-byte
            // retreat range and 10 skipped bytes.
            for (int index = 0; index < unitTypeCount; index++) {
                unitTypes[index] = new UnitType();
                // spriteId has no short cast, so it stays unsigned in 0..65535.
                unitTypes[index].spriteId = 0xff & data[pos++] | (0xff & data[pos++]) << 8;
                unitTypes[index].frameCount = (byte) (0xff & data[pos++]);
                unitTypes[index].sizeFactor = (byte) (0xff & data[pos++]);
                unitTypes[index].anchorX = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                unitTypes[index].anchorY = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                // The table is stored frame by frame; update uses animTable[8][0] and
                // animTable[9][0] as the lengths in ticks of the body-hit and head-hit reactions.
                for (int frame = 0; frame < 11; frame++) {
                    for (int row = 0; row < 8; row++) {
                        unitTypes[index].animTable[frame][row] = (byte) (0xff & data[pos++]);
                    }
                }
                // Soldiers are the units that move, shoot, can be targeted and count toward kills;
                // rebuildOccupancy counts units with this byte zero as goals instead.
                unitTypes[index].soldier = data[pos++] != 0;
                unitTypes[index].fireRate = (byte) (0xff & data[pos++]);
                unitTypes[index].sightRange = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                unitTypes[index].attackSpread = (byte) (0xff & data[pos++]);
                unitTypes[index].moveStep = (byte) (0xff & data[pos++]);
                unitTypes[index].wanderRange = (byte) (0xff & data[pos++]);
                unitTypes[index].wanderJitter = (byte) (0xff & data[pos++]);
                unitTypes[index].turnBase = (byte) (0xff & data[pos++]);
                unitTypes[index].turnJitter = (byte) (0xff & data[pos++]);
                unitTypes[index].hitPoints = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                // rebuildOccupancy sets no occupancy bits for units with this flag set.
                unitTypes[index].solid = data[pos++] != 0;
                // When a soldier fires, these two bytes become its bullet's travel distance per
                // tick and its base damage.
                unitTypes[index].projectileW = (byte) (0xff & data[pos++]);
                unitTypes[index].projectileH = (byte) (0xff & data[pos++]);
                pos++;
                unitTypes[index].bounty = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                        | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
                pos += 4;
                // Within this distance of the player a soldier sidesteps instead of moving along
                // its heading.
                unitTypes[index].retreatRange = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                pos += 10;
            }
        }
        tileInfoCount = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
        pos += 4;
        if (tileInfoCount > 0) {
            tileInfos = new TileInfo[tileInfoCount];
            // Tile records are 24 bytes: two skipped bytes, then the 22 kept bytes.
            for (int index = 0; index < tileInfoCount; index++) {
                tileInfos[index] = new TileInfo();
                pos++;
                pos++;
                for (int k = 0; k < 22; k++) {
                    tileInfos[index].data[k] = (byte) (0xff & data[pos++]);
                }
            }
        }
        // Four bytes are skipped, then eight 4-byte colour records follow, of which only the last
        // two bytes are kept as an unsigned 16-bit value.
        pos++;
        pos++;
        pos += 2;
        for (int index = 0; index < 8; index++) {
            pos += 2;
            colors.entries[index] = 0xff & data[pos++] | (0xff & data[pos++]) << 8;
        }
        spriteDefCount = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
        pos += 4;
        if (spriteDefCount > 0) {
            spriteDefs = new SpriteDef[spriteDefCount];
            // Weapon records are 156 bytes: the image id, four skipped bytes, eleven settings
            // taking 13 bytes, five extra frame bytes, a 4-byte price, 16 sway offsets of two
            // bytes and 32 recoil offsets of three bytes.
            for (int index = 0; index < spriteDefCount; index++) {
                spriteDefs[index] = new SpriteDef();
                spriteDefs[index].imageId = 0xff & data[pos++] | (0xff & data[pos++]) << 8;
                pos++;
                pos++;
                pos++;
                pos++;
                // render uses player.frame modulo swayFrames as an index into the 16 sway offsets,
                // so this value must be between 1 and 16; recoilFrames caps the index into the 32
                // recoil offsets and must be at least 1.
                spriteDefs[index].swayFrames = (byte) (0xff & data[pos++]);
                spriteDefs[index].recoilFrames = (byte) (0xff & data[pos++]);
                spriteDefs[index].fireDelay = (byte) (0xff & data[pos++]);
                // Zero marks a weapon without a scope; a nonzero value multiplies the focal length
                // while zoomed and changes how firing and the crosshair behave.
                spriteDefs[index].zoomFactor = (byte) (0xff & data[pos++]);
                // Unsigned range in world units: targets at or beyond it are never picked, and
                // damage loses falloffPercent by the time distance reaches it.
                spriteDefs[index].maxRange = 0xff & data[pos++] | (0xff & data[pos++]) << 8;
                spriteDefs[index].aimAngle = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                spriteDefs[index].damageBase = 0xff & data[pos++];
                spriteDefs[index].falloffPercent = (byte) (0xff & data[pos++]);
                spriteDefs[index].flashX = (byte) (0xff & data[pos++]);
                spriteDefs[index].flashY = (byte) (0xff & data[pos++]);
                // When above zero, each shot spawns a tracer trail and the first firing frame
                // shows a muzzle flash.
                spriteDefs[index].extraCount = (byte) (0xff & data[pos++]);
                for (int k = 0; k < 5; k++) {
                    spriteDefs[index].extraFrames[k] = (byte) (0xff & data[pos++]);
                }
                spriteDefs[index].price = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                        | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
                pos += 4;
                for (int k = 0; k < 16; k++) {
                    spriteDefs[index].swayOffsets[k][0] = (byte) (0xff & data[pos++]);
                    spriteDefs[index].swayOffsets[k][1] = (byte) (0xff & data[pos++]);
                }
                for (int k = 0; k < 32; k++) {
                    spriteDefs[index].recoilOffsets[k][0] = (byte) (0xff & data[pos++]);
                    spriteDefs[index].recoilOffsets[k][1] = (byte) (0xff & data[pos++]);
                    spriteDefs[index].recoilOffsets[k][2] = (byte) (0xff & data[pos++]);
                }
            }
        }
        itemDefCount = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
        pos += 4;
        if (itemDefCount > 0) {
            itemDefs = new ItemDef[itemDefCount];
            // Item records are 16 bytes: two skipped bytes, armour, a 4-byte price, the camouflage
            // flag and seven skipped bytes.
            for (int index = 0; index < itemDefCount; index++) {
                itemDefs[index] = new ItemDef();
                pos++;
                pos++;
                itemDefs[index].armour = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                itemDefs[index].price = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                        | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
                pos += 4;
                itemDefs[index].camouflage = data[pos++] != 0;
                pos += 7;
            }
        }
        actorDefCount = (0xff & data[pos] | (0xff & data[pos + 1]) << 8
                | (0xff & data[pos + 2]) << 16 | (0xff & data[pos + 3]) << 24);
        pos += 4;
        if (actorDefCount > 0) {
            actorDefs = new ActorDef[actorDefCount];
            // Difficulty records are eight 16-bit percentages, 16 bytes each; update indexes them
            // with player.difficulty to scale damage, rewards, enemy fire rate, movement and
            // sight.
            for (int index = 0; index < actorDefCount; index++) {
                actorDefs[index] = new ActorDef();
                actorDefs[index].healthPercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].damagePercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].regenPercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].rewardPercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].shopPricePercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].enemyFirePercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].enemyMovePercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
                actorDefs[index].enemySightPercent = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
            }
        }
        // 532 bytes are skipped between the difficulty table and the camera tuning fields.
        pos += 4;
        pos += 8;
        pos += 8;
        pos += 256;
        pos += 256;
        // Camera fields: scale, four skipped bytes, then eyeHeight, floorBands, horizon,
        // focalLength and shift; shift is the last field read, so pos is not advanced past it.
        tuning.scale = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
        pos++;
        pos++;
        pos++;
        pos++;
        tuning.eyeHeight = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
        tuning.floorBands = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
        tuning.horizon = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
        tuning.focalLength = (short) (0xff & data[pos++] | (0xff & data[pos++]) << 8);
        tuning.shift = (short) (0xff & data[pos++] | (0xff & data[pos]) << 8);
        // The stored horizon and floor row count are both adjusted after reading: a stored
        // floorBands of 100 becomes 80 rows for the colour tables and the floor area in render,
        // and horizon grows by the same 20.
        tuning.horizon += 20;
        tuning.floorBands -= 20;
        return true;
    }

    /**
     * Returns the first actor from slot actorCount onward whose kind is not 5, 6 or 7, the bullet,
     * hit-effect and trail kinds that update creates in this tail, and the caller then overwrites
     * its kind and fields. Slots up to actorCount+98 are tested; when every one of them is in use,
     * the loop stops on slot actorCount+98 and returns that entry.
     */
    public final Actor findFreeSlot() {
        Actor actor = null;
        int end;
        int last = (end = scene.actorCount) + 100 - 1;
        Actor[] actors = scene.actors;
        for (int j = end; j < last && ((actor = actors[j]).kind == 7 || actor.kind == 5 || actor.kind == 6); j++) {
        }
        return actor;
    }

    /**
     * Returns a non-negative pseudo-random int by negating negative draws; Integer.MIN_VALUE has
     * no positive counterpart and stays negative. Callers use the result with % and & 1.
     */
    public final int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return value;
    }

    // Occupancy bits: 1 wall, 2 blocking object, 4 unit, 8 player.
    public final Actor steerAround(int angle, int dist, int fromX, int fromY,
            int[] outPos, boolean movingUnit) {
        // Moves a body dist units from (fromX, fromY) along angle, slides it out of blocked cells
        // and writes the result to outPos. A body at (x, y) covers the cell ((x-8)/16, (y-8)/16)
        // and the next cell on each axis. The mover's own bit, 4 for a unit or 8 for the player,
        // is cleared first so the mover never blocks itself, and is set again on the new block.
        // Only for the player, a non-soldier unit in the way is returned instead of blocking;
        // otherwise the result is null.
        boolean[] blocked = new boolean[4];
        byte[] bits = new byte[4];
        int[] cellX = new int[4];
        int[] cellY = new int[4];
        Actor blocker = null;
        GameMap map;
        byte[][] occupancy = (map = scene).occupancy;
        int startCellX = (fromX - 8) / 16;
        int startCellY = (fromY - 8) / 16;
        if (movingUnit) {
            occupancy[startCellY][startCellX] &= ~4;
            occupancy[startCellY + 1][startCellX] &= ~4;
            occupancy[startCellY + 1][startCellX + 1] &= ~4;
            occupancy[startCellY][startCellX + 1] &= ~4;
        } else {
            occupancy[startCellY][startCellX] &= ~8;
            occupancy[startCellY + 1][startCellX] &= ~8;
            occupancy[startCellY + 1][startCellX + 1] &= ~8;
            occupancy[startCellY][startCellX + 1] &= ~8;
        }
        // The products are shifted right 16, treating the Trig values as fixed point with 16
        // fraction bits.
        int targetX = fromX + (Trig.cos(angle) * dist >> 16);
        int targetY = fromY + (Trig.sin(angle) * dist >> 16);
        // Map size in world units; the target is clamped to stay 16 units inside it, so a
        // 20-cell-wide map keeps targetX in 16..303.
        int mapW = map.width << 4;
        int mapH = map.height << 4;
        if (targetX < 16) {
            targetX = 16;
        }
        if (targetX >= mapW - 16) {
            targetX = mapW - 16 - 1;
        }
        if (targetY < 16) {
            targetY = 16;
        }
        if (targetY >= mapH - 16) {
            targetY = mapH - 16 - 1;
        }
        // rowOfTarget is the cell row through the target's centre; it is used only to choose a
        // direction when two opposite corners are blocked.
        int rowOfTarget = targetY / 16;
        // Cells under the four corners of the target's 32×32 box: corner 0 at (-16,-16), 1 at
        // (+16,-16), 2 at (+16,+16) and 3 at (-16,+16).
        cellX[0] = (targetX - 16) / 16;
        cellY[0] = (targetY - 16) / 16;
        cellX[1] = (targetX + 16) / 16;
        cellY[1] = (targetY - 16) / 16;
        cellX[2] = (targetX + 16) / 16;
        cellY[2] = (targetY + 16) / 16;
        cellX[3] = (targetX - 16) / 16;
        cellY[3] = (targetY + 16) / 16;
        int dir;
        for (dir = 0; dir < 4; dir++) {
            bits[dir] = occupancy[cellY[dir]][cellX[dir]];
        }
        Actor hit = null;
        int j;
        int side;
        int sideX;
        int sideY;
        // The player may walk onto a non-soldier unit: when a corner has bit 2 and such a unit's
        // starting 2×2 block contains that corner's cell, the unit becomes the returned blocker
        // and bit 2 is ignored for that corner. Only the first corner with bit 2 is checked.
        if (!movingUnit) {
            for (side = 0; side < 4 && (bits[side] & 2) != 2; side++) {
            }
            if (side != 4) {
                sideX = cellX[side];
                sideY = cellY[side];
                for (j = 0; j < map.actorCount; j++) {
                    if ((hit = map.actors[j]).kind == 4
                            && !unitTypes[hit.defIndex].soldier) {
                        int ax = (hit.startX - 8) / 16;
                        int ay = (hit.startY - 8) / 16;
                        if ((sideX == ax || sideX == ax + 1)
                                && (sideY == ay || sideY == ay + 1)) {
                            break;
                        }
                    }
                }
                if (j < map.actorCount) {
                    blocker = hit;
                    bits[side] &= ~2;
                }
            }
        }
        // Any remaining bit blocks a corner, including another mover's bit 4 or 8.
        for (side = 0; side < 4; side++) {
            blocked[side] = bits[side] != 0;
        }
        // A blocked corner pushes the target out of the pair of cells, a 32-unit block, that holds
        // it: ((c/2+1)<<5)+16 puts the box just past that block on the high side, and
        // ((c/2)<<5)-16 puts it just before the block on the low side. For cellX[0]=5, cells 4 and
        // 5 span x 64..95, and the new targetX of 112 puts the box at 96..127.
        if (blocked[0]) {
            // Corner 0 is blocked but corner 2 is not: a blocked neighbour corner decides which
            // axis to push along, and with neither neighbour blocked the axis with the shorter
            // distance to the next 32-unit boundary wins. For targetX 100 and targetY 90 the
            // distances are 12 and 22, so only x moves, to 112.
            if (!blocked[2]) {
                if (blocked[1]) {
                    targetY = ((cellY[0] / 2 + 1) << 5) + 16;
                }
                if (blocked[3]) {
                    targetX = ((cellX[0] / 2 + 1) << 5) + 16;
                }
                if (!blocked[1] && !blocked[3]) {
                    int dx = 32 - (targetX - 16) % 32;
                    int dy = 32 - (targetY - 16) % 32;
                    if (dx < dy) {
                        targetX = ((cellX[0] / 2 + 1) << 5) + 16;
                    } else {
                        targetY = ((cellY[0] / 2 + 1) << 5) + 16;
                    }
                }
            } else if (blocked[1]) {
                // Corners 0 and 2 are both blocked: the target moves diagonally away from them
                // toward the free corner, 3 here or 1 below. When corners 1 and 3 are both free, a
                // nonzero cell right of centre on the target's row is treated like a blocked
                // corner 1.
                targetX = ((cellX[1] / 2) << 5) - 16;
                targetY = ((cellY[0] / 2 + 1) << 5) + 16;
            } else if (blocked[3]) {
                targetX = ((cellX[0] / 2 + 1) << 5) + 16;
                targetY = ((cellY[3] / 2) << 5) - 16;
            } else if (occupancy[rowOfTarget][cellX[1]] != 0) {
                targetX = ((cellX[1] / 2) << 5) - 16;
                targetY = ((cellY[0] / 2 + 1) << 5) + 16;
            } else {
                targetX = ((cellX[0] / 2 + 1) << 5) + 16;
                targetY = ((cellY[3] / 2) << 5) - 16;
            }
        } else if (blocked[1]) {
            // Corner 1 is blocked and corner 0 is free: a blocked corner 2 pushes only x back;
            // otherwise the nearer of the x and y boundaries picks the axis. With corner 3 also
            // blocked both axes move, toward the high side only when corner 2 is free and the cell
            // right of centre on the target's row is empty.
            if (!blocked[3]) {
                if (blocked[2]) {
                    targetX = ((cellX[1] / 2) << 5) - 16;
                } else {
                    int dx = (targetX + 16) % 32;
                    int dy = 32 - (targetY - 16) % 32;
                    if (dx < dy) {
                        targetX = ((cellX[1] / 2) << 5) - 16;
                    } else {
                        targetY = ((cellY[1] / 2 + 1) << 5) + 16;
                    }
                }
            } else if (!blocked[2] && occupancy[rowOfTarget][cellX[1]] == 0) {
                targetY = ((cellY[0] / 2 + 1) << 5) + 16;
                targetX = ((cellX[0] / 2 + 1) << 5) + 16;
            } else {
                targetX = ((cellX[1] / 2) << 5) - 16;
                targetY = ((cellY[3] / 2) << 5) - 16;
            }
        } else if (blocked[2]) {
            // Of corners 0 to 2 only corner 2 is blocked: without corner 3 the nearer boundary
            // picks x or y, and with corner 3 also blocked only y moves back.
            if (!blocked[3]) {
                if ((targetX + 16) % 32 < (targetY + 16) % 32) {
                    targetX = ((cellX[2] / 2) << 5) - 16;
                } else {
                    targetY = ((cellY[2] / 2) << 5) - 16;
                }
            } else {
                targetY = ((cellY[3] / 2) << 5) - 16;
            }
        } else if (blocked[3]) {
            // Only corner 3 is blocked: x moves to the high side or y to the low side, whichever
            // boundary is nearer.
            if (32 - (targetX + 16) % 32 < (targetY + 16) % 32) {
                targetX = ((cellX[3] / 2 + 1) << 5) + 16;
            } else {
                targetY = ((cellY[3] / 2) << 5) - 16;
            }
        }
        // The mover's bit is set on the block under the resolved target; with no corner blocked,
        // that target is the clamped straight-line position.
        int newCellX = (targetX - 8) / 16;
        int newCellY = (targetY - 8) / 16;
        if (movingUnit) {
            occupancy[newCellY][newCellX] |= 4;
            occupancy[newCellY + 1][newCellX] |= 4;
            occupancy[newCellY + 1][newCellX + 1] |= 4;
            occupancy[newCellY][newCellX + 1] |= 4;
        } else {
            occupancy[newCellY][newCellX] |= 8;
            occupancy[newCellY + 1][newCellX] |= 8;
            occupancy[newCellY + 1][newCellX + 1] |= 8;
            occupancy[newCellY][newCellX + 1] |= 8;
        }
        outPos[0] = targetX;
        outPos[1] = targetY;
        return blocker;
    }

    /**
     * Resets the current scene to its starting layout. It clears every grid cell and the scene's
     * counters, marks each scene actor by kind and restores unit state, then frees the 100
     * transient slots and places the player. Kind 0 objects and non-soldier units set bit 2,
     * soldiers set bit 4 and walls set bit 1, while units with the solid flag set no bits. It
     * needs initMap's grid and the unitTypes loaded by loadGlobalData.
     */
    public final void rebuildOccupancy() {
        GameMap map;
        int width = (map = scene).width;
        int height = map.height;
        byte[][] occupancy = map.occupancy;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                occupancy[row][col] = 0;
            }
        }
        map.soldierCount = 0;
        map.soldiersKilled = 0;
        map.elapsedTicks = 0;
        map.goalCount = 0;
        map.goalsReached = 0;
        map.finished = false;
        int count = map.actorCount;
        int index;
        for (index = 0; index < count; index++) {
            Actor actor;
            // Kind 0 actors only block their 2×2 block, and their state is reset to 0.
            if ((actor = map.actors[index]).kind == 0) {
                int cellX = (actor.startX - 8) / 16;
                int cellY = (actor.startY - 8) / 16;
                actor.state = 0;
                occupancy[cellY][cellX] |= 2;
                occupancy[cellY + 1][cellX] |= 2;
                occupancy[cellY][cellX + 1] |= 2;
                occupancy[cellY + 1][cellX + 1] |= 2;
            } else if (actor.kind == 4) {
                int cellX = (actor.startX - 8) / 16;
                int cellY = (actor.startY - 8) / 16;
                if (!unitTypes[actor.defIndex].solid) {
                    if (unitTypes[actor.defIndex].soldier) {
                        occupancy[cellY][cellX] |= 4;
                        occupancy[cellY + 1][cellX] |= 4;
                        occupancy[cellY][cellX + 1] |= 4;
                        occupancy[cellY + 1][cellX + 1] |= 4;
                    } else {
                        occupancy[cellY][cellX] |= 2;
                        occupancy[cellY + 1][cellX] |= 2;
                        occupancy[cellY][cellX + 1] |= 2;
                        occupancy[cellY + 1][cellX + 1] |= 2;
                    }
                }
                actor.state = 0;
                actor.posX = actor.startX;
                actor.posY = actor.startY;
                // A unit's stored variant is its starting heading.
                actor.heading = actor.variant;
                actor.triggered = false;
                UnitType unit;
                // Soldiers get full hit points and count toward soldierCount; every other kind-4
                // unit counts toward goalCount.
                if ((unit = unitTypes[actor.defIndex]).soldier) {
                    actor.hp = unit.hitPoints;
                    map.soldierCount++;
                } else {
                    map.goalCount++;
                }
                // Sprite id 40 is replaced by 36 in the shared UnitType itself, so the change
                // stays in the table after this call.
                if (unit.spriteId == 40) {
                    unit.spriteId = 36;
                }
                Sprite sprite = ImageCache.loadImage(unit.spriteId);
                // Multi-frame units keep two stacked frames in one image, so the height of one
                // frame is half the image; height and extent are the frame's size times
                // sizeFactor.
                if (unit.frameCount > 1) {
                    actor.height = (short) (sprite.height / 2 * unit.sizeFactor);
                } else {
                    actor.height = (short) (sprite.height * unit.sizeFactor);
                }
                actor.sizeFactor = unit.sizeFactor;
                actor.extent = sprite.width * unit.sizeFactor;
            } else if (actor.kind == 1) {
                // Walls run along one axis and mark a strip two cells thick from the start cell to
                // the end cell, placed on one side of the line depending on direction, with a
                // nonzero variant extending it by two cells. A wall from (32,32) to (32,96) is
                // vertical and runs downward, so cells x 0 to 1, y 2 to 5 get bit 1.
                int cellX = actor.startX / 16;
                int cellY = actor.startY / 16;
                int endCellX = actor.endX / 16;
                int endCellY = actor.endY / 16;
                int spanX;
                int spanY;
                if (cellX == endCellX) {
                    spanX = 2;
                    if (endCellY < cellY) {
                        spanY = cellY - endCellY;
                        cellY = endCellY;
                        if (actor.variant != 0) {
                            spanY += 2;
                            cellY -= 2;
                        }
                    } else {
                        spanY = endCellY - cellY;
                        cellX -= 2;
                        if (actor.variant != 0) {
                            spanY += 2;
                        }
                    }
                } else {
                    spanY = 2;
                    if (endCellX < cellX) {
                        spanX = cellX - endCellX;
                        cellY -= 2;
                        cellX = endCellX;
                        if (actor.variant != 0) {
                            cellX -= 2;
                            spanX += 2;
                        }
                    } else {
                        spanX = endCellX - cellX;
                        if (actor.variant != 0) {
                            spanX += 2;
                        }
                    }
                }
                for (int row2 = 0; row2 < spanY; row2++) {
                    for (int col2 = 0; col2 < spanX; col2++) {
                        occupancy[cellY + row2][cellX + col2] |= 1;
                    }
                }
                // Every wall is 192 units tall for projection, and its length is the absolute
                // difference of its end coordinates along its axis.
                actor.height = 192;
                int dist;
                if ((dist = actor.startX == actor.endX
                        ? actor.startY - actor.endY
                        : actor.startX - actor.endX) < 0) {
                    dist = -dist;
                }
                actor.length = (short) dist;
            }
        }
        // Kind -1 marks a free transient slot; findFreeSlot takes any kind other than 5, 6 and 7
        // as free.
        for (; index < count + 100; index++) {
            map.actors[index].kind = -1;
        }
        // After the player is placed on the rebuilt map, the zoomed focal length is dropped and
        // the engine's input and result flags are cleared.
        player.placeOnMap(map);
        tuning.focal = tuning.focalLength;
        resultShown = false;
        menuOpen = false;
        fireHeld = false;
        turnHeld = false;
        moveHeld = false;
    }

    /**
     * Loads scene index+1 from a zip resource into a 20480-byte buffer, unpacks it and parses a
     * little-endian header followed by one 24-byte record per actor. The previous scene's grid and
     * actors are released first. The actors array gets 100 fresh entries beyond actorCount for
     * run-time bullets, trails and effects. The occupancy grid is left for initMap to create.
     * Always returns true.
     */
    public final boolean loadScene(int index) {
        int count = 0;
        if (scene != null) {
            scene.occupancy = null;
            scene.actors = null;
            scene = null;
        }
        sceneIndex = index;
        byte[] raw = new byte[20480];
        // File numbers start at 1, so index 0 reads scene1.zip.
        String name = new StringBuffer("scene").append(index + 1).append(".zip")
                .toString();
        InputStream resourceAsStream = getClass().getResourceAsStream(name);
        try {
            for (int n; count < raw.length && (n = resourceAsStream.read(raw, count, raw.length - count)) > 0;) {
                count += n;
            }
        } catch (Exception ioe) {
        }
        try {
            resourceAsStream.close();
        } catch (Exception ioe) {
        }
        byte[] unzipped = Unzip.extract(raw, count, null);
        int pos = 0;
        scene = new GameMap();
        // Header layout, all 16-bit unless noted: spawn x, y and layer, backdrop id, two sky
        // colours, extentX, extentY, two skipped bytes, actor count and ambient colour, then
        // one-byte ambient level and fog flag, width, height, time limit, a one-byte objective and
        // a skipped byte, four bound values, a 4-byte reward and a string length.
        scene.spawnX = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.spawnY = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.spawnLayer = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.backdropId = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        // colours are stored as RGB565 and expanded to RGB888
        scene.skyTop = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        // Each 5- or 6-bit channel moves to the top of an 8-bit channel with the low bits zero, so
        // 0xFFFF becomes 0xF8FCF8.
        scene.skyTop = (scene.skyTop & 0xf800) << 8 | (scene.skyTop & 0x7e0) << 5
                | (scene.skyTop & 0x1f) << 3;
        scene.skyBottom = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.skyBottom = (scene.skyBottom & 0xf800) << 8 | (scene.skyBottom & 0x7e0) << 5
                | (scene.skyBottom & 0x1f) << 3;
        scene.extentX = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.extentY = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        pos += 2;
        scene.actorCount = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.ambientColor = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.ambientColor = (scene.ambientColor & 0xf800) << 8 | (scene.ambientColor & 0x7e0) << 5
                | (scene.ambientColor & 0x1f) << 3;
        // ambientLevel is the percentage weight of the ambient colour used by buildSkyBands and
        // buildGradients; thickFog adds half of it to the weight of every row.
        scene.ambientLevel = 0xff & unzipped[pos++];
        scene.thickFog = (0xff & unzipped[pos++]) != 0;
        // width and height are counted in 16-unit cells and size the occupancy grid in initMap.
        scene.width = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.height = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        // Time limit in update ticks; 0 means no limit, and the HUD clock then counts up.
        scene.timeLimit = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        // Objective 0 is met by killing every soldier and objectives 1 to 3 by reaching every goal
        // unit; on timeout, objective 4 sends the state machine to state 4 like a finished scene,
        // while the others go to state 3. render shows no counter for objective 4.
        scene.objective = 0xff & unzipped[pos++];
        pos++;
        // Bounds rectangle in world units; update keeps the player at least 16 units inside it.
        scene.boundLeft = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.boundTop = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.boundWidth = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.boundHeight = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        scene.reward = (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8
                | (0xff & unzipped[pos++]) << 16 | (0xff & unzipped[pos++]) << 24);
        // The string takes two bytes per character and is skipped, not stored.
        int stringLen = 0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8;
        pos += stringLen << 1;
        scene.actors = new Actor[scene.actorCount + 100];
        for (int i = 0; i < scene.actorCount + 100; i++) {
            scene.actors[i] = new Actor();
        }
        // Actor records hold a 16-bit kind, an 8-bit defIndex, a skipped byte and ten 16-bit
        // fields whose meaning depends on kind: rebuildOccupancy recomputes a wall's length from
        // its ends, while a soldier's length is its respawn delay in update.
        for (int i = 0; i < scene.actorCount; i++) {
            scene.actors[i].kind = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].defIndex = (short) (0xff & unzipped[pos++]);
            pos++;
            scene.actors[i].startX = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].startY = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].endX = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].endY = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].length = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].variant = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].triggerX = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].triggerY = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].triggerHeight = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
            scene.actors[i].triggerWidth = (short) (0xff & unzipped[pos++] | (0xff & unzipped[pos++]) << 8);
        }
        return true;
    }

    /**
     * Builds the floor colour rows, mixing the scene tint toward the ambient colour, and merges
     * equal neighbours into runs. It needs sceneIndex below 10 and tuning.floorBands of at least
     * 1, since render always draws the first run. Always returns true.
     */
    public final boolean buildSkyBands() {
        skyBands = new int[tuning.floorBands][2];
        short bands = tuning.floorBands;
        int r = scene.ambientColor >> 16 & 0xff;
        int g = scene.ambientColor >> 8 & 0xff;
        int b = scene.ambientColor & 0xff;
        int baseR = tintPerScene[sceneIndex][0];
        int baseG = tintPerScene[sceneIndex][1];
        int baseB = tintPerScene[sceneIndex][2];
        int amount = scene.ambientLevel;
        for (int band = 0; band < bands; band++) {
            // The ambient weight grows with the square of the band number: with ambientLevel 50
            // and 80 bands, band 40 gets 50*3*1600/80/80 = 37 percent, and the weight is capped at
            // 100.
            int weight = amount * 3 * band * band / bands / bands;
            if (scene.thickFog) {
                weight += amount / 2;
            }
            if (weight > 100) {
                weight = 100;
            }
            int mixR = (r * weight + baseR * (100 - weight)) / 100 & 0xff;
            int mixG = (g * weight + baseG * (100 - weight)) / 100 & 0xff;
            int mixB = (b * weight + baseB * (100 - weight)) / 100 & 0xff;
            // Rows are stored in reverse, so the last band, which has the largest weight, becomes
            // row 0, and render draws it first at the top of the floor area.
            skyBands[bands - band - 1][0] = 1;
            skyBands[bands - band - 1][1] = mixR << 16 | mixG << 8 | mixB;
        }
        // merge neighbouring rows of equal colour into runs
        skyBandCount = 1;
        // Merging can work in place because the write index skyBandCount-1 never passes the read
        // index band: rows A, A, B become {2, A}, {1, B} with skyBandCount 2.
        for (int band = 1; band < bands; band++) {
            if (skyBands[band][1] == skyBands[skyBandCount - 1][1]) {
                skyBands[skyBandCount - 1][0]++;
            } else {
                if (skyBandCount != band) {
                    skyBands[skyBandCount][1] = skyBands[band][1];
                }
                skyBands[skyBandCount][0] = 1;
                skyBandCount++;
            }
        }
        return true;
    }

    /**
     * Fills the six wall gradient tables like buildSkyBands but with five times the squared weight
     * instead of three, without reversal or merging, and with a half-brightness base colour in
     * each table's second half. The row index is a screen row offset that render looks up for each
     * wall column. Always returns true.
     */
    public final boolean buildGradients() {
        gradientTables = new int[6][2][tuning.floorBands];
        short bands = tuning.floorBands;
        int r = scene.ambientColor >> 16 & 0xff;
        int g = scene.ambientColor >> 8 & 0xff;
        int b = scene.ambientColor & 0xff;
        int amount = scene.ambientLevel;
        for (int table = 0; table < 6; table++) {
            for (int half = 0; half < 2; half++) {
                int baseR = gradientColors[table][0];
                int baseG = gradientColors[table][1];
                int baseB = gradientColors[table][2];
                if (half == 1) {
                    baseR /= 2;
                    baseG /= 2;
                    baseB /= 2;
                }
                for (int band = 0; band < bands; band++) {
                    // With ambientLevel 50 and 80 bands, row 40 gets 50*5*1600/80/80 = 62 percent
                    // of the ambient colour.
                    int weight = amount * 5 * band * band / bands / bands;
                    if (scene.thickFog) {
                        weight += amount / 2;
                    }
                    if (weight > 100) {
                        weight = 100;
                    }
                    int mixR = (r * weight + baseR * (100 - weight)) / 100 & 0xff;
                    int mixG = (g * weight + baseG * (100 - weight)) / 100 & 0xff;
                    int mixB = (b * weight + baseB * (100 - weight)) / 100 & 0xff;
                    gradientTables[table][half][band] = mixR << 16 | mixG << 8 | mixB;
                }
            }
        }
        return true;
    }

    /**
     * Allocates a zeroed height×width occupancy grid for the scene loadScene created and fills it
     * through rebuildOccupancy.
     */
    public final boolean initMap() {
        tuning.focal = tuning.focalLength;
        int width = scene.width;
        int height = scene.height;
        scene.occupancy = new byte[height][width];
        rebuildOccupancy();
        return true;
    }

    /**
     * Draws one frame: the sky or backdrop and the floor rows, then every visible wall, unit,
     * bullet and hit effect from far to near, and then the crosshair or scope overlay, HUD strips,
     * radar, clock, objective counter, weapon, bars and hit flash. Projection stores each actor's
     * screen fields and links the visible ones into a depth-ordered list through sortPrev and
     * sortNext, which are cleared for every actor each frame. The 3D view lies between row 23 and
     * screenHeight-15.
     */
    final void render() {
        GameMap map = scene;
        int skyHeight = screenHeight - 15 - tuning.floorBands - 23;
        // 65535 means the scene has no backdrop and the sky is one flat fill. Any other id is
        // forced to image 5 with a fixed sky colour, and both are written back to the map so later
        // frames skip the change.
        if (map.backdropId != 65535) {
            if (map.backdropId != 5) {
                map.backdropId = 5;
                map.skyBottom = 3166456;
            }
            Sprite sprite;
            int tileH = (sprite = ImageCache.loadImage(map.backdropId)).height;
            int tileW = sprite.width;
            Renderer.fillRect(0, 23, screenWidth, skyHeight - tileH, map.skyBottom);
            // repeats is the tile width rounded up to a multiple that covers 360, so the backdrop
            // scrolls repeats/360 pixels per degree. With a 100-pixel tile, repeats is 400,
            // heading 45 gives tileX = -50, and tiles are drawn at -50, 50, 150 and onward until
            // the screen is covered.
            int repeats = (tileW + 360 - 1) / tileW * tileW;
            // the backdrop scrolls with the view angle, aligned to even pixels
            int tileX = -player.heading * repeats / 360 % tileW & ~1;
            int tileY = screenHeight - 15 - tuning.floorBands - tileH;
            for (; tileX < screenWidth; tileX += tileW) {
                Renderer.drawRegion(tileX, tileY, tileW, tileH, sprite, 0, 0, 0);
            }
        } else {
            Renderer.fillRect(0, 23, screenWidth, skyHeight, map.skyBottom);
        }
        // The floor runs are drawn from the bottom of the sky downward, each covering its stored
        // number of rows.
        int bandY = screenHeight - 15 - tuning.floorBands;
        int bandW = screenWidth;
        if (skyBands != null) {
            for (int band = 0; band < skyBandCount; band++) {
                Renderer.fillRect(0, bandY, bandW, skyBands[band][0], skyBands[band][1]);
                bandY += skyBands[band][0];
            }
        }
        int cos = Trig.cos(player.heading);
        int sin = Trig.sin(player.heading);
        int camX = player.posX;
        int camY = player.posY;
        // While firing, the camera moves along the view direction by the weapon's third recoil
        // value for the current frame, with the frame capped at the last recoil frame.
        if (player.firing) {
            SpriteDef def = spriteDefs[player.weapon];
            int frame;
            if ((frame = player.frame) >= def.recoilFrames) {
                frame = def.recoilFrames - 1;
            }
            byte recoil = def.recoilOffsets[frame][2];
            camX = player.posX + (cos * recoil >> 16);
            camY = player.posY + (sin * recoil >> 16);
        }
        int clipDepth = 0;
        Actor previous = null;
        // horizon is kept in 8.8 fixed point for the wall top computation, and maxDepth is the far
        // limit for walls and for small distant sprites.
        int horizon = tuning.eyeHeight - tuning.horizon << 8;
        int maxDepth = tuning.eyeHeight * tuning.focal / 3;
        Actor[] actors = map.actors;
        short shift = tuning.shift;
        // first is the deepest listed actor and last the nearest; sortNext points to the next
        // deeper actor and sortPrev to the next nearer one. Only kinds 1, 4, 5 and 6 are linked,
        // and walls only while showWalls is set.
        Actor first = null;
        Actor last = null;
        int focal = tuning.focal;
        short eyeHeight = tuning.eyeHeight;
        short horizonY = tuning.horizon;
        int halfWidth = screenWidth / 2;
        int total = map.actorCount + 100;
        // project every visible actor and keep them in a list sorted by depth
        for (int index = 0; index < total; index++) {
            Actor actor;
            (actor = actors[index]).sortPrev = null;
            actor.sortNext = null;
            short kind;
            int depth;
            if ((kind = actor.kind) != 4 && kind != 5) {
                // A hit effect copies its owner's projection and is linked just nearer than the
                // owner, so it is drawn on top. Owners come from the scene part of the array,
                // which the loop visits before the transient tail, so they are already projected;
                // an owner with no links is taken as not visible.
                if (kind == 6) {
                    if (actor.owner.sortPrev == null && actor.owner.sortNext == null) {
                        continue;
                    }
                    actor.screenX = actor.owner.screenX;
                    actor.screenY = actor.owner.screenY;
                    actor.scale = actor.owner.scale;
                    if (actor.owner == last) {
                        last = actor;
                    } else if (actor.owner.sortPrev != null) {
                        actor.owner.sortPrev.sortNext = actor;
                    }
                    actor.sortPrev = actor.owner.sortPrev;
                    actor.owner.sortPrev = actor;
                    actor.sortNext = actor.owner;
                    continue;
                }
                if (kind != 1 || !showWalls) {
                    continue;
                }
                // Wall ends move into camera space with extra precision from tuning.shift: z is
                // the depth along the view and side the sideways offset. Walls wholly behind the
                // camera, or with either end beyond maxDepth, are skipped.
                int x1 = actor.startX - camX << shift;
                int y1 = actor.startY - camY << shift;
                int z1 = cos * x1 + sin * y1 >> 16;
                int x2 = actor.endX - camX << shift;
                int y2 = actor.endY - camY << shift;
                int z2 = cos * x2 + sin * y2 >> 16;
                if (z1 <= 0 && z2 <= 0 || z1 > maxDepth || z2 > maxDepth) {
                    continue;
                }
                int side1 = cos * y1 - sin * x1 >> 16;
                int side2 = cos * y2 - sin * x2 >> 16;
                int cross;
                // cross is the wall's winding as seen from the camera; a wall with cross of zero
                // or less faces away and is skipped.
                if ((cross = z2 * side1 - z1 * side2) <= 0) {
                    continue;
                }
                // Screen columns are focal*side/z from the centre, and an end behind the camera is
                // placed just past the screen edge. Walls whose column1 is not right of column2,
                // or that lie wholly off screen, are skipped.
                int column1 = z1 <= 0 ? halfWidth + 1 : focal * side1 / z1;
                int column2 = z2 <= 0 ? -halfWidth - 1 : focal * side2 / z2;
                if (column1 <= column2 || column1 <= -halfWidth || column2 >= halfWidth - 1) {
                    continue;
                }
                actor.extent = 0;
                actor.extentStep = 0;
                // An end beyond the screen edge is cut where the wall meets the edge ray, at depth
                // cross*focal/denom, and the length cut off is kept. extent holds the length cut
                // at the column1 end and, until reassigned below, extentStep holds the length cut
                // at the column2 end.
                if (column2 < -halfWidth || column1 >= halfWidth) {
                    if (column1 >= halfWidth) {
                        int denom = (halfWidth - 1) * (z2 - z1) - (side2 - side1) * focal;
                        clipDepth = cross * focal / denom;
                        actor.extent = Trig.distance(clipDepth - z1, cross * (halfWidth - 1) / denom - side1) >> shift;
                    }
                    if (column2 < -halfWidth) {
                        int denom = -halfWidth * (z2 - z1) - (side2 - side1) * focal;
                        int clipped = cross * focal / denom;
                        actor.extentStep = Trig.distance(clipped - z2, cross * -halfWidth / denom - side2) >> shift;
                        z2 = clipped;
                        column2 = -halfWidth;
                    }
                    if (column1 >= halfWidth) {
                        z1 = clipDepth;
                        column1 = halfWidth - 1;
                    }
                }
                // Clipping can still leave a depth at or below zero; such walls are skipped before
                // they are divided by.
                if (z1 <= 0 || z2 <= 0) {
                    continue;
                }
                int wallHeight;
                // scale is the projected wall height times 256 at each end, and the top rows are
                // in 8.8 fixed point; a wall whose height rounds to zero at either end is dropped.
                int scale1 = ((wallHeight = focal * (actor.height << 1)) << 8) / z1;
                int scale2 = (wallHeight << 8) / z2;
                if (scale1 == 0 || scale2 == 0) {
                    continue;
                }
                int top1 = horizon - focal * (eyeHeight << 8) / z1;
                int top2 = horizon - focal * (eyeHeight << 8) / z2;
                // span is negative: the draw loop starts at column1 and steps left over |span|+1
                // columns, so yStep, scaleStep and extentStep are per-column increments with the
                // sign this needs.
                int span = column2 - column1 - 1;
                actor.scale = scale1;
                actor.screenX = column1 + halfWidth;
                actor.screenY = top1;
                actor.spanCount = span;
                // yStep carries 16 fraction bits, eight more than the top rows, so small slopes
                // survive the division.
                actor.yStep = (top2 - top1 << 8) / span;
                int scaleDiff;
                // Shifting scaleDiff left 8 before dividing keeps precision but fits an int only
                // within ±6553600, since 6553600*256 = 1677721600; larger differences are divided
                // first.
                if ((scaleDiff = scale2 - scale1) <= 6553600 && scaleDiff >= -6553600) {
                    actor.scaleStep = -(scaleDiff << 8) / span;
                } else {
                    actor.scaleStep = -(scaleDiff / span << 8);
                }
                // extentStep becomes the visible length, the wall length minus both cut parts,
                // spread over the columns in 16.16 fixed point; extent and this step are then both
                // halved.
                actor.extentStep = (actor.length - actor.extent - actor.extentStep << 16) / -span;
                actor.extent >>= 1;
                actor.extentStep >>= 1;
                // A wall sorts by the average depth of its two ends.
                depth = (z1 + z2) / 2;
                actor.depth = depth;
            } else {
                // update sets state 32768 on a goal unit the player has reached; such units are no
                // longer drawn.
                if (actor.state == 32768) {
                    continue;
                }
                // Units and bullets are culled when behind the camera, or when their sideways
                // offset minus a 16-unit half width projects past half the screen.
                int dx = actor.posX - camX << shift;
                int dy = actor.posY - camY << shift;
                int forward;
                int sideways;
                if ((forward = cos * dx + sin * dy >> 16) <= 0
                        || (((sideways = cos * dy - sin * dx >> 16) > 0 ? sideways : -sideways) - (16 << shift))
                                * focal > halfWidth * forward) {
                    continue;
                }
                // scale is focal over the true distance, times 256, and also times sizeFactor for
                // units; for a unit, extentStep here holds its projected half width plus one.
                int dist = Trig.distance(dx, dy);
                short spriteHeight;
                int scale;
                if (actor.kind == 4) {
                    spriteHeight = actor.height;
                    scale = (focal * actor.sizeFactor << 8) / dist;
                    actor.extentStep = actor.extent * focal / dist / 2 + 1;
                } else {
                    spriteHeight = 0;
                    scale = (focal << 8) / dist;
                }
                // A sprite beyond maxDepth is still drawn while its projected height is at least
                // 16 pixels; bullets have height 0, so they appear only within maxDepth.
                if (focal * spriteHeight / dist < 16 && dist > maxDepth) {
                    continue;
                }
                int screenX = focal * (cos * dy - sin * dx >> 16) / forward + halfWidth;
                int screenY;
                // A bullet's row is placed from its forward depth plus a term using the horizon
                // and half the floor rows, while a unit's row comes from its straight-line
                // distance.
                if (actor.kind == 5) {
                    screenY = eyeHeight - focal * eyeHeight / forward - horizonY
                            + (tuning.horizon + tuning.floorBands / 2) * focal / forward;
                } else {
                    screenY = eyeHeight - focal * eyeHeight / dist - horizonY;
                }
                actor.screenX = screenX;
                actor.screenY = screenY;
                actor.scale = scale;
                // Sprites sort 16 units (scaled by shift) nearer than their centre, by the front
                // of their 32-unit body.
                depth = forward - (16 << shift);
                actor.depth = depth;
            }
            // A new deepest or nearest actor is linked at the matching end; any other one is
            // placed by walking from the previously inserted actor toward deeper or nearer
            // entries, which is short when neighbouring actors have similar depths.
            if (first == null) {
                first = actor;
                last = actor;
                actor.sortPrev = null;
                actor.sortNext = null;
            } else if (depth > first.depth) {
                actor.sortPrev = first;
                actor.sortNext = null;
                first.sortNext = actor;
                first = actor;
            } else if (depth <= last.depth) {
                actor.sortPrev = null;
                last.sortPrev = actor;
                actor.sortNext = last;
                last = actor;
            } else {
                Actor cursor;
                if (depth <= previous.depth) {
                    for (cursor = previous; depth <= cursor.sortPrev.depth; cursor = cursor.sortPrev) {
                    }
                } else {
                    for (cursor = previous; depth > cursor.depth; cursor = cursor.sortNext) {
                    }
                }
                actor.sortPrev = cursor.sortPrev;
                actor.sortNext = cursor;
                cursor.sortPrev.sortNext = actor;
                cursor.sortPrev = actor;
            }
            previous = actor;
        }
        // walls from near to far claim screen columns; fully hidden walls are dropped
        if (cullHiddenWalls) {
            // taken records the screen columns nearer walls have claimed, and the pass walks from
            // last, the nearest actor, along sortNext. Each wall is trimmed to the span between
            // the first unclaimed column found from each end, so claimed columns in its middle are
            // still drawn.
            int columns;
            boolean[] taken = new boolean[columns = screenWidth];
            for (int col = 0; col < columns; col++) {
                taken[col] = false;
            }
            Actor wall = last;
            while (wall != null) {
                if (wall.kind == 1) {
                    int start;
                    // start is the wall's column1 end and end its column2 end, the lower screen
                    // column; left searches down from start and right searches up from end for the
                    // first unclaimed column.
                    int end = (start = wall.screenX) + wall.spanCount + 1;
                    int left = start;
                    int right = end;
                    for (; left >= right && taken[left]; left--) {
                    }
                    int visibleLeft = left;
                    // Every column from start down to end is claimed, so the wall is unlinked; if
                    // it was the deepest entry, first moves to its nearer neighbour.
                    if (left < end) {
                        if (wall.sortPrev != null) {
                            wall.sortPrev.sortNext = wall.sortNext;
                        }
                        if (wall.sortNext != null) {
                            wall.sortNext.sortPrev = wall.sortPrev;
                        } else {
                            first = wall.sortPrev;
                        }
                        wall = wall.sortNext;
                        continue;
                    }
                    for (; right <= start && taken[right]; right++) {
                    }
                    int visibleRight = right;
                    // When the start end is trimmed, screenX, the top row, the scale and the
                    // length counter advance by the skipped columns using the per-column steps.
                    if (visibleLeft != start) {
                        int skipped = start - visibleLeft;
                        wall.screenX = visibleLeft;
                        wall.screenY -= wall.yStep * skipped >> 8;
                        wall.scale += wall.scaleStep * skipped >> 8;
                        wall.extent += wall.extentStep * skipped >> 16;
                    }
                    // spanCount stays negative, and the columns from visibleRight to visibleLeft
                    // are claimed when that range lies on screen.
                    wall.spanCount = visibleRight - visibleLeft;
                    if (visibleRight < columns && visibleLeft - visibleRight + 1 > 0 && visibleLeft < columns) {
                        for (int k = 0; k < visibleLeft - visibleRight + 1; k++) {
                            taken[visibleRight + k] = true;
                        }
                    }
                }
                wall = wall.sortNext;
            }
        }
        // All bullets use image 96. Drawing walks from first along sortPrev, deepest to nearest,
        // so nearer actors paint over farther ones.
        Sprite sprite0 = ImageCache.loadImageFrames(96, 1);
        for (Actor item = first; item != null; item = item.sortPrev) {
            if (item.kind == 5) {
                int sx = item.screenX;
                int sy = item.screenY;
                int sc = item.scale;
                int ih = sprite0.height * sc >> 8;
                Sprite scaled;
                int scaledW = (scaled = Renderer.scaleSprite(sprite0, ih)).width;
                int scaledHeight = scaled.height;
                // Screen rows here are measured up from the bottom of the 3D view: baseY =
                // screenHeight - sy - 15.
                int baseY = screenHeight - sy - 15;
                Renderer.drawRegion(sx - scaledW / 2,
                        baseY - scaledHeight / 2, scaledW, scaledHeight,
                        scaled, 0, 0, 1);
            } else if (item.kind == 6) {
                // A hit effect is scaled to twice its owner's scale and shows row timer-1 of its
                // image, raised above the owner's base by effectOffsets scaled to the drawn width.
                int sx = item.screenX;
                int sy = item.screenY;
                int hs = item.scale << 1;
                Sprite src;
                int srcW = (src = ImageCache.loadImageFrames(effectImages[item.defIndex],
                        effectFrameRows[item.defIndex])).width;
                Sprite scaled;
                int dstW = (scaled = Renderer.scaleSprite(src, src.height * hs >> 8)).width;
                int rowH = scaled.height / effectFrameRows[item.defIndex];
                int baseY = screenHeight - sy - 15;
                int dstX = sx - dstW / 2;
                int scaleH = (dstW << 8) / srcW / 2;
                Renderer.drawRegion(dstX,
                        baseY - ((effectOffsets[item.defIndex] * scaleH >> 8)
                                + rowH),
                        dstW, rowH, scaled, 0,
                        rowH * (item.timer - 1), 1);
            } else if (item.kind == 4) {
                int sx = item.screenX;
                int sy = item.screenY;
                int sc = item.scale;
                UnitType unit;
                // Multi-frame units are limited to two frames, written back into the shared
                // UnitType; the second row is shown in state 16384, which update sets when a
                // soldier dies.
                if ((unit = unitTypes[item.defIndex]).frameCount > 1) {
                    unit.frameCount = 2;
                }
                Sprite frames;
                int srcW = (frames = ImageCache.loadImageFrames(unit.spriteId,
                        unit.frameCount)).width;
                Sprite scaled;
                int dstW = (scaled = Renderer.scaleSprite(frames, frames.height * sc >> 8)).width;
                int rowH = scaled.height / unit.frameCount;
                // The base row is kept from falling more than 10 rows below the bottom of the 3D
                // view.
                if (sy < -10) {
                    sy = -10;
                }
                int baseY = screenHeight - sy - 15;
                int scaleH = (dstW << 8) / srcW;
                // The unit's anchor is scaled by the ratio of drawn to source width in 8.8 fixed
                // point, and that anchor point is placed at the projected position.
                int dstX = sx - (unit.anchorX * scaleH >> 8);
                int dstY = baseY - (unit.anchorY * scaleH >> 8);
                if (unit.frameCount == 1) {
                    Renderer.drawRegion(dstX, dstY, dstW, rowH, scaled, 0, 0, 1);
                } else {
                    int srcY;
                    if (item.state == 16384) {
                        srcY = rowH;
                    } else {
                        srcY = 0;
                    }
                    Renderer.drawRegion(dstX, dstY, dstW, rowH, scaled, 0, srcY, 1);
                }
            } else if (item.kind == 1) {
                // The wall type selects a gradient table through typeGroup[type/3], and types with
                // type%3 == 2 use the half-brightness copy.
                short type = item.defIndex;
                int clipH = screenHeight - 15 - 23;
                int sx = item.screenX;
                int sy = item.screenY;
                int sc = item.scale;
                int spanCount = item.spanCount;
                int yStep = item.yStep;
                int scaleSlope = item.scaleStep;
                int accY = 0;
                int accX = 0;
                int group = typeGroup[type / 3];
                int alt;
                if (type % 3 != 2) {
                    alt = 0;
                } else {
                    alt = 1;
                }
                // For each column, lineSide, from the 8.8 top position less the accumulated yStep,
                // picks the shade row clamped to the table, and lineH comes from the accumulated
                // scale. A negative lineSide shortens the column, the height is cut to clipH rows,
                // and each column is a one-pixel-wide fill.
                for (int i = 0; i >= spanCount; i--) {
                    int lineX = sc + (accX >> 8);
                    int lineY = sx + i;
                    int shade;
                    int lineSide;
                    if ((lineSide = sy - (accY >> 8) >> 8) < 0) {
                        shade = gradientTables[group][alt][0];
                    } else if (lineSide < tuning.floorBands) {
                        shade = gradientTables[group][alt][lineSide];
                    } else {
                        shade = gradientTables[group][alt][tuning.floorBands - 1];
                    }
                    int lineH = lineX >> 8;
                    int lineTop = clipH - 1;
                    if (lineSide < 0) {
                        lineH += lineSide;
                        lineSide = 0;
                    } else {
                        lineTop -= lineSide;
                    }
                    if (lineSide + lineH > clipH) {
                        lineH = clipH - lineSide;
                    }
                    if (lineH > 0) {
                        Renderer.fillRect(lineY, lineTop + 23 - lineH, 1, lineH,
                                shade);
                    }
                    accY += yStep;
                    accX += scaleSlope;
                }
            }
        }
        // Fill colour of the armour bar.
        int armorColor = 10052352;
        SpriteDef weaponDef = spriteDefs[player.weapon];
        // The crosshair frame is shown only for an unscoped weapon while the player is alive and
        // not switching. It is corner marks of a box barW wide and 60 rows tall, where barW is
        // twice the focal length times Trig.scaleOf of the aim angle, shifted down 16 bits, and
        // its colour shows aimLevel 0, 1 or 2.
        if (player.hp > 0 && !player.switchingWeapon
                && weaponDef.zoomFactor == 0) {
            int ringPaint;
            if (player.aimLevel == 1) {
                ringPaint = 16776960;
            } else if (player.aimLevel == 2) {
                ringPaint = 16711680;
            } else {
                ringPaint = 65280;
            }
            int barW = tuning.focal * Trig.scaleOf(weaponDef.aimAngle) >> 16 << 1;
            int barX = (screenWidth - barW) / 2;
            int barY = screenHeight - 15 - tuning.floorBands - 30;
            Renderer.fillRect(barX, barY, 10, 1, ringPaint);
            Renderer.fillRect(barX, barY, 1, 10, ringPaint);
            Renderer.fillRect(barX, barY + 60 - 10 - 1, 1, 10, ringPaint);
            Renderer.fillRect(barX, barY + 60 - 1, 10, 1, ringPaint);
            Renderer.fillRect(barX + barW - 10 - 1, barY, 10, 1, ringPaint);
            Renderer.fillRect(barX + barW - 1, barY, 1, 10, ringPaint);
            Renderer.fillRect(barX + barW - 1, barY + 60 - 10 - 1, 1, 10,
                    ringPaint);
            Renderer.fillRect(barX + barW - 10 - 1, barY + 60 - 1, 10, 1,
                    ringPaint);
            int markX = barX + barW / 2;
            barY += 30;
            // The centre mark follows the target's projected offset while a target is aimed at.
            if (player.aimLevel == 1 || player.aimLevel == 2) {
                markX += player.targetOffset;
            }
            Renderer.fillRect(markX - 5, barY, 10, 1, ringPaint);
            Renderer.fillRect(markX, barY - 5, 1, 10, ringPaint);
        }
        // While zoomed, image 91 is drawn twice side by side as the scope frame and the rest of
        // the view around it is filled with colour 0; images 92 to 94 go on top, and image 94
        // moves up 15 rows at zoom level 2.
        if (player.hp > 0 && player.zoom != 0) {
            Sprite hud1;
            if ((hud1 = ImageCache.loadImage(91)) != null) {
                int hudW = hud1.width;
                int hudH = hud1.height;
                int hudX = (screenWidth - (hudW << 1)) / 2;
                int hudY = screenHeight - 15 - tuning.floorBands - hudH / 2;
                Renderer.drawRegion(hudX,
                        hudY, hud1.width, hud1.height, hud1, 0, 0, 1);
                Renderer.drawRegion(hudX + hudW, hudY, hud1.width, hud1.height, hud1, 0, 0, 3);
                Renderer.fillRect(0, 23, screenWidth, hudY - 23, 0);
                Renderer.fillRect(0, hudY + hudH, screenWidth, screenHeight - 15 - hudY - hudH, 0);
                Renderer.fillRect(0, hudY, hudX, hudH, 0);
                Renderer.fillRect(hudX + (hudW << 1), hudY, screenWidth - hudX - (hudW << 1), hudH, 0);
            }
            Sprite hud2;
            if ((hud2 = ImageCache.loadImage(92)) != null) {
                int hudW = hud2.width;
                int hudH = hud2.height;
                Renderer.drawRegion((screenWidth - hudW) / 2, screenHeight - 15 - tuning.floorBands - hudH / 2, hudW, hudH, hud2, 0, 0, 1);
            }
            Sprite hud3;
            if ((hud3 = ImageCache.loadImage(93)) != null) {
                int hudW = hud3.width;
                int hudH = hud3.height;
                Renderer.drawRegion(screenWidth - hudW - 10, screenHeight - 15 - tuning.floorBands - hudH / 2, hudW, hudH, hud3, 0, 0, 1);
            }
            Sprite hud4;
            if ((hud4 = ImageCache.loadImage(94)) != null) {
                int hudW = hud4.width;
                int hudH = hud4.height;
                int hudX = screenWidth - hudW - 5;
                int hudY = screenHeight - 15 - tuning.floorBands - hudH / 2;
                if (player.zoom == 2) {
                    hudY -= 15;
                }
                Renderer.drawRegion(hudX, hudY, hudW, hudH, hud4, 0, 0, 1);
            }
        }
        // Top HUD strip; when it is narrower than the screen, the rest of the top 23 rows is
        // filled.
        Sprite top = ImageCache.loadImage(85);
        if (top != null) {
            int topW = top.width;
            int topH = top.height;
            Renderer.drawRegion(0, 0, topW, topH, top, 0, 0, 1);
            if (topW < screenWidth) {
                Renderer.fillRect(topW, 0, screenWidth - topW, 23, 31232);
            }
        }
        // Image 86 holds two rows of pips: the lower row marks the current weapon and the upper
        // row each other owned weapon.
        Sprite pips = ImageCache.loadImage(86);
        if (pips != null) {
            int pipW = pips.width;
            int pipH = pips.height / 2;
            for (int slot = 0; slot < 10; slot++) {
                byte pipX = hudOffsets[slot][0];
                byte pipY = hudOffsets[slot][1];
                if (slot == player.weapon) {
                    Renderer.drawRegion(pipX, pipY, pipW, pipH, pips, 0, pipH, 1);
                } else if (player.ownedWeapons[slot] == 1) {
                    Renderer.drawRegion(pipX, pipY, pipW, pipH, pips, 0, 0, 1);
                }
            }
        }
        // Image 87 is a strip of ten equal cells, and the cell for the current weapon is drawn at
        // (102, 3).
        Sprite bar = ImageCache.loadImage(87);
        if (bar != null) {
            int step = bar.width / 10;
            Renderer.drawRegion(102, 3,
                    step, bar.height,
                    bar, step * player.weapon, 0, 1);
        }
        // The heading's cos and sin are cut to 8 fraction bits so the rotated offsets below come
        // out in world units after a further >> 8.
        int camCos = Trig.cos(player.heading) >> 8;
        int camSin = Trig.sin(player.heading) >> 8;
        int actorCount = scene.actorCount;
        // radar dots for living targets within 300 units
        for (int x = 0; x < actorCount; x++) {
            Actor actor5;
            if ((actor5 = scene.actors[x]).kind == 4
                    && actor5.state != 16384
                    && actor5.state != 32768
                    && actor5.hp > 0
                    && unitTypes[actor5.defIndex].soldier) {
                int dx = actor5.posX - player.posX;
                int dy = actor5.posY - player.posY;
                // The box test skips Trig.distance for anything clearly outside 300 units.
                if (dx < 300 && dx > -300 && dy < 300 && dy > -300
                        && Trig.distance(dx, dy) < 300) {
                    int mx = dy * camCos - dx * camSin >> 8;
                    int my = camCos * dx + camSin * dy >> 8;
                    int px = 20 + mx * 18 / 300;
                    int py = 21 - my * 18 / 300;
                    int markColor;
                    if (weaponDef.zoomFactor == 0
                            && actor5 == player.target) {
                        markColor = 16711680;
                    } else {
                        markColor = 255;
                    }
                    Renderer.fillRect(px - 1, py, 3, 1, markColor);
                    Renderer.fillRect(px, py - 1, 1, 3, markColor);
                }
            }
        }
        Sprite timer = ImageCache.loadImage(102);
        if (timer != null) {
            int elapsed;
            // The clock works in ticks: it counts up without a time limit and otherwise counts
            // down to 0. Six ticks make one displayed second, so 3000 remaining ticks show 08:20.
            if (map.timeLimit == 0) {
                elapsed = map.elapsedTicks;
            } else if (map.timeLimit < map.elapsedTicks) {
                elapsed = 0;
            } else {
                elapsed = map.timeLimit - map.elapsedTicks;
            }
            int seconds;
            int minutes = (seconds = elapsed / 6) / 60;
            int secs = seconds % 60;
            // Image 102 holds twelve equal cells: digits 0 to 9, cell 10 drawn between the counter
            // values and cell 11 drawn between minutes and seconds.
            int digitW = timer.width / 12;
            int digitH = timer.height;
            Renderer.drawRegion(42,
                    24, digitW,
                    digitH, timer, minutes / 10 * digitW, 0, 1);
            int d2;
            Renderer.drawRegion(d2 = digitW + 42, 24, digitW, digitH, timer,
                    minutes % 10 * digitW,
                    0, 1);
            int d3;
            Renderer.drawRegion(d3 = d2 + digitW,
                    24, digitW, digitH,
                    timer, digitW * 11,
                    0, 1);
            int d4;
            Renderer.drawRegion(d4 = d3 + digitW,
                    24, digitW, digitH,
                    timer, secs / 10 * digitW,
                    0, 1);
            int d5;
            Renderer.drawRegion(d5 = d4 + digitW,
                    24, digitW, digitH,
                    timer, secs % 10 * digitW, 0, 1);
            int afterDigits = d5 + digitW;
            Sprite stat;
            // Image 103 has four rows, one per objective 0 to 3, drawn after the clock; objective
            // 0 counts kills against soldiers, and the others count reached goals against goals.
            if ((stat = ImageCache.loadImage(103)) != null
                    && map.objective != 4) {
                int statW = stat.width;
                int statH = stat.height / 4;
                Renderer.drawRegion(afterDigits, 23, statW,
                        statH, stat, 0, statH * map.objective, 1);
                int statX = afterDigits + statW;
                int left;
                int right;
                if (map.objective == 0) {
                    left = map.soldiersKilled;
                    right = map.soldierCount;
                } else {
                    left = map.goalsReached;
                    right = map.goalCount;
                }
                Renderer.drawDigits(left, statX, 24,
                        timer, 0, 0,
                        digitW, digitH, 0);
                int statDigitX;
                // The separator goes after as many digit cells as left has digits, up to three.
                if (left >= 100) {
                    statDigitX = statX + digitW * 3;
                } else if (left >= 10) {
                    statDigitX = statX + (digitW << 1);
                } else {
                    statDigitX = statX + digitW;
                }
                Renderer.drawRegion(statDigitX, 24,
                        digitW, digitH,
                        timer, digitW * 10,
                        0, 1);
                Renderer.drawDigits(right, statDigitX + digitW,
                        24, timer, 0, 0,
                        digitW, digitH, 0);
            }
        }
        Sprite weaponImage;
        // The weapon's right edge lines up with the right side of a centred 120-pixel area. It
        // shifts by the target offset when an unscoped weapon is aimed, and uses recoil offsets
        // while firing or sway offsets while a move key, bits 0 to 3 of heldKeys, is held.
        if (player.hp > 0 && showWeapon
                && player.zoom == 0 && (weaponImage = ImageCache.loadImage(weaponDef.imageId)) != null) {
            int weaponW = weaponImage.width;
            int weaponH = weaponImage.height;
            int weaponX = screenWidth - weaponW - (screenWidth - 120) / 2;
            if (player.aimLevel != 0 && weaponDef.zoomFactor == 0) {
                weaponX += player.targetOffset;
            }
            int weaponY = screenHeight - 15 - weaponH;
            int drawX;
            int drawY;
            if (player.firing) {
                int frameIdx;
                if ((frameIdx = player.frame) >= weaponDef.recoilFrames) {
                    frameIdx = weaponDef.recoilFrames - 1;
                }
                drawX = weaponX + weaponDef.recoilOffsets[frameIdx][0];
                drawY = weaponY + weaponDef.recoilOffsets[frameIdx][1];
            } else {
                int idx;
                if ((player.heldKeys & 0xf) != 0) {
                    idx = player.frame % weaponDef.swayFrames;
                } else {
                    idx = 0;
                }
                drawX = weaponX + weaponDef.swayOffsets[idx][0];
                drawY = weaponY + weaponDef.swayOffsets[idx][1];
            }
            // During a weapon switch, frames 0 and 2 draw the weapon halfway down, frame 3 draws
            // it in place and every other frame puts it below the view, matching update, which
            // swaps the weapon at frame 2 and ends the switch at frame 4.
            if (player.switchingWeapon) {
                switch (player.frame) {
                    case 0:
                    case 2:
                        drawY = (screenHeight - 15 + drawY) / 2;
                        break;
                    case 3:
                        break;
                    default:
                        drawY = screenHeight - 15;
                        break;
                }
            }
            // Image 44, the muzzle flash, is centred on the weapon's flash point on the first
            // firing frame.
            if (player.firing && player.frame == 0
                    && weaponDef.extraCount > 0) {
                Sprite flash;
                int flashW = (flash = ImageCache.loadImage(44)).width;
                int flashH = flash.height;
                Renderer.drawRegion(drawX
                        + weaponDef.flashX - flashW / 2,
                        drawY + weaponDef.flashY
                                - flashH / 2,
                        flashW, flashH, flash, 0, 0, 1);
            }
            Renderer.drawRegion(drawX, drawY, weaponW, weaponH, weaponImage, 0, 0, 1);
        }
        // Bottom HUD strip, aligned to the right edge; any space to its left is filled.
        Sprite bottomBar;
        if ((bottomBar = ImageCache.loadImage(84)) != null) {
            int bottomW = bottomBar.width;
            int bottomH = bottomBar.height;
            int bottomX = screenWidth - bottomW;
            int bottomY = screenHeight - bottomH;
            Renderer.drawRegion(bottomX, bottomY, bottomW, bottomH, bottomBar, 0, 0, 1);
            if (bottomW < screenWidth) {
                Renderer.fillRect(0, bottomY, screenWidth - bottomW, bottomH, 31232);
            }
        }
        // The bar fills the lost share of 54 pixels: hp 7500 of maxHp 10000 gives 54 - 40 = 14
        // pixels, ending 64 pixels from the right edge.
        int barFillA;
        if (player.hp > 0) {
            barFillA = 54 - 54 * player.hp / player.maxHp;
        } else {
            barFillA = 0;
        }
        Renderer.fillRect(screenWidth - 64 - barFillA, screenHeight - 12, barFillA, 10, 24244);
        int barFillB;
        // Armour follows the same rule against maxArmour, ending 4 pixels from the right edge;
        // with no maximum armour the bar is empty.
        if (player.maxArmour > 0) {
            barFillB = 54 - 54 * player.armour / player.maxArmour;
        } else {
            barFillB = 0;
        }
        Renderer.fillRect(screenWidth - 4 - barFillB, screenHeight - 12, barFillB, 10, armorColor);
        Sprite icons;
        // Image 87 also serves as the digit strip for these numbers; hp is shown divided by 100,
        // matching update, which takes damage from hp in hundreds.
        if ((icons = ImageCache.loadImage(87)) != null) {
            int iconW = icons.width / 10;
            int iconH = icons.height;
            int iconY = screenHeight - 11;
            int iconX = screenWidth - 106;
            Renderer.drawDigits(player.hp / 100, iconX, iconY, icons, 0, 0, iconW, iconH, 0);
            int iconX2 = screenWidth - 46;
            Renderer.drawDigits(player.armour,
                    iconX2, iconY, icons,
                    0, 0, iconW, iconH, 0);
        }
        // red flash while the player is being hit
        if ((player.heldKeys & 0x1000) == 4096) {
            // update sets bit 0x1000 when a bullet hits and clears it on its next tick while the
            // player is alive, so the fill lasts until then.
            Renderer.fillRect(0, 0, screenWidth, screenHeight, 16711680);
        }
    }

    /**
     * Advances the scene one tick in this order: end-of-scene and time-limit checks, player
     * timers, firing, weapon switching and movement, then soldier behaviour, bullets, trails and
     * hit effects, and finally the choice of aim target used on the next tick. Nothing happens
     * until a scene's actors exist.
     */
    final void update() {
        int[] outPos = new int[2];
        if (scene.actors == null) {
            return;
        }
        frameTicks++;
        scene.elapsedTicks++;
        // Once the scene is finished, the state machine moves to state 4 when frameTicks passes
        // 16; a timeout ends the tick at once, with state 4 for objective 4 and state 3 otherwise.
        if (scene.finished) {
            if (frameTicks > 16) {
                stateMachine.state = 4;
                stateMachine.ticks = 0;
            }
        } else if (player.hp > 0 && scene.timeLimit != 0
                && scene.elapsedTicks >= scene.timeLimit) {
            if (scene.objective == 4) {
                stateMachine.state = 4;
                stateMachine.ticks = 0;
                return;
            }
            stateMachine.state = 3;
            stateMachine.ticks = 0;
            return;
        }
        SpriteDef def = spriteDefs[player.weapon];
        GameMap map = scene;
        Actor actor = null;
        // player.frame is the shared counter for firing, switching, sway and the death delay, and
        // several branches reset it to 0.
        player.frame++;
        if (player.headshotTimer > 0) {
            player.headshotTimer--;
        }
        if (player.hitTimer > 0) {
            player.hitTimer--;
        }
        if (player.moveY > 0) {
            player.moveY--;
        }
        // A dead player only waits 16 frames before the state machine goes to state 3.
        if (player.hp == 0) {
            if (player.frame >= 16) {
                stateMachine.state = 3;
                stateMachine.ticks = 0;
            }
        } else {
            // Regeneration is added every tick and capped at maxHp.
            if (player.hp < player.maxHp) {
                player.hp += player.hpRegen;
                if (player.hp > player.maxHp) {
                    player.hp = player.maxHp;
                }
            }
            if ((player.heldKeys & 0x1000) == 4096) {
                player.heldKeys &= ~0x1000;
            }
            // A shot lasts fireDelay frames; only after that can firing, switching or the next
            // queued shot start.
            if (player.firing && player.frame >= def.fireDelay) {
                player.frame = 0;
                player.firing = false;
            }
            // A queued switch waits for the current shot to end and then runs frames 0 to 4: the
            // new weapon takes effect at frame 2, and the switch ends at frame 4.
            if (player.weaponQueued && !player.firing) {
                player.switchingWeapon = true;
                player.weaponQueued = false;
                player.frame = 0;
            } else if (player.switchingWeapon) {
                if (player.frame == 2) {
                    player.weapon = player.nextWeapon;
                }
                if (player.frame == 4) {
                    player.frame = 0;
                    player.switchingWeapon = false;
                }
            } else if (player.fireQueued && !player.firing) {
                // With a scoped weapon, the first trigger press only zooms in, and later presses
                // fire but hit only at aimLevel 2. Other weapons always fire and hit at any
                // nonzero aimLevel, and fireQueued then stays set, so shots repeat every fireDelay
                // frames until a shot finds no aim or the target is lost.
                int fired = 0;
                int hitTarget = 0;
                if (def.zoomFactor != 0) {
                    if (player.zoom == 0) {
                        player.zoom = 1;
                        player.fireQueued = false;
                        tuning.focal = tuning.focalLength * def.zoomFactor;
                    } else {
                        player.fireQueued = false;
                        player.firing = true;
                        player.frame = 0;
                        fired = 1;
                        if (player.aimLevel == 2) {
                            hitTarget = 1;
                        }
                    }
                } else {
                    player.firing = true;
                    player.frame = 0;
                    fired = 1;
                    if (player.aimLevel != 0) {
                        hitTarget = 1;
                    } else {
                        player.fireQueued = false;
                    }
                }
                if (hitTarget != 0) {
                    UnitType unit = unitTypes[player.target.defIndex];
                    // Damage is the weapon base scaled by difficulty, then cut linearly with
                    // distance so that falloffPercent is lost at maxRange: base 40 at 100 percent,
                    // falloff 50 and distance 100 of range 200 give 40*(100-25)/100 = 30, doubled
                    // to 60 at aimLevel 2.
                    int dmgA = def.damageBase * actorDefs[player.difficulty].damagePercent / 100;
                    int dmgB = (100 - (player.targetDistance >> tuning.shift) * def.falloffPercent / def.maxRange) * dmgA
                            / 100;
                    if (player.aimLevel == 2) {
                        dmgB <<= 1;
                    }
                    // A kill at aimLevel 2 counts as a headshot and pays three times the scaled
                    // bounty; other hits set the 0x1000 reaction and pay the scaled bounty only on
                    // a kill. Resetting timer starts the reaction that the soldier loop times.
                    if (player.target.hp > 0) {
                        player.target.hp -= dmgB;
                        if (player.aimLevel == 2 && player.target.hp <= 0) {
                            player.target.state |= 0x2000;
                            player.headshotTimer = 20;
                            player.money += unit.bounty * actorDefs[player.difficulty].rewardPercent / 100 * 3;
                            player.kills++;
                            player.headshots++;
                        } else if (player.target.hp <= 0) {
                            player.target.state |= 0x1000;
                            player.money += unit.bounty * actorDefs[player.difficulty].rewardPercent / 100;
                            player.kills++;
                        } else {
                            player.target.state |= 0x1000;
                        }
                        player.target.timer = 0;
                    }
                }
                // A hit effect is attached to the target: code 1 when a defIndex 2 target has
                // state bit 0x2000, code 2 when any other target has it, code 3 for other targets
                // without it, and none for defIndex 2 without it.
                if (hitTarget != 0) {
                    int kindCode = -1;
                    if (player.target.defIndex == 2) {
                        if ((player.target.state & 0x2000) == 8192) {
                            kindCode = 1;
                        }
                    } else if ((player.target.state & 0x2000) == 8192) {
                        kindCode = 2;
                    } else {
                        kindCode = 3;
                    }
                    if (kindCode != -1) {
                        Actor shot;
                        (shot = findFreeSlot()).timer = 0;
                        shot.kind = 6;
                        shot.defIndex = (short) kindCode;
                        shot.owner = player.target;
                    }
                }
                // A tracer (kind 7) runs from beside the player to the aimed target, or on a miss
                // along the heading until it meets a cell with bit 1, 2 or 4, the world edge or
                // maxRange. The miss ray advances 16 units per step in 8.8 fixed point, and the
                // world edge is extentX and extentY times tuning.scale.
                if (fired != 0 && def.extraCount > 0) {
                    Actor trail;
                    (trail = findFreeSlot()).kind = 7;
                    trail.timer = 0;
                    int rangeA;
                    int sinT;
                    int cosT;
                    if (hitTarget == 0) {
                        short heading = player.heading;
                        rangeA = def.maxRange;
                        sinT = Trig.sin(heading);
                        cosT = Trig.cos(heading);
                        int probeX = scene.extentX * tuning.scale << 8;
                        int probeY = scene.extentY * tuning.scale << 8;
                        int px = player.posX << 8;
                        int py = player.posY << 8;
                        int stepX = cosT * 16 >> 8;
                        int stepY = sinT * 16 >> 8;
                        int travelled = 0;
                        byte[][] occ = scene.occupancy;
                        while (px > 0 && px < probeX && py > 0 && py < probeY && travelled < rangeA) {
                            int cellXp = (px >> 8) / 16;
                            byte cell;
                            if (((cell = occ[(py >> 8) / 16][cellXp]) & 1) == 1 || (cell & 2) == 2
                                    || (cell & 4) == 4) {
                                rangeA = travelled;
                                break;
                            }
                            px += stepX;
                            py += stepY;
                            travelled += 16;
                        }
                    } else {
                        int heading = player.heading + player.targetAngle;
                        rangeA = player.targetDistance >> tuning.shift;
                        sinT = Trig.sin(heading);
                        cosT = Trig.cos(heading);
                    }
                    // The tracer starts 8 units to the side of the player and 16 units ahead.
                    trail.startX = (short) (player.posX - ((sinT << 4) / 2 >> 16) + (cosT << 4 >> 16));
                    trail.startY = (short) (player.posY + ((cosT << 4) / 2 >> 16) + (sinT << 4 >> 16));
                    trail.endX = (short) (player.posX + (rangeA * cosT >> 16));
                    trail.endY = (short) (player.posY + (rangeA * sinT >> 16));
                }
            }
            short input = player.heldKeys;
            // Turning slows while zoomed, divided by 2×zoomFactor at zoom 1 and 4×zoomFactor at
            // zoom 2, or is halved while aiming, and never drops below 1. turnSpeed 5 with
            // zoomFactor 2 gives 1 degree at zoom 1 and, after the floor, 1 at zoom 2.
            int step = moveSpeed;
            int speed = turnSpeed;
            if (player.zoom == 1) {
                speed /= 2 * def.zoomFactor;
            } else if (player.zoom == 2) {
                speed /= 2 * def.zoomFactor << 1;
            } else if (player.aimLevel != 0) {
                speed >>= 1;
            }
            if (speed == 0) {
                speed = 1;
            }
            int angle = player.heading;
            int curX = player.posX;
            int curY = player.posY;
            int[] posBuf;
            (posBuf = new int[2])[0] = player.posX;
            posBuf[1] = player.posY;
            // Moving forward or back is allowed only without zoom; posBuf carries the position
            // from one steerAround call to the next.
            if (player.zoom == 0) {
                if ((input & 1) == 1) {
                    actor = steerAround(player.heading, step, curX, curY, posBuf, false);
                } else if ((input & 2) == 2) {
                    actor = steerAround(player.heading + 180, step, curX, curY, posBuf, false);
                }
                player.posX = posBuf[0];
                player.posY = posBuf[1];
                curX = player.posX;
                curY = player.posY;
            }
            // With an unscoped weapon locked on, strafing moves at right angles to the line toward
            // the target, and the heading is then turned so the target keeps the same angle,
            // targetAngle, from the view. Trig.angle's result is divided by 10, rounding half away
            // from zero.
            if (player.aimLevel != 0 && def.zoomFactor == 0) {
                // strafing while locked on keeps the view turned towards the target
                if ((input & 4) == 4 || (input & 8) == 8) {
                    int turnBase = angle + player.targetAngle;
                    if ((input & 4) == 4) {
                        actor = steerAround(turnBase + 270, step, curX, curY, posBuf, false);
                    } else if ((input & 8) == 8) {
                        actor = steerAround(turnBase + 90, step, curX, curY, posBuf, false);
                    }
                    int hx = posBuf[0];
                    int hy = posBuf[1];
                    int rawAngle;
                    int rounded;
                    if ((rawAngle = Trig.angle(player.target.posX - hx,
                            player.target.posY - hy)) >= 0) {
                        rounded = (rawAngle + 5) / 10;
                    } else {
                        rounded = (rawAngle - 5) / 10;
                    }
                    angle = rounded - player.targetAngle;
                }
            } else if ((input & 4) == 4) {
                actor = steerAround(player.heading + 270, step, curX, curY, posBuf, false);
            } else if ((input & 8) == 8) {
                actor = steerAround(player.heading + 90, step, curX, curY, posBuf, false);
            }
            // A non-null result means the player stepped onto a goal unit: its bit 2 is cleared,
            // it is hidden with state 32768 and counted. For objectives 1 to 3, movement keys are
            // released, a popup is shown and the scene finishes once every goal is reached.
            if (actor != null) {
                byte[][] occ = map.occupancy;
                int cellX = (actor.posX - 8) / 16;
                int cellY = (actor.posY - 8) / 16;
                occ[cellY][cellX] &= ~2;
                occ[cellY + 1][cellX] &= ~2;
                occ[cellY + 1][cellX + 1] &= ~2;
                occ[cellY][cellX + 1] &= ~2;
                actor.state = 32768;
                map.goalsReached++;
                if (map.objective == 1 || map.objective == 2 || map.objective == 3) {
                    player.heldKeys &= ~0x3f;
                    stateMachine.showPopup(3, 4, 3003 + map.objective);
                    if (map.goalsReached == map.goalCount) {
                        player.frame = 0;
                        map.finished = true;
                    }
                }
            }
            // The player is kept 16 units inside the scene bounds. When a clamp applies, occupancy
            // bit 8 moves from the block steerAround marked to the clamped block, a popup is shown
            // and movement keys are released.
            int blockedFlag = 0;
            int clampX = posBuf[0];
            int clampY = posBuf[1];
            int cx = posBuf[0];
            int cy = posBuf[1];
            if (cx < map.boundLeft + 16) {
                cx = map.boundLeft + 16;
                blockedFlag = 1;
            }
            if (cx >= map.boundLeft + map.boundWidth - 16) {
                cx = map.boundLeft + map.boundWidth - 16 - 1;
                blockedFlag = 1;
            }
            if (cy < map.boundTop + 16) {
                cy = map.boundTop + 16;
                blockedFlag = 1;
            }
            if (cy >= map.boundTop + map.boundHeight - 16) {
                cy = map.boundTop + map.boundHeight - 16 - 1;
                blockedFlag = 1;
            }
            if (blockedFlag != 0) {
                byte[][] occ = map.occupancy;
                int oldX = (clampX - 8) / 16;
                int oldY = (clampY - 8) / 16;
                occ[oldY][oldX] &= ~8;
                occ[oldY + 1][oldX] &= ~8;
                occ[oldY + 1][oldX + 1] &= ~8;
                occ[oldY][oldX + 1] &= ~8;
                clampX = cx;
                clampY = cy;
                int newX = (clampX - 8) / 16;
                int newY = (clampY - 8) / 16;
                occ[newY][newX] |= 8;
                occ[newY + 1][newX] |= 8;
                occ[newY + 1][newX + 1] |= 8;
                occ[newY][newX + 1] |= 8;
                stateMachine.showPopup(3, 4, 3003);
                player.heldKeys &= ~0x3f;
            }
            player.posX = clampX;
            player.posY = clampY;
            // Turning is applied last, after the strafe lock may have replaced angle, and the
            // result is wrapped once into 0..359.
            if ((input & 0x10) == 16) {
                angle -= speed;
            } else if ((input & 0x20) == 32) {
                angle += speed;
            }
            if (angle < 0) {
                angle += 360;
            }
            if (angle >= 360) {
                angle -= 360;
            }
            player.heading = (short) angle;
        }
        int actorStart;
        int loopEnd = (actorStart = scene.actorCount) + 100;
        Actor[] actors = scene.actors;
        // This loop runs only over scene actors. A dead soldier (state 16384) counts up and
        // respawns at its start after length ticks when length is nonzero; a living one not
        // reacting to a hit chases and shoots; one in a hit reaction waits it out and may die.
        for (int index = 0; index < actorStart; index++) {
            Actor actor1;
            UnitType unit;
            if ((actor1 = actors[index]).kind != 4 || actor1.state == 32768
                    || !(unit = unitTypes[actor1.defIndex]).soldier) {
                continue;
            }
            if (actor1.state == 16384) {
                actor1.timer++;
                // Respawning restores position, heading, hit points and the triggered flag, and
                // sets bit 4 on the start block again.
                if (actor1.length != 0 && actor1.timer >= actor1.length) {
                    actor1.posX = actor1.startX;
                    actor1.posY = actor1.startY;
                    actor1.heading = actor1.variant;
                    actor1.state = 0;
                    actor1.hp = unit.hitPoints;
                    actor1.triggered = true;
                    actor1.moveDuration = 0;
                    actor1.turnOffset = 0;
                    actor1.state = 0;
                    actor1.stepTimer = 10;
                    int cellX = (actor1.startX - 8) / 16;
                    int cellY = (actor1.startY - 8) / 16;
                    scene.occupancy[cellY][cellX] |= 4;
                    scene.occupancy[cellY + 1][cellX] |= 4;
                    scene.occupancy[cellY][cellX + 1] |= 4;
                    scene.occupancy[cellY + 1][cellX + 1] |= 4;
                }
            } else if ((actor1.state & 0x1000) != 4096
                    && (actor1.state & 0x2000) != 8192) {
                // A living soldier that is not reacting to a hit does nothing while the player is
                // camouflaged. An untriggered soldier waits until the player stands inside its
                // rectangle, which starts at (triggerX, triggerY) and spans triggerWidth by
                // triggerHeight.
                if (!player.camouflaged) {
                    if (!actor1.triggered) {
                        int dxT = player.posX - actor1.triggerX;
                        int dyT = player.posY - actor1.triggerY;
                        if (dxT < 0 || dxT > actor1.triggerWidth || dyT < 0 || dyT > actor1.triggerHeight
                                || player.camouflaged) {
                            continue;
                        }
                        actor1.triggered = true;
                        actor1.moveDuration = 0;
                        actor1.turnOffset = 0;
                        actor1.state = 0;
                        actor1.stepTimer = 10;
                    }
                    int distToPlayer = Trig.distance(actor1.posX - player.posX,
                            actor1.posY - player.posY);
                    // The soldier always turns to face the player, with Trig.angle rounded the
                    // same way as for the player.
                    actor1.heading = (short) Trig.angle(player.posX - actor1.posX,
                            player.posY - actor1.posY);
                    if (actor1.heading >= 0) {
                        actor1.heading = (short) ((actor1.heading + 5) / 10);
                    } else {
                        actor1.heading = (short) ((actor1.heading - 5) / 10);
                    }
                    // A new plan is made when stepTimer reaches 10, and the next ten ticks count
                    // it back up, so each cycle is eleven ticks. The move lasts
                    // (wanderRange*movePercent/100 + wanderJitter/2 - a random
                    // 0..2*wanderJitter)*10/100 ticks: wanderRange 50 at 100 percent, jitter 10
                    // and a draw of 12 give 43*10/100 = 4 ticks.
                    if (actor1.stepTimer >= 10) {
                        int jitter = nextRandom() % ((unit.wanderJitter << 1) + 1);
                        actor1.moveDuration = (unit.wanderRange * actorDefs[player.difficulty].enemyMovePercent / 100
                                + unit.wanderJitter / 2
                                - jitter)
                                * 10 / 100;
                        actor1.stepTimer = 0;
                        actor1.state = 1;
                        int rnd2 = nextRandom();
                        // The turn offset ranges from turnBase + turnJitter/2 - 2*turnJitter up to
                        // turnBase + turnJitter/2, with a random sign.
                        int turnAmt = unit.turnBase + unit.turnJitter / 2
                                - rnd2 % ((unit.turnJitter << 1) + 1);
                        actor1.turnOffset = (nextRandom() & 1) == 1
                                ? turnAmt : -turnAmt;
                    } else {
                        if (actor1.stepTimer < actor1.moveDuration) {
                            // Beyond retreatRange the soldier walks along its heading plus the
                            // turn offset; closer in it steps 90 degrees to a random side.
                            // steerAround keeps its bit 4 on the block it ends in.
                            if (distToPlayer > unit.retreatRange) {
                                short oldX = actor1.posX;
                                short oldY = actor1.posY;
                                steerAround(
                                        actor1.heading + actor1.turnOffset,
                                        unit.moveStep,
                                        oldX, oldY, outPos, true);
                                int newX = outPos[0];
                                int newY = outPos[1];
                                actor1.posX = (short) newX;
                                actor1.posY = (short) newY;
                                actor1.state = 1;
                            } else {
                                int side = (nextRandom() & 1) == 1
                                        ? 90 : -90;
                                short oldX = actor1.posX;
                                short oldY = actor1.posY;
                                steerAround(
                                        actor1.heading + side, unit.moveStep,
                                        oldX, oldY, outPos, true);
                                int newX = outPos[0];
                                int newY = outPos[1];
                                actor1.posX = (short) newX;
                                actor1.posY = (short) newY;
                                actor1.state = 1;
                            }
                        } else {
                            actor1.state = 0;
                        }
                        actor1.stepTimer++;
                    }
                    // Sight range is scaled by difficulty. The line of sight is marched from the
                    // soldier along its heading in 16-unit steps; it is clear on reaching the
                    // player's 2×2 block and blocked by any wall, object or unit cell except the
                    // soldier's own block.
                    if (distToPlayer <= unit.sightRange
                            * actorDefs[player.difficulty].enemySightPercent / 100) {
                        short headingS;
                        int sinH = Trig.sin(headingS = actor1.heading);
                        int cosH = Trig.cos(headingS);
                        int probeX = scene.extentX * tuning.scale << 8;
                        int probeY = scene.extentY * tuning.scale << 8;
                        int px = actor1.posX << 8;
                        int py = actor1.posY << 8;
                        int stepX = cosH * 16 >> 8;
                        int stepY = sinH * 16 >> 8;
                        int myCellX = (player.posX - 8) / 16;
                        int myCellY = (player.posY - 8) / 16;
                        int theirCellX = (actor1.posX - 8) / 16;
                        int theirCellY = (actor1.posY - 8) / 16;
                        int clear = 0;
                        while (px > 0 && px < probeX
                                && py > 0 && py < probeY) {
                            int cellXp = (px >> 8) / 16;
                            int cellYp = (py >> 8) / 16;
                            px += stepX;
                            py += stepY;
                            if ((cellXp == myCellX || cellXp == myCellX + 1)
                                    && (cellYp == myCellY
                                            || cellYp == myCellY + 1)) {
                                clear = 1;
                                break;
                            }
                            byte cellB;
                            if ((cellXp != theirCellX && cellXp != theirCellX + 1
                                    || cellYp != theirCellY && cellYp != theirCellY + 1)
                                    && (((cellB = scene.occupancy[cellYp][cellXp]) & 1) == 1
                                            || (cellB & 2) == 2 || (cellB & 4) == 4)) {
                                break;
                            }
                        }
                        short shotRate;
                        // A shotRate above 50 allows a shot on any tick; otherwise only on ticks
                        // where frameTicks%100 is a multiple of 50/shotRate, and then a coin flip
                        // decides. shotRate 10 allows every fifth tick, so about one shot in ten
                        // ticks.
                        if (clear != 0
                                && (shotRate = (short) (unit.fireRate
                                        * actorDefs[player.difficulty].enemyFirePercent / 100)) != 0
                                && (shotRate > 50
                                        || frameTicks % 100 % (50 / shotRate) == 0)
                                && (nextRandom() & 1) != 0) {
                            int rndSpread = nextRandom();
                            // The bullet heading is spread evenly over ±attackSpread around the
                            // soldier's heading.
                            short spreadHeading = (short) (headingS
                                    - unit.attackSpread
                                    + rndSpread
                                            % ((unit.attackSpread << 1)
                                                    + 1));
                            Actor bullet;
                            (bullet = findFreeSlot()).kind = 5;
                            bullet.timer = 0;
                            bullet.posX = actor1.posX;
                            bullet.posY = actor1.posY;
                            bullet.endX = actor1.posX;
                            bullet.endY = actor1.posY;
                            bullet.heading = spreadHeading;
                            // bullets reuse the trigger fields: distance travelled, range, damage and speed
                            bullet.triggerX = 0;
                            // The range is the difficulty-scaled sight range; triggerWidth, from
                            // projectileW, is the distance per tick, and triggerHeight, from
                            // projectileH, the base damage.
                            bullet.triggerY = (short) (unit.sightRange
                                    * actorDefs[player.difficulty].enemySightPercent / 100);
                            bullet.triggerWidth = unit.projectileW;
                            bullet.triggerHeight = unit.projectileH;
                        }
                    }
                }
            } else {
                // Being hit also triggers a waiting soldier. When the reaction timer reaches
                // animTable[8][0] for a body hit, or animTable[9][0] for a headshot, the flag
                // clears, and a soldier with hp at or below 0 dies.
                int hitFlag = 0;
                if (!actor1.triggered) {
                    actor1.triggered = true;
                    actor1.moveDuration = 0;
                    actor1.turnOffset = 0;
                    actor1.stepTimer = 10;
                }
                actor1.timer++;
                if ((actor1.state & 0x1000) == 4096) {
                    if (actor1.timer >= unit.animTable[8][0]) {
                        actor1.state &= ~0x1000;
                        actor1.timer = 0;
                        if (actor1.hp <= 0) {
                            hitFlag = 1;
                        }
                    }
                } else if ((actor1.state & 0x2000) == 8192 && actor1.timer >= unit.animTable[9][0]) {
                    actor1.state &= ~0x2000;
                    actor1.timer = 0;
                    if (actor1.hp <= 0) {
                        hitFlag = 1;
                        if (actor1.defIndex == 2) {
                            actor1.scaleStep = 1;
                        }
                    }
                }
                // Death sets state 16384 and frees the soldier's block for movement and sight
                // rays, except for defIndex 2, which keeps its bit 4. Killing the last soldier of
                // an objective-0 scene finishes it and restarts frameTicks for the finish delay.
                if (hitFlag != 0) {
                    actor1.state = 16384;
                    int deadX = (actor1.posX - 8) / 16;
                    int deadY = (actor1.posY - 8) / 16;
                    if (actor1.defIndex != 2) {
                        scene.occupancy[deadY][deadX] &= ~4;
                        scene.occupancy[deadY + 1][deadX] &= ~4;
                        scene.occupancy[deadY + 1][deadX + 1] &= ~4;
                        scene.occupancy[deadY][deadX + 1] &= ~4;
                    }
                    scene.soldiersKilled++;
                    if (scene.objective == 0 && scene.soldierCount == scene.soldiersKilled) {
                        frameTicks = 0;
                        scene.finished = true;
                    }
                }
            }
        }
        // Bullets in the transient slots travel triggerWidth units per tick in steps of at most
        // 16, with the last stretch split so no step overshoots: speed 40 moves 16, 12 and 12. A
        // bullet stops on reaching the player's block while the player lives and the scene is
        // running, or on a wall or object cell; unit cells do not stop it.
        for (int index = actorStart; index < loopEnd; index++) {
            Actor actor1;
            if ((actor1 = actors[index]).kind != 5) {
                continue;
            }
            int hitPlayer = 0;
            int hitWall = 0;
            int pCellX = (player.posX - 8) / 16;
            int pCellY = (player.posY - 8) / 16;
            short sx1 = actor1.posX;
            short sy1 = actor1.posY;
            int step;
            for (int travel = 0; travel < actor1.triggerWidth; travel += step) {
                if (travel + 16 < actor1.triggerWidth - 8) {
                    step = 16;
                } else if (travel + 16 < actor1.triggerWidth) {
                    step = (actor1.triggerWidth - travel) / 2;
                } else {
                    step = actor1.triggerWidth - travel;
                }
                actor1.posX += step * Trig.cos(actor1.heading) >> 16;
                actor1.posY += step * Trig.sin(actor1.heading) >> 16;
                int cellXb = (actor1.posX - 8) / 16;
                int cellYb = (actor1.posY - 8) / 16;
                if (cellXb >= 0 && cellXb < scene.width && cellYb >= 0 && cellYb < scene.height) {
                    if ((cellXb == pCellX || cellXb == pCellX + 1)
                            && (cellYb == pCellY || cellYb == pCellY + 1)
                            && player.hp > 0 && !scene.finished) {
                        hitPlayer = 1;
                        break;
                    }
                    byte cellC;
                    if (((cellC = scene.occupancy[cellYb][cellXb]) & 1) == 1
                            || (cellC & 2) == 2) {
                        hitWall = 1;
                        break;
                    }
                }
            }
            // Every tick leaves a kind-7 trail from where the bullet started this tick to where it
            // stopped.
            actor1.triggerX += actor1.triggerWidth;
            Actor fx;
            (fx = findFreeSlot()).kind = 7;
            fx.timer = 0;
            fx.startX = sx1;
            fx.startY = sy1;
            fx.endX = actor1.posX;
            fx.endY = actor1.posY;
            if (hitPlayer != 0 || hitWall != 0) {
                if (hitPlayer != 0) {
                    player.heldKeys |= 0x1000;
                    player.hitTimer = 4;
                    // damage falls off with the distance travelled; armour absorbs it first
                    short dmg = (short) (actor1.triggerHeight * (actor1.triggerY - actor1.triggerX / 2) / actor1.triggerY);
                    if (player.armour >= dmg) {
                        player.armour -= dmg;
                    } else {
                        // Damage beyond the armour is taken from hp in hundreds and added to
                        // damageTaken; hp is floored at 0, and the death delay restarts from frame
                        // 0 unless the state machine is already in state 3.
                        short rest = (short) (dmg - player.armour);
                        player.armour = 0;
                        player.hp -= rest * 100;
                        player.damageTaken += rest;
                        if (player.hp <= 0) {
                            player.hp = 0;
                            if (stateMachine.state != 3) {
                                player.frame = 0;
                            }
                        }
                    }
                }
                actor1.kind = -1;
            }
            // A bullet is also removed once its travelled distance exceeds its range.
            if (actor1.triggerX > actor1.triggerY) {
                actor1.kind = -1;
            }
        }
        // Trails last four ticks.
        for (int index = actorStart; index < loopEnd; index++) {
            Actor actor1;
            if ((actor1 = actors[index]).kind == 7) {
                actor1.timer++;
                if (actor1.timer == 4) {
                    actor1.timer = 0;
                    actor1.kind = -1;
                }
            }
        }
        // Hit effects last effectDurations[defIndex]+1 ticks, during which render shows row
        // timer-1.
        for (int index = actorStart; index < loopEnd; index++) {
            Actor actor1;
            if ((actor1 = actors[index]).kind == 6) {
                actor1.timer++;
                if (actor1.timer >= effectDurations[actor1.defIndex] + 1) {
                    actor1.timer = 0;
                    actor1.kind = -1;
                }
            }
        }
        if (player.hp > 0) {
            // pick the visible target closest to the centre of the aiming arc
            int bestAngle = 0;
            byte[][] occ = scene.occupancy;
            short shift = tuning.shift;
            SpriteDef weaponDef = spriteDefs[player.weapon];
            int maxRange = weaponDef.maxRange;
            short arcDeg = weaponDef.aimAngle;
            int max = scene.actorCount;
            int focal = tuning.focal;
            int bestSign = 0;
            int bestSide = arcDeg;
            int bestDist = 0;
            Actor bestTarget = null;
            // With cos and sin cut to 8 fraction bits, the rotated shifted offsets give fwdT, the
            // depth along the view, and crossT, the sideways offset.
            int playerCos = Trig.cos(player.heading) >> 8;
            int playerSin = Trig.sin(player.heading) >> 8;
            int worldW = scene.extentX * tuning.scale << 8;
            int worldH = scene.extentY * tuning.scale << 8;
            for (int index = 0; index < max; index++) {
                Actor target;
                if ((target = actors[index]).kind != 4
                        || target.state == 16384
                        || target.state == 32768 || target.hp <= 0
                        || !unitTypes[target.defIndex].soldier) {
                    continue;
                }
                int dxT = target.posX - player.posX << shift;
                int dyT;
                int crossT = (dyT = target.posY - player.posY << shift) * playerCos - dxT * playerSin >> 8;
                int fwdT;
                if ((fwdT = playerCos * dxT + playerSin * dyT >> 8) <= 0) {
                    continue;
                }
                int angT;
                int angleDeg;
                if ((angT = Trig.angle(fwdT, crossT)) >= 0) {
                    angleDeg = (angT + 5) / 10;
                } else {
                    angleDeg = (angT - 5) / 10;
                }
                // Angles are brought into -180..179 degrees before they are compared with the arc.
                if (angleDeg >= 180) {
                    angleDeg -= 360;
                }
                int distT;
                if (angleDeg < -bestSide || angleDeg > bestSide
                        || (distT = Trig.distance(dxT, dyT)) >> shift >= maxRange) {
                    continue;
                }
                int clearT = 0;
                // The ray steps 16 units toward the target in 8.8 fixed point, scaled by the
                // shifted distance.
                int stepXT = (16 * (target.posX - player.posX) << shift + 8) / distT;
                int stepYT = (16 * (target.posY - player.posY) << shift + 8) / distT;
                int tCellX = (target.posX - 8) / 16;
                int tCellY = (target.posY - 8) / 16;
                int rayX = player.posX << 8;
                int rayY = player.posY << 8;
                for (; rayX > 0 && rayX < worldW
                        && rayY > 0 && rayY < worldH;
                        rayX += stepXT, rayY += stepYT) {
                    int rcX = rayX >> 8;
                    int rcY = rayY >> 8;
                    int cx2 = rcX / 16;
                    int cy2 = rcY / 16;
                    if ((cx2 == tCellX || cx2 == tCellX + 1)
                            && (cy2 == tCellY
                                    || cy2 == tCellY + 1)) {
                        clearT = 1;
                        break;
                    }
                    byte cellD;
                    if (((cellD = occ[cy2][cx2]) & 1) == 1
                            || (cellD & 2) == 2
                            || (cellD & 4) == 4) {
                        break;
                    }
                }
                if (clearT != 0 && (angleDeg > -bestSide && angleDeg < bestSide
                        || distT < bestDist)) {
                    if (angleDeg < 0) {
                        bestSide = -angleDeg;
                        bestSign = 1;
                    } else {
                        bestSide = angleDeg;
                        bestSign = 0;
                    }
                    bestDist = distT;
                    bestTarget = target;
                    // bestAngle is the target's projected screen offset, which render uses for the
                    // centre mark and the weapon shift.
                    bestAngle = crossT * focal / fwdT;
                }
            }
            if (bestTarget != null) {
                player.aimLevel = 1;
                player.targetOffset = bestAngle;
                player.targetDistance = bestDist;
                player.target = bestTarget;
                if (bestSign != 0) {
                    player.targetAngle = -bestSide;
                } else {
                    player.targetAngle = bestSide;
                }
                // reach is 8 units, or about 10.7 while zoomed, in shifted units; aimLevel 2 is
                // set when the target's angle from the view is below Trig.angle(bestDist,
                // reach)/10 + 1 degrees.
                int reach;
                if (player.zoom != 0) {
                    reach = (16 << shift << 1) / 3;
                } else {
                    reach = (16 << shift) / 2;
                }
                if (bestSide < Trig.angle(bestDist, reach) / 10 + 1) {
                    player.aimLevel = 2;
                }
            } else {
                // With no target, aiming stops and any queued repeat fire is cancelled.
                player.aimLevel = 0;
                player.target = null;
                player.fireQueued = false;
            }
        }
    }

    /**
     * Maps key events to player state: group 0 holds one-shot actions, group 1 key presses set
     * bits in heldKeys and group 2 key releases clear them, and update reads those bits every
     * tick. Always returns true.
     */
    final boolean onKey(int group, int key) {
        switch (group) {
            case 0:
                switch (key) {
                    // A trigger press queues a shot only when nothing is firing, switching or
                    // already queued; update consumes the request.
                    case 6:
                    case 21:
                        if (!player.firing && !player.switchingWeapon && !player.fireQueued && !player.weaponQueued) {
                            player.fireQueued = true;
                        }
                        break;
                    // Camouflage toggles only when the player owns it; while it is on, update
                    // makes living soldiers skip their turn.
                    case 8:
                        if (player.hasCamouflage) {
                            if (player.camouflaged) {
                                player.camouflaged = false;
                                stateMachine.showPopup(3, 4, 3013);
                            } else {
                                player.camouflaged = true;
                                stateMachine.showPopup(3, 4, 3012);
                            }
                        }
                        break;
                    // Cycles to the next owned weapon, wrapping around, and queues the switch only
                    // if another owned weapon is found. With ten weapons, current weapon 8 and
                    // owned slots 2 and 8, the search tests 9, 0 and 1 and stops at 2; with no
                    // other weapon owned, the last step wraps back to the current one and nothing
                    // is queued.
                    case 11:
                        if (!player.switchingWeapon && !player.weaponQueued && player.zoom == 0) {
                            int candidate = 0;
                            for (int step = 0; step < spriteDefCount; step++) {
                                if ((candidate = player.weapon + step + 1) >= spriteDefCount) {
                                    candidate -= spriteDefCount;
                                }
                                if (player.ownedWeapons[candidate] != 0) {
                                    break;
                                }
                            }
                            if (player.weapon != candidate) {
                                player.nextWeapon = (byte) candidate;
                                player.weaponQueued = true;
                            }
                        }
                        break;
                    // The same search, toward lower slots.
                    case 12:
                        if (!player.switchingWeapon && !player.weaponQueued && player.zoom == 0) {
                            int candidate = 0;
                            for (int step = 0; step < spriteDefCount; step++) {
                                if ((candidate = player.weapon - step - 1) < 0) {
                                    candidate += spriteDefCount;
                                }
                                if (player.ownedWeapons[candidate] != 0) {
                                    break;
                                }
                            }
                            if (player.weapon != candidate) {
                                player.nextWeapon = (byte) candidate;
                                player.weaponQueued = true;
                            }
                        }
                        break;
                    // Zooming further in works only after firing a scoped weapon has set zoom 1;
                    // level 2 doubles the zoomed focal length.
                    case 16:
                        if (player.zoom == 1) {
                            player.zoom = 2;
                            tuning.focal = tuning.focalLength * spriteDefs[player.weapon].zoomFactor << 1;
                        }
                        break;
                    // Zooming out steps from 2 to 1 to 0, setting the focal length that matches
                    // each level.
                    case 17:
                        if (player.zoom == 2) {
                            player.zoom = 1;
                            tuning.focal = tuning.focalLength * spriteDefs[player.weapon].zoomFactor;
                            break;
                        }
                        if (player.zoom == 1) {
                            player.zoom = 0;
                            tuning.focal = tuning.focalLength;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (key) {
                    // Held-key bits: 1 forward, 2 back, 4 strafes at heading+270 and 8 at
                    // heading+90, 0x10 turns toward lower angles and 0x20 toward higher ones.
                    // Forward and back are not set while zoomed.
                    case 2:
                        player.heldKeys |= 4;
                        break;
                    case 3:
                    case 16:
                        if (player.zoom == 0) {
                            player.heldKeys |= 1;
                        }
                        break;
                    case 4:
                        player.heldKeys |= 8;
                        break;
                    case 5:
                    case 14:
                        player.heldKeys |= 0x10;
                        break;
                    case 7:
                    case 15:
                        player.heldKeys |= 0x20;
                        break;
                    case 9:
                    case 17:
                        if (player.zoom == 0) {
                            player.heldKeys |= 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    // Releases mirror group 1, and the forward and back bits are left unchanged
                    // while zoomed.
                    case 2:
                        player.heldKeys &= ~4;
                        break;
                    case 3:
                    case 16:
                        if (player.zoom == 0) {
                            player.heldKeys &= ~1;
                        }
                        break;
                    case 4:
                        player.heldKeys &= ~8;
                        break;
                    case 5:
                    case 14:
                        player.heldKeys &= ~0x10;
                        break;
                    case 7:
                    case 15:
                        player.heldKeys &= ~0x20;
                        break;
                    case 9:
                    case 17:
                        if (player.zoom == 0) {
                            player.heldKeys &= ~2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }
}
