/*
 * Stand-in for the ad SDK's manager, written from BannerAd's calls; the real ad service is not
 * rebuilt. It keeps the appId from the configuration, which the ads requested later use.
 */
package vInAppAdEngine;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    static String appId = "";

    public VservManager(MIDlet midlet, Hashtable config) {
        Object id = config.get("appId");
        appId = id == null ? "" : id.toString();
    }
}
