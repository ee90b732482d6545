/*
 * Restores saved ad settings and banner entries, then downloads a key=value config and, one file
 * at a time, the banner images it lists, on a background thread. The host and path come from
 * XOR-masked blocks in a bundled resource and are joined into the config URL. run fetches the
 * bytes, and handleDownload sends config responses through parseConfig and applyConfig and image
 * responses into the shared ImageEntry list. After each config or image it starts the next missing
 * image, so downloads form a chain. Failed requests wait with a doubling delay and retry the same
 * URL.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ConfigLoader implements Runnable {

    /**
     * Cursor for nextImage: null until its first call, then the entry last shown.
     */
    public ImageEntry currentImage;
    public String url;
    public String token;
    public String paidStatus;
    public int freeLimit;
    /**
     * Counted down by tick; set by the "start" config key and reset to period each time it reaches
     * zero.
     */
    public int ticksLeft;
    public int period;
    public int bannerEvery;
    private Thread worker;
    /**
     * Wait before a failed request is retried, doubled after each failure: 15000, 30000, 60000 ms
     * and so on.
     */
    private long retryDelay = 15000L;
    // XOR key applied to the URL blocks
    private static final byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Four static blocks read by loadUrls in this order and shared by every instance; they stay
     * null if the resource can't be read.
     */
    public static byte[] urlHost;
    public static byte[] urlPath;
    public static byte[] adAppId;
    public static byte[] urlFragment;

    /**
     * Makes a fresh 20-character token each time, so getToken gives a different value per
     * instance.
     */
    public ConfigLoader() {
        this.paidStatus = "";
        this.freeLimit = 2;
        this.token = AppController.randomString(20);
        loadUrls();
        // Without a host block no state is loaded and no download starts, and the fields keep the
        // defaults set above.
        if (urlHost != null) {
            loadState();
            startDownload(new StringBuffer().append(decrypt(urlHost)).append(decrypt(urlPath)).toString());
        }
    }

    /**
     * Record layout: three ints, the paid string, then key/value string pairs up to the end. Each
     * pair becomes a new ImageEntry appended to the list, and loadImage marks it loaded if its
     * cached image decodes. A missing record leaves the defaults in place.
     */
    public final void loadState() {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(AppController.readRecord("rms_mg")));
            this.ticksLeft = dis.readInt();
            this.period = dis.readInt();
            this.bannerEvery = dis.readInt();
            this.paidStatus = dis.readUTF();
            // The loop has no exit test: reading past the last pair throws, and the catch below
            // ends it.
            while (true) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                new ImageEntry(key, value).loadImage();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the same layout loadState reads, walking the list from head so entries come back in
     * the same order and get the same store names.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.ticksLeft);
            dos.writeInt(this.period);
            dos.writeInt(this.bannerEvery);
            dos.writeUTF(this.paidStatus);
            ImageEntry ib = ImageEntry.head;
            while (ib != null) {
                dos.writeUTF(ib.key);
                dos.writeUTF(ib.value);
                ib = ib.next;
            }
            AppController.writeRecord("rms_mg", baos.toByteArray());
        } catch (Exception e) {}
    }

    /**
     * Runs on the worker thread made by startDownload or backoff. Any failure, a non-200 status
     * included, closes the streams and ends in backoff, which retries the same url.
     */
    public final void run() {
        HttpConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            conn = (HttpConnection) Connector.open(url);
            is = conn.openInputStream();
            // Brief 10 ms pause on this object's monitor before the status code is read.
            synchronized (this) {
                this.wait(10L);
            }
            if (conn.getResponseCode() != 200)
                throw new Exception("");

            byte[] buf = new byte[4096];
            int count = is.read(buf);
            while (count != -1) {
                bos.write(buf, 0, count);
                count = is.read(buf);
            }
            if (is != null) is.close();
            if (conn != null) conn.close();
            // Called on this worker thread, so the next download in the chain starts from here.
            handleDownload(url, bos.toByteArray());
        } catch (Exception e) {
            try {
                if (is != null) is.close();
                if (conn != null) conn.close();
            } catch (Exception ex) {}
            // Also reached when handleDownload throws, such as on a bad number in the config or an
            // image that won't decode.
            backoff();
        }
    }

    /**
     * Reads a 4-byte big-endian length and then loops until the buffer is full or the stream ends.
     */
    public static final byte[] readBlock(DataInputStream dis) throws IOException {
        byte[] buf = new byte[dis.readInt()];
        int count = dis.read(buf);
        int offset = 0;
        while (count >= 0 && offset < buf.length) {
            offset += count;
            count = dis.read(buf, offset, buf.length - offset);
        }
        return buf;
    }

    /**
     * XORs each byte with the key, wrapping the key index every key.length (11) bytes, and builds
     * the string with the platform default charset.
     */
    public static final String decrypt(byte[] data) {
        int ki = 0;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[ki++]);
            if (ki == key.length) ki = 0;
        }
        return new String(out);
    }

    public static final void loadUrls() {
        // The blocks are static, so the resource is read only once while urlFragment is still
        // null.
        if (urlFragment == null) {
            try {
                DataInputStream dis = new DataInputStream(AppController.openResource("/k46.hex"));
                urlHost = readBlock(dis);
                urlPath = readBlock(dis);
                adAppId = readBlock(dis);
                urlFragment = readBlock(dis);
                dis.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Any paid string of two or more characters counts as paid; null, empty and one-character
     * values don't.
     */
    public final boolean isPaid() {
        if (this.paidStatus == null) return false;
        if (this.paidStatus.length() < 2) return false;
        return true;
    }

    /**
     * With period 5, every fifth call resets the count and returns true, but only if at least one
     * entry has a loaded image.
     */
    public final boolean tick() {
        this.ticksLeft--;
        if (this.ticksLeft <= 0) {
            this.ticksLeft = this.period;
            ImageEntry ib = ImageEntry.head;
            while (ib != null) {
                if (ib.loaded) return true;
                ib = ib.next;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts one download at most: the first entry from ib onward that is neither loaded nor
     * marked REMOVE. handleDownload calls this again after each image, which moves the chain
     * along.
     */
    public final void fetchMissing(ImageEntry ib) {
        while (ib != null) {
            if (!ib.loaded && !ib.value.equalsIgnoreCase("REMOVE")) {
                startDownload(new StringBuffer().append(decrypt(urlHost)).append(ib.key).toString());
                return;
            }
            ib = ib.next;
        }
    }

    /**
     * On the first call it starts at head and moves AppController.random(20) loaded entries ahead;
     * after that it moves one loaded entry, wrapping to head after the tail.
     */
    public final Image nextImage() {
        int count;
        if (this.currentImage == null) {
            this.currentImage = ImageEntry.head;
            count = AppController.random(20);
        } else {
            count = 1;
        }
        // Only loaded entries lower count, so at least one must be loaded (as a true tick shows)
        // or the loop does not end.
        while (count > 0) {
            if (this.currentImage.next == null)
                this.currentImage = ImageEntry.head;
            else
                this.currentImage = this.currentImage.next;
            if (this.currentImage.loaded) count--;
        }
        return this.currentImage.loadImage();
    }

    /**
     * "-" when nothing is shown yet, the same value openUrl ignores.
     */
    public final String currentValue() {
        if (this.currentImage != null) return this.currentImage.value;
        return "-";
    }

    public final String getToken() {
        return this.token;
    }

    /**
     * Exceptions from platformRequest are swallowed, so a failed request does nothing.
     */
    public final void openUrl(String u) {
        try {
            if (!u.equalsIgnoreCase("-")) AppController.sMain.platformRequest(u);
        } catch (Exception e) {}
    }

    /**
     * A name ending in .ini or .php is treated as the config and anything else as an image. The
     * image is matched to the first entry whose key ends the URL.
     */
    public final void handleDownload(String name, byte[] data) {
        if (name.endsWith(".ini") || name.endsWith(".php")) {
            parseConfig(data);
            saveState();
            fetchMissing(ImageEntry.head);
        } else {
            ImageEntry ib = ImageEntry.head;
            while (ib != null) {
                // saveImage marks the entry loaded before fetchMissing(ib) runs, so the search
                // skips it and goes on to the next missing one.
                if (name.endsWith(ib.key)) {
                    ib.saveImage(data);
                    fetchMissing(ib);
                    break;
                }
                ib = ib.next;
            }
        }
    }

    /**
     * Sleeps on the worker thread that failed, then starts a new thread for the same url.
     */
    public final void backoff() {
        try {
            Thread.sleep(this.retryDelay);
            this.retryDelay <<= 1;
            if (this.worker != null) {
                this.worker = new Thread(this);
                this.worker.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Each call starts a new thread, and run reads the url field set here.
     */
    public final void startDownload(String u) {
        this.url = u;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Bytes are cast to char one by one, with no multibyte decoding. After the first '=' every
     * further '=' is dropped, and '\r' is dropped too. A line is applied only when its '\n'
     * arrives, so a last line with no newline is ignored.
     */
    public final void parseConfig(byte[] data) {
        String key = "";
        String value = "";
        boolean inValue = false;
        for (int i = 0; i < data.length; i++) {
            char ch = (char) data[i];
            if (ch == '=') {
                inValue = true;
            } else if (ch == '\r') {
                // skip
            } else if (ch == '\n') {
                applyConfig(key, value);
                key = "";
                value = "";
                inValue = false;
            } else {
                if (inValue)
                    value = new StringBuffer().append(value).append(ch).toString();
                else
                    key = new StringBuffer().append(key).append(ch).toString();
            }
        }
    }

    /**
     * Keys match without case. A non-numeric value for a numeric key throws NumberFormatException
     * out through handleDownload into run's retry. A blank line gives empty strings and matches
     * nothing.
     */
    public final void applyConfig(String k, String v) {
        if (k.equalsIgnoreCase("start")) this.ticksLeft = Integer.parseInt(v);
        if (k.equalsIgnoreCase("period")) this.period = Integer.parseInt(v);
        if (k.equalsIgnoreCase("banner")) this.bannerEvery = Integer.parseInt(v);
        if (k.equalsIgnoreCase("paid")) this.paidStatus = v;
        if (k.equalsIgnoreCase("free")) this.freeLimit = Integer.parseInt(v);
        // The .png test is case-sensitive, unlike the keys above.
        if (k.endsWith(".png")) ImageEntry.store(k, v);
    }
}
