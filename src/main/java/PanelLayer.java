/*
 * Breaks text into lines that fit the padded box width, keeps them in a Vector, and draws as many
 * as fit, starting from a first shown line. The whole box moves sideways by the scroll offset.
 * setLayout and setFont come before addLine, draw or handleKey, because line breaking and the row
 * count use the font, which starts as null. handleKey moves the first shown line, and tick
 * advances the counter that blinks the more-lines marks. clear and dispose empty the list, and
 * dispose also drops the font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

// A box of text lines that scrolls with Up and Down; scroll slides the box sideways.
public final class PanelLayer {
    public int scroll;
    public boolean visible;
    private int x;
    private int y;
    private int width;
    private int height;
    private int padX;
    private int padY;
    private Font font;
    private int color;
    private Vector lines = new Vector();
    private int top;
    private int ticks;

    public final void setLayout(int x, int y, int width, int height, int padX, int padY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padX = padX;
        this.padY = padY;
        scroll = 0;
        top = 0;
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    // adds the text, broken at spaces into lines that fit the box
    public final void addLine(short[] text) {
        int length = TextLoader.length(text);
        int start = 0;
        do {
            int end = length;
            // While the piece is too wide, end moves back to the last space after start. With no
            // space left, one character is dropped, so a single long word is cut mid-word.
            while (font.stringWidth(Renderer.toString(text, start, end)) > width - 2 * padX) {
                int space = end - 1;
                while (space > start && text[space] != ' ') {
                    space--;
                }
                end = space > start ? space : end - 1;
            }
            short[] line = new short[end - start];
            System.arraycopy(text, start, line, 0, line.length);
            lines.addElement(line);
            // Skips the one space the break fell on, so the next line does not begin with it.
            start = end < length && text[end] == ' ' ? end + 1 : end;
        } while (start < length);
    }

    private int rows() {
        // Counts only rows that fit whole in the padded height: height 100, padY 5 and a 15-pixel
        // font give 90 / 15 = 6.
        return (height - 2 * padY) / font.getHeight();
    }

    public final void clear() {
        lines.removeAllElements();
        top = 0;
    }

    public final void tick() {
        ticks++;
    }

    // Up and Down scroll a line; other keys are left to the caller
    public final boolean handleKey(int type, int key) {
        if (type != 0 || (key != 16 && key != 17)) {
            return false;
        }
        if (key == 16 && top > 0) {
            top--;
        } else if (key == 17 && top < lines.size() - rows()) {
            top++;
        }
        return true;
    }

    public final void draw() {
        int left = x + scroll;
        Renderer.fillRect(left, y, width, height, 0x003000);
        int rows = rows();
        for (int i = 0; i < rows && top + i < lines.size(); i++) {
            Renderer.drawText((short[]) lines.elementAt(top + i), 0, -1, left + padX, y + padY + i * font.getHeight(), color);
        }
        // blinking marks where more lines lie above or below
        if ((ticks & 2) == 0) {
            if (top > 0) {
                Renderer.fillRect(left + width - 6, y + 2, 4, 4, color);
            }
            if (top + rows < lines.size()) {
                Renderer.fillRect(left + width - 6, y + height - 6, 4, 4, color);
            }
        }
    }

    public final void dispose() {
        lines.removeAllElements();
        font = null;
    }
}
