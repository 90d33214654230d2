// The player in a stage, placed on the map grid
final class MapActor {
    /**
     * Map coordinates; (pos - 8) / 16 gives the top-left grid cell of the 2x2 block of cells the
     * actor marks in map.occupancy.
     */
    int posX, posY;
    short heading;
    short width;
    boolean switchingWeapon;
    byte nextWeapon;
    boolean firing;
    int health;
    boolean weaponQueued;
    boolean fireQueued;

    int frame;
    int frameTimer;

    int targetAngle, aimLevel;

    Actor target;

    byte zoom;
    byte moveY;
    byte headshotTimer;
    short heldKeys;
    int targetOffset;
    int targetDistance;
    byte hitTimer;
    int hpRegen;
    int maxHp;
    int hp;
    int maxArmour;
    int armour;

    byte[] ownedWeapons = new byte[10];
    byte weapon;
    /**
     * An entry of 1 marks an item as owned; placeOnMap adds armour and camouflage only from those
     * items.
     */
    byte[] ownedItems = new byte[7];
    boolean hasCamouflage;
    boolean camouflaged;

    int money;
    int kills;
    int headshots;
    int damageTaken;
    int experience;
    /**
     * Index into game.actorDefs that picks the health and regen percentages.
     */
    byte difficulty;
    GameEngine game;

    /**
     * Moves the actor to the map's spawn point and keeps bit 8 of map.occupancy in step, clearing
     * it under the old position and setting it under the new one. A null map only zeroes the
     * position and heading. Per-life state is then reset, and hp, regen and armour are recomputed
     * when game is set.
     */
    public final void placeOnMap(GameMap map) {
        int oldGridX, oldGridY;

        if (map == null) {
            posX = 0;
            posY = 0;
            heading = 0;
        } else {
            // Clear occupied flag in old cell
            oldGridX = (posX - 8) / 16;
            oldGridY = (posY - 8) / 16;
            // Each of the four cells is checked against map.width and map.height on its own, so a
            // block at the map edge updates only the cells inside the map.
            if (oldGridX >= 0 && oldGridX < map.width && oldGridY >= 0 && oldGridY < map.height) {
                map.occupancy[oldGridY][oldGridX] &= ~8;
            }
            if (oldGridX + 1 >= 0 && oldGridX + 1 < map.width && oldGridY >= 0 && oldGridY < map.height) {
                map.occupancy[oldGridY][oldGridX + 1] &= ~8;
            }
            if (oldGridX >= 0 && oldGridX < map.width && oldGridY + 1 >= 0 && oldGridY + 1 < map.height) {
                map.occupancy[oldGridY + 1][oldGridX] &= ~8;
            }
            if (oldGridX + 1 >= 0 && oldGridX + 1 < map.width && oldGridY + 1 >= 0 && oldGridY + 1 < map.height) {
                map.occupancy[oldGridY + 1][oldGridX + 1] &= ~8;
            }

            // The clearing above must come first, because the old cells are derived from posX and
            // posY before they are overwritten here.
            posX = map.spawnX;
            posY = map.spawnY;
            // heading is taken from the map's spawnLayer.
            heading = (short) map.spawnLayer;

            // Set occupied flag in new cell
            oldGridX = (posX - 8) / 16;
            oldGridY = (posY - 8) / 16;
            if (oldGridX >= 0 && oldGridX < map.width && oldGridY >= 0 && oldGridY < map.height) {
                map.occupancy[oldGridY][oldGridX] |= 8;
            }
            if (oldGridX + 1 >= 0 && oldGridX + 1 < map.width && oldGridY >= 0 && oldGridY < map.height) {
                map.occupancy[oldGridY][oldGridX + 1] |= 8;
            }
            if (oldGridX >= 0 && oldGridX < map.width && oldGridY + 1 >= 0 && oldGridY + 1 < map.height) {
                map.occupancy[oldGridY + 1][oldGridX] |= 8;
            }
            if (oldGridX + 1 >= 0 && oldGridX + 1 < map.width && oldGridY + 1 >= 0 && oldGridY + 1 < map.height) {
                map.occupancy[oldGridY + 1][oldGridX + 1] |= 8;
            }
        }

        width = 0;
        health = 0;
        switchingWeapon = false;
        firing = false;
        weaponQueued = false;
        fireQueued = false;
        aimLevel = 0;
        headshotTimer = 0;
        moveY = 0;
        zoom = 0;
        hitTimer = 0;
        if (game != null) {
            ActorDef actorDef = game.actorDefs[difficulty];

            // Example: playerHealth.x 5 and healthPercent 120 give 5 * 100 * 120 / 100 = 600 hp;
            // multiplying before dividing keeps percentages that are not multiples of 100 from
            // being truncated early.
            maxHp = game.playerHealth.x * 100 * actorDef.healthPercent / 100;
            hp = maxHp;
            // playerHealth.y 10 with regenPercent 50 gives an hpRegen of 5.
            hpRegen = game.playerHealth.y * actorDef.regenPercent / 100;

            maxArmour = 0;
            hasCamouflage = false;
            camouflaged = false;

            // The loop reads ownedItems up to itemDefCount, which must not exceed its 7 entries.
            for (int i = 0; i < game.itemDefCount; i++) {
                if (ownedItems[i] == 1) {
                    maxArmour += game.itemDefs[i].armour;
                    if (game.itemDefs[i].camouflage) {
                        hasCamouflage = true;
                    }
                }
            }

            // Armour is restored to its new maximum, just as hp is.
            armour = maxArmour;
        }

        // Weapon 1 is selected again on every placement, with or without a map or game.
        weapon = 1;
    }
}
