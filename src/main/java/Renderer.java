import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Static drawing helper: holds the canvas's Graphics and size for the frame being painted.
public final class Renderer {
    public static Renderer instance;
    public static Graphics graphics;
    private static int width;
    private static int height;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Set this for each frame before drawing; while graphics is null, every draw call does
     * nothing.
     */
    public static void setTarget(Graphics g, int w, int h) {
        graphics = g;
        width = w;
        height = h;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static Font getFont() {
        return font;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getCharWidth() {
        // Width of 'W', a wide glyph, taken as one character cell.
        return font.charWidth('W');
    }

    public static void fillRect(int x, int y, int w, int h, int color) {
        // Zero or negative sizes draw nothing.
        if (graphics != null && w > 0 && h > 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        }
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int color) {
        if (graphics != null) {
            graphics.setColor(color);
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    // the w by h region at (srcX, srcY) of the image, at (x, y); flag 2 mirrors it left to right
    public static void drawRegion(int x, int y, int w, int h, Sprite sprite, int srcX, int srcY, int flags) {
        if (graphics == null || sprite == null || sprite.image == null) {
            return;
        }
        // A negative source corner is cut off, and the target moves by the same amount so the rest
        // stays in place. For example, srcX -3, w 10 at x 5 draws 7 columns from x 8.
        if (srcX < 0) {
            x -= srcX;
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            y -= srcY;
            h += srcY;
            srcY = 0;
        }
        // Clipped to the image, so Graphics.drawRegion is never asked for pixels outside it.
        w = Math.min(w, sprite.image.getWidth() - srcX);
        h = Math.min(h, sprite.image.getHeight() - srcY);
        if (w > 0 && h > 0) {
            // Transform 2 is MIDP's TRANS_MIRROR; all other flag bits are ignored.
            graphics.drawRegion(sprite.image, srcX, srcY, w, h, (flags & 2) != 0 ? 2 : 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // characters start to end (end -1: to the text's end) in the device font
    public static void drawText(short[] text, int start, int end, int x, int y, int color) {
        if (graphics != null) {
            graphics.setColor(color);
            graphics.setFont(font);
            graphics.drawString(toString(text, start, end), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int textWidth(short[] text) {
        return font.stringWidth(toString(text, 0, -1));
    }

    static String toString(short[] text, int start, int end) {
        // An end below 0 means up to the first 0 character, or to the array's end.
        if (end < 0) {
            end = TextLoader.length(text);
        }
        StringBuffer s = new StringBuffer();
        for (int i = start; i < end; i++) {
            s.append((char) text[i]);
        }
        return s.toString();
    }

    // value's digits from a strip of digit frames, each digitW wide, the frame of 0 at (srcX, srcY)
    public static void drawDigits(int value, int x, int y, Sprite strip, int srcX, int srcY, int digitW, int digitH, int flags) {
        // Negative values draw as 0. For example, 307 with digitW 6 takes the frames at srcX + 18,
        // srcX and srcX + 42.
        String digits = String.valueOf(value < 0 ? 0 : value);
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(x + i * digitW, y, digitW, digitH, strip, srcX + (digits.charAt(i) - '0') * digitW, srcY, flags);
        }
    }

    // the largest of the sprite's scaled copies that is no taller than h (the smallest when all are)
    public static Sprite scaleSprite(Sprite sprite, int h) {
        if (sprite.frames == null || h >= sprite.height) {
            return sprite;
        }
        // Returns the first copy that fits, which is the largest only when frames run from tallest
        // down.
        for (int i = 0; i < sprite.frames.length; i++) {
            if (sprite.frames[i].height <= h) {
                return sprite.frames[i];
            }
        }
        return sprite.frames[sprite.frames.length - 1];
    }
}
