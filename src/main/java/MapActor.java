// Entity placed on the map grid
final class MapActor {
    int posX, posY;
    short heading;
    short width;
    boolean onGround;
    byte facing;
    boolean flipped;
    int health;
    boolean dead;
    boolean visible;

    int frame;
    int frameTimer;

    int cellX, cellY;

    Actor world;

    byte moveX;
    byte moveY;
    byte stateFlags;
    short layerFlags;
    int layerOffset;
    int targetDistance;
    byte jumpTimer;
    int maxSpeed;
    int baseSpeed;
    int currentSpeed;
    int carryWeight;
    int totalWeight;

    byte[] animFrames = new byte[10];
    byte animState;
    byte[] itemSlots = new byte[7];
    boolean hasHeavyItem;
    boolean hasPickup;

    int cooldown;
    int hitCount;
    int score;
    int lives;
    int energy;
    byte dataIndex;
    GameEngine playerData;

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

            posX = map.spawnX;
            posY = map.spawnY;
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
        onGround = false;
        flipped = false;
        dead = false;
        visible = false;
        cellY = 0;
        stateFlags = 0;
        moveY = 0;
        moveX = 0;
        jumpTimer = 0;
        if (playerData != null) {
            GameEngine game = playerData;
            ActorDef actorDef = game.actorDefs[dataIndex];

            baseSpeed = game.viewport.x * 100 * actorDef.speedPercent / 100;
            currentSpeed = baseSpeed;
            maxSpeed = game.viewport.y * actorDef.jumpPercent / 100;

            carryWeight = 0;
            hasHeavyItem = false;
            hasPickup = false;

            for (int i = 0; i < game.itemDefCount; i++) {
                if (itemSlots[i] == 1) {
                    carryWeight += game.itemDefs[i].weight;
                    if (game.itemDefs[i].heavy) {
                        hasHeavyItem = true;
                    }
                }
            }

            totalWeight = carryWeight;
        }

        animState = 1;
    }
}
