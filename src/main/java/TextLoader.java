import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

// The text table: /text.txt, UTF-8, one "id<TAB>text" per line; each text is kept as a short[] of characters.
public final class TextLoader {
    private static Hashtable texts = new Hashtable();

    public final boolean init() {
        try {
            // A missing file gives a null stream; the read then throws, and init returns false.
            InputStream in = getClass().getResourceAsStream("/text.txt");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read gives 0 or less, so a stream handing back small chunks is still
            // read whole.
            for (int n; (n = in.read(buf)) > 0;) {
                all.write(buf, 0, n);
            }
            in.close();
            // Decoded only once all bytes are in, so a UTF-8 sequence split between reads stays
            // whole.
            String table = new String(all.toByteArray(), "UTF-8");
            int start = 0;
            while (start < table.length()) {
                int end = table.indexOf('\n', start);
                if (end < 0) {
                    end = table.length();
                }
                String line = table.substring(start, end);
                int tab = line.indexOf('\t');
                // Lines without a tab, or starting with one, are skipped. A non-numeric id throws
                // and ends the load with false, keeping the earlier entries. A \r before the
                // newline stays at the end of the text.
                if (tab > 0) {
                    texts.put(Integer.valueOf(line.substring(0, tab)), toText(line.substring(tab + 1)));
                }
                start = end + 1;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // the text of id; an empty text when the table has none
    public static short[] getText(int id) {
        short[] text = (short[]) texts.get(new Integer(id));
        // A fresh empty array each time, never null.
        return text != null ? text : new short[0];
    }

    // the decimal digits of value, padded with zeros to digits places when digits is above 0
    public static short[] formatNumber(int value, int digits) {
        // The sign goes in front of the padding; for example, -42 with 4 digits gives -0042.
        String s = String.valueOf(value < 0 ? -value : value);
        while (s.length() < digits) {
            s = "0" + s;
        }
        return toText(value < 0 ? "-" + s : s);
    }

    private static short[] toText(String s) {
        short[] chars = new short[s.length()];
        for (int i = 0; i < chars.length; i++) {
            // Each UTF-16 unit becomes one short.
            chars[i] = (short) s.charAt(i);
        }
        return chars;
    }

    // characters before the first 0
    public static int length(short[] text) {
        int n = 0;
        // A 0 ends the text early, so arrays may carry padding after their characters.
        while (n < text.length && text[n] != 0) {
            n++;
        }
        return n;
    }

    public static void clear() {
        texts.clear();
    }
}
