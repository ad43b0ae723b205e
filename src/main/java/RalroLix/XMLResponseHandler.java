package RalroLix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Class which serves to analyse the XML returned by the nof-servlet
 */
public class XMLResponseHandler {
    NOFDocument inputDoc;

    private Map errors;

    /**
     * Simple constructor. Will initialize the internal structures used by this
     * class.
     */
    public XMLResponseHandler() {
        inputDoc = new NOFDocument();
    }

    /**
     * Prepares this class for the analysis of the <code>inputString</code>.
     * 
     * @param inputString
     *            String containing the response
     * @return true when parsing finished with success
     */
    public boolean load(String inputString) {
        // Blank input returns false without recording an error, while a parse failure records the
        // exception text as the error type.
        if (inputString.trim().equals("")) {
            return false;
        }
        try {
            inputDoc.loadXML(inputString);
        } catch (Exception e) {
            addError(e.toString(), e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns the response as a document representation. Internally the response
     * has been stored in a document representation while parsing the parameter
     * <code>inputString</code> given to load.
     * 
     * @return The document already filled with contents of the
     *         <code>inputString</code> parameter of load
     */
    public NOFDocument getResponseAsDoc() {
        return inputDoc;
    }

    /**
     * Checks whether the response string contains an error code
     * 
     * NOTE: In case the type cannot be read out the response will be ignored and
     * no error message will be stored for this error.
     */
    public void checkForError() {
        try {
            List errorsList = inputDoc.getNodesAsStructList("Error");

            if (errorsList != null) {
                int len = errorsList.size();
                for (int i = 0; i < len; i++) {
                    NOFNodeStruct struct;
                    // An entry whose attributes cannot be read is skipped; the remaining entries
                    // are still checked.
                    try {
                        struct = (NOFNodeStruct) errorsList.get(i);
                        String errorType = (String) struct.getAttributes()
                                .get("type");
                        // Empty types and the two duplicate category types are never recorded, so
                        // they affect neither hasErrors nor hasSevereErrors.
                        if ((errorType != null) && (!errorType.equals(""))
                                && (!errorType.equals("ErrorYouAlreadyHaveACategoryCalled"))
                                && (!errorType.equals("ErrorDupCatName"))) {
                            addError(errorType, struct.getValue());
                        }
                    } catch (Exception e) {
                        // attribute was not specified. Ignoring this error.
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Errors not specified
        }
    }

    /**
     * Returns the value of a parameter found in inputString.
     * 
     * @param name
     *            The name of the parameter for which the value should be
     *            retrieved.
     */
    public String getParameterValue(String name) {
        return inputDoc.getParameterValue(name);
    }

    /**
     * To be called before calling load. Resets the internal elements so that
     * previous work will not interfere with future parsings.
     */
    public void reset() {
        inputDoc.reset();
        errors = null;
    }

    /**
     * @return <code>true</code> if severe errors were detected, which should
     *         abandon further tries at uploading.
     */
    public boolean hasSevereErrors() {
        boolean has = false;
        if ((errors != null) && (!errors.isEmpty())) {
            Iterator it = errors.keySet().iterator();
            String errString;
            while (it.hasNext()) {
                errString = (String) it.next();
                // Comparing only the base keys is enough, because addError stores the plain type
                // before any suffixed copy.
                if (errString.equals("LoginFailed") || (errString.equals("ErrorAuthUser"))) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * @return <code>true</code> if errors were detected by this class
     */
    public boolean hasErrors() {
        boolean has = false;
        if (errors != null)
            has = !errors.isEmpty();
        return has;
    }

    /**
     * Method to make the list of errros ascertained by service method
     * <code>checkForError</code> available to the caller.
     * 
     * @return A collection derived from a <code>HashMap</code> holding the errors
     *         previously stored or an empty collection on calling this method
     *         prior calling <code>checkForError()</code>.
     * 
     * @see checkForError
     */
    public Collection getErrors() {
        // Returns a view backed by the map, so errors added later appear in it; iteration order is
        // unspecified.
        if (errors == null)
            errors = new HashMap();
        return errors.values();
    }

    /**
     * Adds the passed error elements to the internal error collection, which can
     * be accessed via <code>getErrors()</code>
     * 
     * @param type
     *            The type of error (hashkey)
     * @param message
     *            The error message
     */
    protected void addError(String type, String message) {
        if (errors == null)
            errors = new HashMap();
        // Repeated types get the first free suffix counting from 2, e.g. three "X" errors are
        // stored as "X", "X[2]" and "X[3]". A suffixed key only exists once its base key is
        // present.
        if (errors.get(type) != null) {
            // It may happen that more errors per type were found. However the
            // Map cannot hold more errors per hashkey, hence create a new error.
            int index = 2;
            boolean incrementIndex = true;
            while (incrementIndex) {
                StringBuffer err = new StringBuffer(type);
                err.append("[").append(index).append("]");

                if (errors.get(err.toString()) == null) {
                    errors.put(err.toString(), message);
                    incrementIndex = false;
                }
                index++;
            }
        } else
            errors.put(type, message);
    }

    /**
     * Method returns category data in form of key-value pairs<br>
     * <code>key</code> is the homepage value and <code>value</code> is
     * the ID of the site
     * 
     * @return <code>Properties</code> with key-value pairs
     */
    public Properties getCategoryDataProps() {
        Properties categoryData = new Properties();

        List tagName = new ArrayList(2);
        tagName.add("SiteList");
        tagName.add("Site");

        List sitesList = inputDoc.getNodesAsStructList(tagName);
        // Sites lacking an ID or HomePage value are left out; a later site with the same homepage
        // replaces the ID stored for an earlier one.
        for (int i = 0; i < sitesList.size(); i++) {
            NOFNodeStruct currentStruct = (NOFNodeStruct) sitesList.get(i);
            // check for id
            NOFNodeStruct idStruct = Util.getNode("ID", currentStruct);

            String value = idStruct != null ? idStruct.getValue() : null, name;

            if (value != null) {
                // get the homepage URL
                NOFNodeStruct nameStruct = Util.getNode("HomePage", currentStruct);
                name = nameStruct != null ? nameStruct.getValue() : null;
                if (name != null) {
                    categoryData.setProperty(name, value);
                }
            }
        }

        return categoryData;
    }

    /**
     * Method returns the coded urls, which are read from the tag
     * "CodedURL"
     * 
     * @return <code>String[]</code> with coded urls
     */
    public String[] getCodedUrls() {
        // Positions match getUrlIds, because both read the same URL node list in the same order.
        return getSpecificValues("CodedURL");
    }

    /**
     * Method returns the url ids, which are read from the tag "URLID"
     * 
     * @return <code>String[]</code> with url ids
     */
    public String[] getUrlIds() {
        return getSpecificValues("URLID");
    }

    /**
     * Method reads the <code>List</code> (with <code>URL</code> tags) and returns
     * the elements, which are specified by the parameter
     * 
     * @param key
     *            - read out this element from the URL's
     * @return <code>String[]</code> with values, "-1" where a value could not
     *         be read
     */
    public String[] getSpecificValues(String key) {
        String[] values;
        List response = inputDoc.getNodesAsStructList("URL");
        int len = response.size();
        values = new String[len];
        for (int i = 0; i < len; i++) {
            try {
                NOFNodeStruct struct = (NOFNodeStruct) response.get(i);
                NOFNodeStruct idStruct = Util.getNode(key, struct);
                String id = idStruct.getValue();
                values[i] = id;
            } catch (Exception e) {
                values[i] = "-1";
            }
        }

        return values;
    }
}
