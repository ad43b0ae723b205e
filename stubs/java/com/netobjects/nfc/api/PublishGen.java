/* Stand-in for the site-builder host's API, which can't be had here: an empty class. */
package com.netobjects.nfc.api;

public class PublishGen {
}
