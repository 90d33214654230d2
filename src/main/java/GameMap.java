// A stage as loadScene reads it: header, actors, and the occupancy grid of 16-pixel cells.
final class GameMap {
    int spawnX;
    int spawnY;
    int spawnLayer;
    int layoutFlags;
    int skyTop;
    int skyBottom;
    int startX;
    int startY;
    int actorCount;
    int ambientColor;
    int ambientLevel;
    boolean showNames;
    int width;
    int height;
    int timeLimit;
    int mode;
    int boundLeft;
    int boundTop;
    int boundWidth;
    int boundHeight;
    int maxScore;
    Actor[] actors;
    byte[][] occupancy;
    int allyCount;
    int allyDefeated;
    int enemyCount;
    int enemiesDefeated;
    int elapsedTicks;
    boolean finished;
}
