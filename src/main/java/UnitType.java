// A kind of soldier or goal object, from global.zip.
final class UnitType {
    int spriteId;
    byte frameCount;
    byte sizeFactor;
    short anchorX;
    short anchorY;
    /**
     * An 11 by 8 byte table, allocated with each instance, so it starts as zeros rather than null
     * before any data is read into it.
     */
    byte[][] animTable = new byte[11][8];
    boolean soldier;
    byte fireRate;
    short sightRange;
    byte attackSpread;
    byte moveStep;
    byte wanderRange;
    byte wanderJitter;
    byte turnBase;
    byte turnJitter;
    short hitPoints;
    boolean solid;
    byte projectileW;
    byte projectileH;
    int bounty;
    short retreatRange;
}
