/*
 * Loads a sprite resource whose frames are stored as raw pixel rows and builds a PNG in memory for
 * each frame for Image.createImage. A shared palette section is built once with an optional
 * grayscale, tinted or replacement palette. Each frame then gets a header with its own size and a
 * CRC, the palette section, a stored deflate block with the rows, an 8-byte trailer from the file
 * and a fixed ending. Frames can be mirrored in place, and their draw offsets are adjusted to
 * match. loadCached keeps loaded sheets in AppController's arrays, keyed by lowercased path.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /**
     * Per-frame draw offsets added in draw; load changes them when a frame is mirrored.
     */
    public byte[] offsetsX;
    public byte[] offsetsY;
    public Image[] frames;
    private int frameWidth;
    private int frameHeight;

    /**
     * Tint weights and offsets read once from GameCanvas bytes 22 to 27 when the class loads, for
     * convertPalette mode 16.
     */
    public static final int redFactor = (GameCanvas.readByte(22) & 255);
    public static final int greenFactor = (GameCanvas.readByte(23) & 255);
    public static final int blueFactor = (GameCanvas.readByte(24) & 255);
    /**
     * Pre-scaled by 256 so that adding it to channel*256*factor and shifting by 16 mixes the
     * channel with the offset byte by factor/256.
     */
    public static final int redOffset = (256 - redFactor) * (GameCanvas.readByte(25) & 255) * 256;
    public static final int greenOffset = (256 - greenFactor) * (GameCanvas.readByte(26) & 255) * 256;
    public static final int blueOffset = (256 - blueFactor) * (GameCanvas.readByte(27) & 255) * 256;

    /**
     * Slices used by load: 0 to 29 start each frame, 29 to 42 are optional, 42 to 48 come before
     * the deflate block, 49 to 61 end the image, and 61 to 69 open the palette section.
     */
    public static final byte[] pngTemplate = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 73, 68, 65, 84, 120, -38, 1, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 0, 80, 76, 84, 69 };
    /**
     * CRC table built on the first crc32 call and kept for every later call.
     */
    public static long[] crcTable;

    /**
     * Numeric ids below 10 get a leading zero: id 7 becomes resourcePrefix + "07.hex".
     */
    public SpriteSheet(int flags, int id) {
        load(flags, new StringBuffer().append(AppController.resourcePrefix).append(id < 10 ? "0" : "").append(id).append(".hex").toString());
    }

    public SpriteSheet(int flags, String path) {
        load(flags, path);
    }

    /**
     * Copies the palette that starts at data[4] with data[3] colours (0 means 256) and returns it
     * recoloured; any other mode returns it unchanged.
     */
    public final byte[] convertPalette(int mode, byte[] data) {
        int colors = data[3] & 255;
        if (colors == 0) colors = 256;
        byte[] out = new byte[colors * 3];
        System.arraycopy(data, 4, out, 0, out.length);

        for (int i = 0; i < out.length / 3; i++) {
            int ro = (out[(i * 3) + 0] & 0xff) << 8;
            int go = (out[(i * 3) + 1] & 0xff) << 8;
            int bo = (out[(i * 3) + 2] & 0xff) << 8;

            switch (mode) {
                case 16:
                    // Example with factor 128, channel 200 and offset byte 0: 51200*128 = 6553600,
                    // and shifted by 16 it gives 100.
                    ro = (ro * redFactor) + redOffset;
                    go = (go * greenFactor) + greenOffset;
                    bo = (bo * blueFactor) + blueOffset;
                    out[(i * 3) + 0] = (byte) (ro >> 16);
                    out[(i * 3) + 1] = (byte) (go >> 16);
                    out[(i * 3) + 2] = (byte) (bo >> 16);
                    break;
                case 256:
                    // The weights add up to 127 and the shift by 15 divides by 128 after undoing
                    // the shift by 8, so white 255 gives 253.
                    int gray = (ro * 38) + (go * 75) + (bo * 14);
                    out[(i * 3) + 0] = (byte) (gray >> 15);
                    out[(i * 3) + 1] = (byte) (gray >> 15);
                    out[(i * 3) + 2] = (byte) (gray >> 15);
                    break;
            }
        }
        return out;
    }

    /**
     * Each row has one leading byte and then width pixel bytes, with rows width+1 apart; offset is
     * the position of the first leading byte. width/2 pairs are swapped per row, so with width 5
     * two pairs move and the middle pixel stays.
     */
    public final void flipHorizontal(byte[] data, int offset, int width, int height) {
        int start = offset;
        start++;
        int bottom = width / 2 - 1;
        int row = height - 1;
        while (row >= 0) {
            int ri = start - 1 + width;
            int li = start;
            int col = bottom;
            while (col >= 0) {
                byte tmp = data[li];
                data[li++] = data[ri];
                data[ri--] = tmp;
                col--;
            }
            start += 1 + width;
            row--;
        }
    }

    /**
     * Swaps whole rows from the top and bottom toward the middle, skipping each row's leading
     * byte; with an odd height the middle row stays.
     */
    public final void flipVertical(byte[] data, int offset, int width, int height) {
        int a = offset + 1;
        int ai = a;
        // Start of the last row's pixels.
        int bi = a + ((width + 1) * (height - 1));
        int row = (height / 2) - 1;
        while (row >= 0) {
            int col = width - 1;
            int m = ai;
            int l = bi;
            while (col >= 0) {
                byte tmp = data[m];
                data[m++] = data[l];
                data[l++] = tmp;
                col--;
            }
            ai += width + 1;
            bi -= width + 1;
            row--;
        }
    }

    public final Image frameAt(int i) { return this.frames[i]; }
    public final int getFrameWidth() { return this.frameWidth; }
    public final int getFrameHeight() { return this.frameHeight; }
    public final int getFrameCount() {
        if (this.frames == null) return 0;
        return this.frames.length;
    }
    public final int frameHeightAt(int i) {
        if (this.frames[i] == null) return 0;
        return this.frames[i].getHeight();
    }
    public final int frameWidthAt(int i) {
        if (this.frames[i] == null) return 0;
        return this.frames[i].getWidth();
    }

    /**
     * Any exception stops loading silently and keeps the frames built so far.
     */
    public final void load(int flags, String path) {
        try {
            InputStream is = AppController.openResource(path);
            if (is == null) { return; }
            // The first two bytes give the data length, low byte first.
            byte[] data = new byte[is.read() & 255 | is.read() << 8];
            readFully(is, data);
            is.close();

            byte flagsByte = data[0];
            boolean flipH = (flagsByte & 32) == 32;
            this.frameWidth = data[1] & 255;
            this.frameHeight = data[2] & 255;
            boolean flipV = (flagsByte & 64) == 64;
            // Bit 4 of the header flags means there is no palette block in the file, so the frame
            // table starts right at byte 4.
            boolean noFrame = (flagsByte & 4) == 0;

            byte[] replacedPalette = null;
            // Later flags win: 16 overrides 256, and 512 loads a whole replacement palette from a
            // resource.
            if ((flags & 256) > 0) replacedPalette = convertPalette(256, data);
            if ((flags & 16) > 0) replacedPalette = convertPalette(16, data);
            if ((flags & 512) > 0) replacedPalette = AppController.readResource("/k42.hex");

            // A colour count of 0 means 256 colours, so 768 bytes.
            int palSize;
            if (replacedPalette == null) {
                palSize = (data[3] & 255) * 3;
                if (palSize == 0) palSize += 768;
            } else {
                palSize = replacedPalette.length;
            }

            // Holds an 8-byte chunk head, the palette bytes and a 4-byte CRC.
            byte[] ihdr = new byte[12 + palSize];
            System.arraycopy(pngTemplate, 61, ihdr, 0, 8);
            ihdr[2] = (byte) (palSize >> 8 & 255);
            ihdr[3] = (byte) (palSize & 255);
            if (replacedPalette == null) {
                // Copies the palette and the 4 bytes after it in the file, which fill the CRC
                // slot.
                System.arraycopy(data, 4, ihdr, 8, palSize + 4);
            } else {
                System.arraycopy(replacedPalette, 0, ihdr, 8, palSize);
                // The CRC covers bytes 4 up to 8+palSize, the chunk type and the new palette.
                writeInt32(ihdr, 8 + palSize, crc32(4, 8 + palSize, ihdr));
            }

            int pos = 4;
            if (noFrame) pos += palSize + 4;

            // The frame count is one unsigned byte, so there are at most 255 frames.
            this.frames = new Image[data[pos++] & 255];
            this.offsetsX = new byte[this.frames.length];
            this.offsetsY = new byte[this.frames.length];

            for (int fi = 0; fi < this.frames.length; fi++) {
                this.offsetsX[fi] = data[pos++];
                int frameW = data[pos++] & 255;
                // A zero width marks an empty frame: its y offset and height bytes are skipped and
                // its image stays null, as it does for a zero height.
                if (frameW == 0) {
                    pos += 2;
                } else {
                    this.offsetsY[fi] = data[pos++];
                    int frameH = data[pos++] & 255;
                    // One leading byte plus frameW pixel bytes for each of frameH rows: 10x4 gives
                    // 44 bytes.
                    int deflateLen = (frameW + 1) * frameH;
                    if (frameH != 0) {
                        // 68 counts the 33 header bytes, the 4-byte length, the 6 template bytes,
                        // the 5-byte block header, the 8-byte trailer and the 12-byte ending.
                        int total = 68 + ihdr.length + deflateLen + ((flags & 64) == 0 ? 13 : 0);
                        byte[] png = new byte[total];
                        int pi = 33 + ihdr.length;
                        System.arraycopy(pngTemplate, 0, png, 0, 29);
                        png[18] = (byte) (frameW >> 8 & 255);
                        png[19] = (byte) (frameW & 255);
                        png[22] = (byte) (frameH >> 8 & 255);
                        png[23] = (byte) (frameH & 255);
                        // The header CRC covers bytes 12 to 28, the type and the new width and
                        // height.
                        writeInt32(png, 29, crc32(12, 29, png));
                        System.arraycopy(ihdr, 0, png, 33, ihdr.length);
                        // Flag 64 leaves the 13 template bytes out, and total above already
                        // excludes them.
                        if ((flags & 64) == 0) {
                            System.arraycopy(pngTemplate, 29, png, pi, 13);
                            pi += 13;
                        }
                        // Big-endian length for the next chunk: the 6 template bytes, the 5
                        // block-header bytes and the rows.
                        writeInt32(png, pi, deflateLen + 11);
                        pi += 4;
                        System.arraycopy(pngTemplate, 42, png, pi, 6);
                        pi += 6;
                        // Writes the block header and returns where the pixel rows start.
                        int dataPos = writeBlock(png, pi, deflateLen, true);
                        System.arraycopy(data, pos, png, dataPos, deflateLen);
                        int afterFrame = pos + deflateLen;
                        // 8-byte trailers follow the pixel data, one per stored orientation:
                        // fc is the offset of the one to use, rc the size of all of them.
                        int fc = 0;
                        int rc = 8;

                        if (flipH) {
                            // Mirrors the x offset within the sheet width: with frameWidth 32, x
                            // offset 4 and frameW 10 the new offset is 18.
                            if ((flags & 32) != 0) { flipHorizontal(png, dataPos, frameW, frameH); fc = rc; this.offsetsX[fi] = (byte) (this.frameWidth - this.offsetsX[fi] - frameW); }
                            rc += 8;
                        }
                        if (flipV) {
                            // The same mirroring for y, using frameHeight.
                            if ((flags & 1024) != 0) { flipVertical(png, dataPos, frameW, frameH); fc = rc; this.offsetsY[fi] = (byte) (this.frameHeight - this.offsetsY[fi] - frameH); }
                            rc += 8;
                            if (flipH) {
                                // The fourth trailer is chosen only when both mirrors were
                                // applied. With both stored but only flag 1024 set, fc ends at 16
                                // and rc at 32.
                                if ((flags & 32) != 0 && (flags & 1024) != 0) fc = rc;
                                rc += 8;
                            }
                        }

                        dataPos += deflateLen;
                        // Copies the chosen trailer, then skips the rest so pos lands after all rc
                        // bytes.
                        afterFrame += fc;
                        System.arraycopy(data, afterFrame, png, dataPos, 8);
                        afterFrame += rc - fc;
                        dataPos += 8;
                        System.arraycopy(pngTemplate, 49, png, dataPos, 12);
                        dataPos += 12;
                        pos = afterFrame;
                        this.frames[fi] = Image.createImage(png, 0, png.length);
                    }
                }
            }
        } catch (Exception e) {}
        // Runs whether or not loading failed, to release the temporary buffers.
        System.gc();
    }

    /**
     * Writes a deflate stored-block header: the final-block flag, then the length and its
     * complement (65535 - len), both low byte first.
     */
    public final int writeBlock(byte[] data, int offset, int len, boolean last) {
        data[offset++] = last ? (byte) 1 : (byte) 0;
        data[offset++] = (byte) (len & 255);
        data[offset++] = (byte) (len >> 8 & 255);
        len = 65535 - len;
        data[offset++] = (byte) (len & 255);
        data[offset++] = (byte) (len >> 8 & 255);
        return offset;
    }

    private void writeInt32(byte[] data, int offset, int val) {
        data[offset++] = (byte) (val >> 24);
        data[offset++] = (byte) (val >> 16);
        data[offset++] = (byte) (val >> 8);
        data[offset] = (byte) val;
    }

    /**
     * Standard reflected CRC-32. The len argument is an end index, so bytes start through len-1
     * are covered.
     */
    public static final int crc32(int start, int len, byte[] data) {
        long crc = 0L;
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                int k = 7;
                while (k >= 0) {
                    boolean bit = (c & 1L) == 1L;
                    c >>= 1;
                    if (bit) c ^= 0xedb88320L;
                    k--;
                }
                crcTable[n] = c;
            }
        }
        long c = 0xffffffffL;
        for (int n = start; n < len; n++)
            c = crcTable[(int) ((c ^ data[n]) & 255)] ^ (c >> 8);
        return (int) (c ^ 0xffffffffL);
    }

    /**
     * Fills buf from the start; if the stream ends early, the rest stays zero.
     */
    public static final void readFully(InputStream is, byte[] buf) {
        readFullyAt(is, buf, 0, buf.length);
    }

    public static final void readFullyAt(InputStream is, byte[] buf, int offset, int len) {
        try {
            int read;
            do {
                read = is.read(buf, offset, len);
                offset += read;
                len -= read;
                // On end of stream it returns without an error, and exceptions are swallowed too.
                if (read == -1) { return; }
            } while (len > 0);
        } catch (Exception e) {}
    }

    /**
     * Skips frames that are out of range or null, and draws top-left at the position plus the
     * frame's offsets.
     */
    public final void draw(Graphics g, int frame, int x, int y) {
        if (frame < this.getFrameCount() && this.frames[frame] != null) {
            x += this.offsetsX[frame];
            y += this.offsetsY[frame];
            g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The path is lowercased before lookup, so paths that differ only in case share an entry. On a
     * miss the new sheet goes in a slot at the old array length, after growSpriteCache is called
     * with that index.
     */
    public static final SpriteSheet loadCached(String path, int flags) {
        SpriteSheet result = null;
        try {
            path = path.toLowerCase();
            result = AppController.findSprite(path, flags);
            if (result == null) {
                int id = AppController.spritePaths.length;
                AppController.growSpriteCache(id);
                AppController.spritePaths[id] = path;
                result = new SpriteSheet(flags, path);
                AppController.sprites[id] = result;
                AppController.spriteFlags[id] = flags;
            }
        } catch (Exception e) {}
        return result;
    }

    public static final SpriteSheet get(String path) { return loadCached(path, 0); }
    /**
     * Uses the same zero-padded name as the int constructor.
     */
    public static final SpriteSheet getById(int id, int flags) { return loadCached(new StringBuffer().append(AppController.resourcePrefix).append(id < 10 ? "0" : "").append(id).append(".hex").toString(), flags); }
}
