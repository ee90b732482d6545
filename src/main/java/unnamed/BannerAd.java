/*
 * Keeps one banner ad image, fetches it through the ad engine, draws it at a fixed point and
 * forwards taps on it to the ad's own action. Requests follow a small state machine in
 * requestState: initAd sets 1, a pollAd call in state 1 sends a request and moves to 2, the
 * engine's callbacks move it to 4, and pollAd in state 4 returns to 1 once retryAt has passed. The
 * caller is expected to call pollAd each frame and to redraw the ad while it returns true.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import vInAppAdEngine.VservAd;
import vInAppAdEngine.VservAdListener;
import vInAppAdEngine.VservManager;

public final class BannerAd implements VservAdListener {

    private Image adImage;
    private int adX;
    private int adY;
    private int adWidth;
    private int adHeight;
    /**
     * Set when a new image arrives or the ad is tapped, and cleared by drawAd, so pollAd can tell
     * the caller a redraw is due.
     */
    private boolean actionPending;
    private long adTimeout;
    private VservAd vservAd;
    private VservManager vservManager;
    private short requestState;
    /**
     * Backoff base: each failure doubles it before use, so the first retry waits 6000 ms and the
     * next 12000 ms; setImage resets it to 3000.
     */
    private long retryDelay;
    private long retryAt;

    public BannerAd() {
        this.requestState = 0;
        this.retryDelay = 3000L;
        this.adTimeout = 60000L;
    }

    public final boolean isAdLoaded() {
        return this.adImage != null;
    }

    public final void handleClick(int x, int y, MIDlet midlet) {
        // Bounds are inclusive, unlike the canvas's fire and back areas.
        if(this.adImage != null && x >= this.adX && y >= this.adY && x <= this.adX + this.adWidth && y <= this.adY + this.adHeight) {
            try {
                this.actionPending = true;
                if(this.vservAd.hasAction) {
                    this.vservAd.handleAdAction();
                }
            } catch (Exception e) {
            }
        }

    }

    public final void drawAd(Graphics graphics) {
        if(this.adImage != null) {
            graphics.drawImage(this.adImage, this.adX, this.adY, Graphics.TOP | Graphics.LEFT);
            this.actionPending = false;
        }
    }

    public final boolean pollAd() {
        switch(this.requestState)
        {
        case 1:
            this.requestState = 2;
            this.vservAd = new VservAd(this);
            this.vservAd.requestAd();
            break;
        case 4:
            if(this.retryAt < System.currentTimeMillis()) {
                this.requestState = 1;
            }
            break;
        }
        return this.actionPending;
    }

    public final void setImage(Image image) {
        this.adImage = image;
        this.retryDelay = 3000L;
        this.adWidth = image.getWidth();
        this.adHeight = image.getHeight();
        this.requestState = 4;
        // A shown image stays up while the next request waits adTimeout, 60000 ms, before state 4
        // goes back to 1.
        this.retryAt = System.currentTimeMillis() + this.adTimeout;
        this.actionPending = true;
    }

    public final void initAd(int x, int y, MIDlet midlet) {
        try {
            this.adX = x;
            this.adY = y;
            ConfigLoader.loadUrls();
            Hashtable config = new Hashtable();
            String appId = ConfigLoader.decrypt(ConfigLoader.adAppId);
            config.put("appId", appId);
            this.vservManager = new VservManager(midlet, config);
            // Reached only if setup throws nothing; otherwise requestState stays 0 and pollAd
            // never sends a request.
            this.requestState = 1;
        } catch (Exception e) {
        }

    }

    public final void vservAdFailed(Object response) {
        this.requestState = 4;
        this.retryDelay = this.retryDelay * 2;
        this.retryAt = System.currentTimeMillis() + this.retryDelay;
    }

    public final void vservAdReceived(Object response) {
        VservAd ad = (VservAd)response;

        try {
            if(ad != null) {
                if(ad.getAdType().equals("image")) {
                    Image image = (Image)ad.getAd();
                    if(image != null) {
                        this.setImage(image);
                    }
                }
            }
            // setImage leaves the state at 4, so it is still 2 here only when no image was taken
            // from the answer.
            if(this.requestState == 2) {
                // An answer that brought no image, such as a text ad, backs off as a failure does.
                this.vservAdFailed(null);
            }
        } catch (Exception e) {
            this.vservAdFailed(null);
        }

    }
}
