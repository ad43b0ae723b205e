package RalroLix;

import java.io.File;

/**
 * Module contains utility methods for parsing the XML files which contain
 * cofiguration data about the actual store for which the upload takes place.
 */

public class Store {

    /**
     * Stores actual parsed document loaded from XML.
     */
    NOFDocument doc;

    /**
     * Happens to have a value here, if already calculated, to improve loading
     * time.
     */
    int maxProducts = -1;
    /**
     * Happens to have a value here, if already calculated, to improve loading
     * time.
     */
    String maxProds = null;

    public Store() {
        this.doc = new NOFDocument();
    }

    /**
     * Going to parse the store information XML file <code>name</code> and prepare
     * the data contained in it to be available for subsequent invocations of
     * methods getXXX().
     * 
     * @param name
     *            The XML file name which should be loaded
     * @return <code>boolean</code> true if loading with success
     */
    public boolean load(String name) {
        try {
            File storeFile = new File(name);
            // Returns false without parsing when the path is not a readable regular file; any
            // exception while parsing also yields false.
            if (!storeFile.isFile() || !storeFile.canRead())
                return false;

            doc.loadXML(storeFile);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getUserName() {
        return doc.getParameterValue("userName");
    }

    public String getStoreName() {
        return doc.getParameterValue("name");
    }

    public String getPassword() {
        return doc.getParameterValue("password");
    }

    public String getAdminUrl() {
        return doc.getParameterValue("adminUrl");
    }

    /**
     * Caches the parsed limit; -1 means either not yet computed or not an integer, so a value that
     * fails to parse is parsed again on every call and -1 is returned.
     */
    public int getMaxProductsNr() {
        if (maxProducts == -1)
            try {
                maxProducts = Integer.parseInt(getMaxProducts());
            } catch (Exception e) {
                maxProducts = -1;
            }
        return maxProducts;
    }

    public String getMaxProducts() {
        if (maxProds == null) {
            String props = doc.getParameterValue("properties");
            // Takes whatever follows the last '=' of the properties parameter, e.g. "a=1;max=25"
            // gives "25"; without any '=' the limit is "10".
            int idx = props.lastIndexOf("=");
            if (idx != -1) {
                maxProds = props.substring(idx + 1);
            } else
                maxProds = "10"; // default
        }
        return maxProds;
    }

    public boolean isImageUpdateRequired() {
        // Only the exact value "1" turns image upload on.
        if (doc.getParameterValue("imageUpload").equals("1"))
            return true;
        else
            return false;
    }

    /**
     * Writes the credentials into the given document and returns that same instance, using the
     * parameter names "username" and "passwort" as they stand.
     */
    public NOFDocument enableAuthorization(NOFDocument xml) {
        xml.setParameterValue("username", getUserName());
        xml.setParameterValue("passwort", getPassword());

        return xml;
    }

    /**
     * @return returns the level of that store.
     */
    public String getStoreLevel() {
        return doc.getParameterValue("level");
    }
}
