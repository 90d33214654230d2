// A stage as loadScene reads it: header, actors, and the occupancy grid of 16-pixel cells.
final class GameMap {
    int spawnX;
    int spawnY;
    int spawnLayer;
    int backdropId;
    int skyTop;
    int skyBottom;
    int extentX;
    int extentY;
    int actorCount;
    int ambientColor;
    int ambientLevel;
    boolean thickFog;
    int width;
    int height;
    int timeLimit;
    int objective;
    int boundLeft;
    int boundTop;
    int boundWidth;
    int boundHeight;
    int reward;
    Actor[] actors;
    byte[][] occupancy;
    /**
     * The tests expect initMap to make soldierCount above 0, and goalCount above 0 just for
     * objectives 1 to 3.
     */
    int soldierCount;
    int soldiersKilled;
    int goalCount;
    int goalsReached;
    int elapsedTicks;
    boolean finished;
}
