// A weapon, from global.zip.
final class SpriteDef {
    int baseSprite;
    byte frameCount;
    byte pathLength;
    byte lockDuration;
    byte speedFactor;
    int maxRange;
    short aimAngle;
    int damageBase;
    byte damageFactor;
    byte labelOffsetX;
    byte labelOffsetY;
    byte extraCount;
    byte[] extraFrames = new byte[5];
    int price;
    byte[][] idleOffsets = new byte[16][2];
    byte[][] pathOffsets = new byte[32][3];
}
