/*
 * Stand-in for the site-builder host's API, which can't be had here: host properties are system
 * properties, and a dialog script is printed instead of run.
 */
package com.netobjects.nfc.api;

public class DFusion {

    public String GetProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * @return true: the dialog ran
     */
    public boolean RunFSI(String page, String script) {
        System.out.println("RunFSI " + page + " " + script);
        return true;
    }
}
