/*
 * A singly linked list of banner entries, reached through the static head and shared by all code.
 * Each entry holds a key and value from the config, a flag for whether its image is stored, and a
 * record name taken from its place in the list. Images are checked by decoding them before they
 * are stored, and reading them back sets the loaded flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageEntry {

    public static ImageEntry head = null;

    public String key;
    public String value;
    public boolean loaded;
    public ImageEntry next;
    public String storeName;

    /**
     * Appends at the tail, so the record name follows position: the first entry gets "rms_mg_1"
     * and the third "rms_mg_3".
     */
    public ImageEntry(String k, String v) {
        if (ImageEntry.head != null) {
            int num = 2;
            ImageEntry ib = ImageEntry.head;
            while (ib.next != null) { ib = ib.next; num++; }
            ib.next = this;
            this.storeName = new StringBuffer().append("rms_mg_").append(num).toString();
        } else {
            ImageEntry.head = this;
            this.storeName = new StringBuffer().append("rms_mg_").append(1).toString();
        }
        this.key = k;
        this.value = v;
    }

    /**
     * Reads and decodes the stored record on every call. A missing or bad record returns null and
     * leaves loaded as it was.
     */
    public final Image loadImage() {
        try {
            byte[] b = AppController.readRecord(this.storeName);
            Image image = Image.createImage(b, 0, b.length);
            if (image != null) this.loaded = true;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes first so only bytes that form an image are written.
     */
    public final void saveImage(byte[] b) {
        try {
            Image image = Image.createImage(b, 0, b.length);
            if (image != null) {
                AppController.writeRecord(this.storeName, b);
                this.loaded = true;
            } else {
                throw new Exception();
            }
        } catch (Throwable t) {
            // Passes the failure up to the caller unchecked, where run's catch sends it to
            // backoff.
            throw rethrow(t);
        }
    }

    // Passes any failure on unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Updates the first entry whose key matches without case, or else appends a new one.
     */
    public static final void store(String k, String v) {
        for (ImageEntry ib = ImageEntry.head; ib != null; ib = ib.next) {
            if (ib.key.equalsIgnoreCase(k)) {
                // REMOVE deletes the cached image, so fetchMissing won't fetch it again.
                if (v.equalsIgnoreCase("REMOVE") && ib.loaded) {
                    ib.loaded = false;
                    AppController.deleteRecord(ib.storeName);
                }
                ib.value = v;
                return;
            }
        }
        new ImageEntry(k, v);
    }
}
