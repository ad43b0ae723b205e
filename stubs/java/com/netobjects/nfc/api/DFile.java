/* Stand-in for the site-builder host's API, which can't be had here: the system property nfx.exelocation. */
package com.netobjects.nfc.api;

public class DFile {

    public String getExeLocation() {
        return System.getProperty("nfx.exelocation", ".");
    }
}
