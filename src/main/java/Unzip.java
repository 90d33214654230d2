// Reads one entry of a zip archive held in memory: stored or deflated (RFC 1951), for CLDC, which has no java.util.zip.
public final class Unzip {
    /**
     * Base lengths for length symbols 257 to 285, with extra bits in LENGTH_EXTRA; symbol 265 is
     * index 8, so 11 plus one bit gives 11 or 12.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Base distances for distance codes 0 to 29, with extra bits in DIST_EXTRA; code 4 gives 5
     * plus one bit, 5 or 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic block lists the lengths of the code-length alphabet.
     */
    private static final int[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private byte[] in;
    private int pos;
    /**
     * Holds bitCount unread bits, the next one lowest, and bits() refills it from in at pos.
     */
    private int bitBuf;
    private int bitCount;
    private byte[] out;
    private int outLen;

    // the entry called name, or the first one when name is null; null when there is none
    public static byte[] extract(byte[] zip, int length, String name) {
        int p = 0;
        // Walks local headers one after another and stops at the first other signature, using the
        // packed size in each header to reach the next.
        while (p + 30 <= length && le(zip, p, 4) == 0x04034b50) {
            int method = le(zip, p + 8, 2);
            int packed = le(zip, p + 18, 4);
            int size = le(zip, p + 22, 4);
            int nameLen = le(zip, p + 26, 2);
            // Data follows the 30-byte header, the name, and the extra field whose length is at
            // offset 28.
            int start = p + 30 + nameLen + le(zip, p + 28, 2);
            // The name bytes are decoded with the platform's default charset before comparing.
            if (name == null || name.equals(new String(zip, p + 30, nameLen))) {
                // The output is sized from the header's uncompressed size, and inflate writes
                // straight into it.
                byte[] data = new byte[size];
                if (method == 0) {
                    System.arraycopy(zip, start, data, 0, size);
                } else {
                    Unzip u = new Unzip();
                    u.in = zip;
                    u.pos = start;
                    u.out = data;
                    u.inflate();
                }
                return data;
            }
            p = start + packed;
        }
        return null;
    }

    private static int le(byte[] b, int p, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            // Starts from the highest byte and shifts it up, so the bytes are read as
            // little-endian.
            v = v << 8 | (b[p + i] & 0xff);
        }
        return v;
    }

    private int bits(int n) {
        while (bitCount < n) {
            // New bytes go above the bits already held, so bits come out least significant first,
            // as deflate packs them.
            bitBuf |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    private void inflate() {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                // A stored block starts on a byte boundary, so the leftover bits of the current
                // byte are dropped; then LEN is read and LEN with its complement, 4 bytes,
                // skipped.
                bitBuf = 0;
                bitCount = 0;
                int len = (in[pos] & 0xff) | (in[pos + 1] & 0xff) << 8;
                pos += 4;
                System.arraycopy(in, pos, out, outLen, len);
                pos += len;
                outLen += len;
            } else {
                short[][] lit = new short[2][];
                short[][] dist = new short[2][];
                if (type == 1) {
                    int[] lengths = new int[288];
                    for (int i = 0; i < 288; i++) {
                        // Fixed code lengths: 8 bits for literals 0 to 143, 9 for 144 to 255, 7
                        // for 256 to 279 and 8 for 280 to 287; every distance code has 5.
                        lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                    }
                    build(lengths, 0, 288, lit);
                    int[] d = new int[30];
                    for (int i = 0; i < 30; i++) {
                        d[i] = 5;
                    }
                    build(d, 0, 30, dist);
                } else {
                    dynamicTables(lit, dist);
                }
                block(lit, dist);
            }
        } while (last == 0);
    }

    private void dynamicTables(short[][] lit, short[][] dist) {
        // The three counts are stored minus their minimums 257, 1 and 4.
        int hlit = bits(5) + 257;
        int hdist = bits(5) + 1;
        int hclen = bits(4) + 4;
        int[] codeLengths = new int[19];
        for (int i = 0; i < hclen; i++) {
            codeLengths[CODE_ORDER[i]] = bits(3);
        }
        short[][] codes = new short[2][];
        build(codeLengths, 0, 19, codes);
        int[] lengths = new int[hlit + hdist];
        for (int i = 0; i < hlit + hdist;) {
            int sym = decode(codes);
            if (sym < 16) {
                lengths[i++] = sym;
            } else {
                int repeat;
                int value = 0;
                if (sym == 16) {
                    // Code 16 repeats the previous length 3 to 6 times; 17 and 18 repeat zero 3 to
                    // 10 and 11 to 138 times.
                    value = lengths[i - 1];
                    repeat = 3 + bits(2);
                } else if (sym == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                while (repeat-- > 0) {
                    lengths[i++] = value;
                }
            }
        }
        build(lengths, 0, hlit, lit);
        build(lengths, hlit, hdist, dist);
    }

    // canonical Huffman table: [0] counts per length, [1] symbols in code order
    private static void build(int[] lengths, int off, int n, short[][] table) {
        short[] counts = new short[16];
        short[] symbols = new short[n];
        for (int i = 0; i < n; i++) {
            counts[lengths[off + i]]++;
        }
        // Symbols of length 0 have no code, so they are taken out of the counts.
        counts[0] = 0;
        short[] offs = new short[16];
        for (int i = 1; i < 16; i++) {
            // offs[len] is where the first symbol of that length goes, so symbols end up sorted by
            // length and then by value, the canonical order.
            offs[i] = (short) (offs[i - 1] + counts[i - 1]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbols[offs[lengths[off + i]]++] = (short) i;
            }
        }
        table[0] = counts;
        table[1] = symbols;
    }

    private int decode(short[][] table) {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int count = table[0][len];
            // Codes of length len run from first to first + count - 1. For A of length 1 and B, C
            // of length 2, the bits 1 then 0 give code 2 at length 2 with first 2, so the result
            // is symbols[1 + 0], B.
            if (code - count < first) {
                return table[1][index + code - first];
            }
            index += count;
            first += count;
            first <<= 1;
            code <<= 1;
        }
        // -1 means no code of up to 15 bits matched.
        return -1;
    }

    private void block(short[][] lit, short[][] dist) {
        while (true) {
            int sym = decode(lit);
            if (sym == 256) {
                return;
            }
            if (sym < 256) {
                out[outLen++] = (byte) sym;
            } else {
                sym -= 257;
                // Length symbol 257 + k gives LENGTH_BASE[k] plus its extra bits, and a distance
                // code follows it.
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = decode(dist);
                int back = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                // The copy goes byte by byte, so a distance shorter than the length repeats bytes
                // just written: distance 1 and length 4 writes the previous byte four times.
                for (int i = 0; i < len; i++) {
                    out[outLen] = out[outLen - back];
                    outLen++;
                }
            }
        }
    }
}
