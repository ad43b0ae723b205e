/* Stand-in for the site-builder host's API, which can't be had here: a warning is printed. */
package com.netobjects.nfc.api;

public class DMessageBox {

    public void Warning(String text) {
        System.out.println("Warning: " + text);
    }
}
