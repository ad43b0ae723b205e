/*
 * Stand-in for the site-builder host's API, which can't be had here: the base class of a publish
 * component. Its hooks do nothing; the code base is the system property nfx.codebase.
 */
package com.netobjects.nfc.api;

import java.util.Vector;

public class PublishComponent {

    public void onEnable(DPublishView thePublishView, DAssetManager cam) {
    }

    public void onPostPublish(Vector fileNameList, PublishGen pubGen) {
    }

    public String getNFXCodeBase() {
        return System.getProperty("nfx.codebase", ".");
    }
}
