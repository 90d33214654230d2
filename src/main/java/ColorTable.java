// The eight colours from global.zip.
final class ColorTable {
    /**
     * Always eight slots; an index outside 0 to 7 throws.
     */
    int[] entries = new int[8];
}
