/*
 * Stand-in for the ad SDK's listener interface, written from BannerAd's calls; the real ad service
 * is not rebuilt.
 */
package vInAppAdEngine;

public interface VservAdListener {
    void vservAdReceived(Object response);

    void vservAdFailed(Object response);
}
