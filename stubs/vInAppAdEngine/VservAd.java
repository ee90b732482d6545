/*
 * Stand-in for the ad SDK's banner ad, written from BannerAd's calls; the real ad service is not
 * rebuilt. A request answers on its own thread: a blank banner-sized image ad when the manager has
 * an appId, else a failure. A click is reported on standard output.
 */
package vInAppAdEngine;

import javax.microedition.lcdui.Image;

public class VservAd implements Runnable {
    public boolean hasAction = true;
    private final VservAdListener listener;
    private Image ad;

    public VservAd(VservAdListener listener) {
        this.listener = listener;
    }

    public void requestAd() {
        new Thread(this).start();
    }

    public void run() {
        if (VservManager.appId.length() == 0) {
            listener.vservAdFailed(null);
        } else {
            ad = Image.createImage(240, 40);
            listener.vservAdReceived(this);
        }
    }

    public String getAdType() {
        return "image";
    }

    public Object getAd() {
        return ad;
    }

    public void handleAdAction() {
        System.out.println("ad action: app " + VservManager.appId);
    }
}
