// A weapon, from global.zip.
final class SpriteDef {
    int imageId;
    byte swayFrames;
    byte recoilFrames;
    byte fireDelay;
    byte zoomFactor;
    int maxRange;
    short aimAngle;
    int damageBase;
    byte falloffPercent;
    byte flashX;
    byte flashY;
    byte extraCount;
    byte[] extraFrames = new byte[5];
    /**
     * The data test expects weapon 0 to cost nothing and every other weapon to have a price above
     * zero.
     */
    int price;
    byte[][] swayOffsets = new byte[16][2];
    byte[][] recoilOffsets = new byte[32][3];
}
