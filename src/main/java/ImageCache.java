/*
 * Keeps one shared table from integer ids to Sprite objects. Each image is loaded from the
 * resource "/<id>.png" on first request, and the same Sprite is handed out afterwards. initCache
 * must run before loadImage, releaseEntries or clearCache, since they all use the table without a
 * null check; clearCache leaves it null again. loadImageFrames builds on loadImage and stores
 * eight shrunken copies in the cached Sprite so later calls reuse them. Four static helpers decode
 * little-endian 32-bit and 16-bit values from any InputStream.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Image cache manager for sprite loading
public final class ImageCache {
    private static Hashtable cache = null;

    // Read 32-bit int from stream (little-endian)
    public static final int readInt(InputStream is) {
        int result = 0;
        byte[] buf = new byte[4];
        try {
            new DataInputStream(is).readFully(buf);
            // Bytes are assembled low byte first, so 01 02 00 00 gives 0x0201, which is 513; the
            // 0xFF masks stop each signed byte from spreading sign bits into the higher ones.
            result = (0xFF & buf[0]) | ((0xFF & buf[1]) << 8) | ((0xFF & buf[2]) << 16) | ((0xFF & buf[3]) << 24);
        } catch (Exception e) {
            // Return 0 on error
        }
        return result;
    }

    // Read 16-bit short from stream (little-endian)
    public static final int readShort(InputStream is) {
        int result = 0;
        byte[] buf = new byte[2];
        try {
            new DataInputStream(is).readFully(buf);
            // The short cast sign-extends, so the bytes FF FF read as -1 rather than 65535.
            result = (short) ((0xFF & buf[0]) | ((0xFF & buf[1]) << 8));
        } catch (Exception e) {
            // Return 0 on error
        }
        return result;
    }

    // Read array of 32-bit ints
    public static final int readIntArray(InputStream is, int[] arr, int count) {
        // i lives outside the loop so that, when any exception stops it (including the end of the
        // stream), the count of values already stored is still returned.
        int i = 0;
        byte[] buf = new byte[4];
        DataInputStream in = new DataInputStream(is);
        try {
            for (i = 0; i < count; i++) {
                in.readFully(buf);
                arr[i] = (0xFF & buf[0]) | ((0xFF & buf[1]) << 8) | ((0xFF & buf[2]) << 16) | ((0xFF & buf[3]) << 24);
            }
        } catch (Exception e) {
            // Return number read so far
        }
        return i;
    }

    // Read array of 16-bit shorts
    public static final int readShortArray(InputStream is, short[] arr, int count) {
        // Values are sign-extended as in readShort, and the count returned is the number fully
        // stored before any exception.
        int i = 0;
        byte[] buf = new byte[2];
        DataInputStream in = new DataInputStream(is);
        try {
            for (i = 0; i < count; i++) {
                in.readFully(buf);
                arr[i] = (short) ((0xFF & buf[0]) | ((0xFF & buf[1]) << 8));
            }
        } catch (Exception e) {
            // Return number read so far
        }
        return i;
    }

    public final boolean initCache() {
        // The table starts with room for 100 entries and grows past that as needed.
        cache = new Hashtable<Integer, Sprite>(100);
        return true;
    }

    public static void clearCache() {
        releaseEntries();
        cache = null;
    }

    // Release all cached image resources
    public static final void releaseEntries() {
        // Each cached Sprite has its image and frames set to null, so a caller still holding one
        // of these shared Sprites can no longer draw it; the table is then emptied.
        Enumeration e = cache.elements();
        while (e.hasMoreElements()) {
            Object obj = e.nextElement();
            if (obj != null && obj instanceof Sprite) {
                Sprite sprite = (Sprite) obj;
                sprite.image = null;
                sprite.frames = null;
            }
        }
        cache.clear();
    }

    // Load image by ID, with caching
    public static final Sprite loadImage(int id) {
        Sprite sprite = null;
        Integer key = new Integer(id);
        Object cached = cache.get(key);

        if (cached != null && cached instanceof Sprite) {
            sprite = (Sprite) cached;
        } else {
            sprite = new Sprite();
            try {
                // Image.createImage throws when the resource cannot be read, and the catch turns
                // that into a null result.
                sprite.image = Image.createImage("/" + key.toString() + ".png");
                if (sprite.image != null) {
                    sprite.width = sprite.image.getWidth();
                    sprite.height = sprite.image.getHeight();
                    sprite.frames = null;
                    cache.put(new Integer(id), sprite);
                } else {
                    sprite = null;
                }
            } catch (Exception e) {
                sprite = null;
            }
        }
        return sprite;
    }

    // Load image and generate scaled copies of it
    public static final Sprite loadImageFrames(int id, int frameHeight) {
        // Scales from 7/8 down to 1/8, then a last copy at 1/16
        final int FRAME_COUNT = 8;

        Sprite sprite = loadImage(id);
        // Frames are built only once per cached Sprite; a later call, whatever its frameHeight,
        // returns the frames made by the first.
        if (sprite.frames == null) {
            int origW = sprite.width;
            int origH = sprite.height;
            int[] srcPixels = new int[origW * origH];
            sprite.image.getRGB(srcPixels, 0, origW, 0, 0, origW, origH);

            sprite.frames = new Sprite[FRAME_COUNT];
            int scaleNum = 7;
            int scaleDenom = 8;

            for (int f = 0; f < FRAME_COUNT; f++) {
                sprite.frames[f] = new Sprite();

                int newW = origW * scaleNum / scaleDenom;
                int newH;
                if (frameHeight > 1) {
                    // When frameHeight is above 1, the height is rounded down to a whole number of
                    // rows of that size: origH 100 at 7/8 gives 87, and with frameHeight 16 that
                    // becomes 80.
                    newH = (origH * scaleNum / scaleDenom) / frameHeight * frameHeight;
                } else {
                    newH = origH * scaleNum / scaleDenom;
                }
                // Very small scales can round a side to 0, so each side is kept at least 1 pixel.
                if (newW < 1) newW = 1;
                if (newH < 1) newH = 1;
                sprite.frames[f].width = newW;
                sprite.frames[f].height = newH;
                sprite.frames[f].frames = null;

                // Scale pixels using nearest neighbor
                int[] scaledPixels = new int[newW * newH];
                for (int y = 0; y < newH; y++) {
                    for (int x = 0; x < newW; x++) {
                        // Integer division picks the source pixel, e.g. origW 64 scaled to 56 maps
                        // x 55 to source column 62.
                        int srcX = x * origW / newW;
                        int srcY = y * origH / newH;
                        scaledPixels[y * newW + x] = srcPixels[srcY * origW + srcX];
                    }
                }
                // The alpha flag keeps transparent pixels transparent in each copy.
                sprite.frames[f].image = Image.createRGBImage(scaledPixels, newW, newH, true);

                // After 7 frames, jump to 1/16 scale for last frame
                scaleNum--;
                // Without this reset at f 6, the decrement would leave scaleNum at 0 and the last
                // copy would shrink to 1 pixel on each side.
                if (f == 6) {
                    scaleNum = 1;
                    scaleDenom = 16;
                }
            }
            return sprite;
        }
        return sprite;
    }
}
