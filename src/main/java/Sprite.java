import javax.microedition.lcdui.Image;

// A loaded image with its size, and the scaled copies that ImageCache.loadImageFrames makes of it.
public final class Sprite {
    Image image;
    int width;
    int height;
    /**
     * Null when no scaled copies were made; scaleSprite then returns the sprite itself.
     */
    Sprite[] frames;
}
