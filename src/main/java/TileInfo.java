// A tile record from global.zip.
final class TileInfo {
    /**
     * A fixed 22-byte record; this class gives the bytes no names.
     */
    byte[] data = new byte[22];
}
