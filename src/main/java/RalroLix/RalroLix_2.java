/*
 * Uploads product category data files from the profile's ProductDataFiles directory to a server
 * when the component is enabled, then reports per-category status and the collected errors after
 * publishing. onEnable runs a dialog script, lists matching category files and loads each one
 * through getCategory. It finds the category's store through getStore, which caches stores by id,
 * sends both through updateServer on the shared ConnectionMgr, records the category in categories
 * and any messages in errors, and deletes the file. onPostPublish later reads those two lists, so
 * it depends on onEnable having run first. Localized texts come from getResourceString, which
 * loads the resource bundle lazily and falls back to the given default.
 */
package RalroLix;

import com.netobjects.nfc.api.DAssetManager;
import com.netobjects.nfc.api.DFile;
import com.netobjects.nfc.api.DFusion;
import com.netobjects.nfc.api.DMessageBox;
import com.netobjects.nfc.api.DPublishView;
import com.netobjects.nfc.api.PublishComponent;
import com.netobjects.nfc.api.PublishGen;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This component enables you to upload your store and product data to RalroLix server.
 * <P>The category and store data files are read from the "ProductDataFiles" directory
 * of the profiles path.
 */
public class RalroLix_2 extends PublishComponent {

    /**
     * Base name of the resource bundle; with locale "enUS" the lookup first tries
     * RalroLix.RalroLixResources_en_US, then the language-only and default bundles.
     */
    public static final String PROPERTIES_FILE = "RalroLix.RalroLixResources";
    /**
     * Stores already loaded, keyed by store id and filled by getStore; only successful loads are
     * cached, so a failed store file is read again for the next category that names it.
     */
    Map stores;
    /**
     * One connection manager shared by all categories; updateServer re-initializes it for each
     * category, and its error list is cleared after being copied into errors.
     */
    ConnectionMgr conn;
    /**
     * Stays null until the first getResourceString call; if loading fails it stays null and each
     * later lookup tries again.
     */
    ResourceBundle resource;
    /**
     * Message strings gathered in onEnable and written out by handleErrors.
     */
    Collection errors;
    /**
     * Categories processed in onEnable whose store was found, whether or not their upload
     * succeeded; read by onPostPublish.
     */
    List categories;
    boolean isReloadRequired = false;

    public RalroLix_2() {
        stores = new HashMap();
        conn = new ConnectionMgr();
        errors = new ArrayList();
        categories = new ArrayList();
    }

    /**
     * Runs after publishing: each collected category not flagged as failed gets a status-only
     * script call, then any gathered errors are logged and shown.
     */
    public void onPostPublish(Vector fileNameList, PublishGen pubGen) {
        DFusion dFusion = new DFusion();
        DMessageBox msg = new DMessageBox();
        String title = getResourceString("Publish.Title", "Database Synchronization");
        for (int i = 0; i < categories.size(); i++) {
            Category category = (Category) categories.get(i);
            if (!category.hasUpdateFailed()) {

                String text = getResourceString("Publish.Text.Database", "Product database synchronization....");
                // The script call is built as text, with each argument wrapped in single quotes;
                // backslashes and quotes in the category name are escaped.
                dFusion.RunFSI("../FSI/Ecomm/dialogs/stores/publishDlg.html", "runUpdateStatusOnly(" + "'" + category.getCategoryName().replace("\\", "\\\\").replace("'", "\\'") + "'" + "," + "'" + text + "'" + "," + "'" + title + "'" + ");");
            }
        }
        if (!errors.isEmpty()) {
            handleErrors();
        }
    }

    public void onEnable(DPublishView thePublishView, DAssetManager cam) {
        DFusion dFusion = new DFusion();
        DMessageBox msg = new DMessageBox();
        String title = getResourceString("Publish.Title", "Database Synchronization");
        String text = getResourceString("Publish.Text.Database", "Product database synchronization....");
        // Files are read, uploaded and deleted only when this dialog script call returns true;
        // otherwise the method does nothing more.
        boolean result = dFusion.RunFSI("../FSI/Ecomm/dialogs/stores/publishDlg.html", "run(" + "'" + text + "'" + "," + "'" + title + "'" + ");");
        if (result) {
            CategoryFilter categoryFilter = new CategoryFilter();
            // The directory is the host property nfx.profilespath plus ProductDataFiles, e.g. "/p"
            // gives "/p/ProductDataFiles" on a Unix-style separator.
            String profilePath = dFusion.GetProperty("nfx.profilespath") + File.separator + "ProductDataFiles";
            
            File profileDir = new File(profilePath);
            // A missing directory, or a listing that returns null on an I/O error, ends the method
            // without recording any error.
            if (!profileDir.exists() || !profileDir.isDirectory()) {
                return;
            }
            File[] catFiles = profileDir.listFiles(categoryFilter);
            if (catFiles == null) {
                return;
            }
            
            // each category file is uploaded once and then deleted
            for (int i = 0; i < catFiles.length; i++) {
                Category category = getCategory(catFiles[i]);
                if (category != null) {
                    Store store = getStore(category.getStoreId(),profilePath);
                    if (store!= null) {
                        // The store's image setting is copied onto the category before the upload
                        // so the connection sees it.
                        category.setDoUploadImages(store.isImageUpdateRequired());
                        if (!updateServer(category, store)) {
                            // The category is flagged as failed only when the connection itself
                            // reports failure; a plain false return still leaves it eligible for
                            // the status script in onPostPublish.
                            if (conn.hasUpdateFailed()) {
                                category.setUpdateFailed(true);
                            }
                            // A header line naming the category comes first, e.g. "Category
                            // Shoes:", followed by the connection's own errors or, if it has none,
                            // a generic message.
                            String message = getResourceString("Error.CategoryDescription", "Category {0}:");
                            String[] catTitleObj = {category.getCategoryName()};
                            message = MessageFormat.format(message,catTitleObj);
                            errors.add(message);
                            Collection errs = conn.getErrors();
                            if (errs != null) { 
                                if (errs.isEmpty()) {
                                    String defaultMessage = getResourceString("Publish.Text.Error", "There were some errors during synchronization. Please check your input and retry.");
                                    errors.add(defaultMessage);
                                } else {
                                    errors.addAll(errs);
                                } 
                                // Clearing here keeps this category's connection errors from being
                                // copied again for the next category.
                                conn.clearErrors();
                            } else {
                                String defaultMessage = getResourceString("Publish.Text.Error", "There were some errors during synchronization. Please check your input and retry.");
                                errors.add(defaultMessage);
                            }
                        } else {
                            // A successful upload can still be over the store's product limit; the
                            // limit fills both {0} slots, e.g. "100" appears twice in the message.
                            if (category.isOverLimit()) {
                                String message = getResourceString("Store.ProductLimitReached", "You have reached your store engines product limit of {0}. Until you remove all but {0} products you will receive this error.");
                                String[] maxProductsObj = {store.getMaxProducts()};
                                message = MessageFormat.format(message, maxProductsObj);
                                errors.add(message);
                            }
                        }
                        categories.add(category);
                    } else {
                        // Without a store the category is reported but not added to categories, so
                        // onPostPublish sends no status for it.
                        String message = getResourceString("Error.NoStore", "The datafile of store {0} is missing. Please modify the store settings in the Catalog Properties Editor to have the store file recreated.");
                        String[] storeIdObj = {category.getStoreId()};
                        message = MessageFormat.format(message, storeIdObj);
                        errors.add(message);
                    }
                } else {
                    String message = getResourceString("Error.CategoryNotLoaded", "Corrupted category file {0} was removed.");
                    String[] fileNameObj = {catFiles[i].getName()};
                    message = MessageFormat.format(message, fileNameObj);
                    errors.add(message);
                }
                catFiles[i].delete();
            }
        }
    }

    /**
     * Gives the new category the code base directory before loading it; returns null when load
     * fails, which onEnable reports as a corrupt file.
     */
    Category getCategory(File inputFile) {
        Category category = new Category();
        category.setNfxCodeBaseDir(this.getNFXCodeBase());
        if (!category.load(inputFile)) {
            return null;
        }
        return category;
    }
    
    /**
     * Store files sit beside the category files as <id>.xml, e.g. id "S1" gives
     * ".../ProductDataFiles/S1.xml"; a cached store is returned without reading the file again.
     */
    Store getStore(String id, String profilePath) {
        Store store = null;
        if (stores.containsKey(id)) {
            store = (Store) stores.get(id);
        } else {
            store = new Store();
            String storeName = profilePath + File.separator + id + ".xml";
            if (!store.load(storeName)) {
                return null;
            }
            stores.put(id, store);
        }
        return store;
    }

    /**
     * If init already marks the connection as failed, the update is skipped and false is returned;
     * onEnable then checks hasUpdateFailed to flag the category.
     */
    boolean updateServer(Category category, Store store) {
        
        // initialize the connection for this category and store
        conn.init(category, store);
        if (conn.hasUpdateFailed()) {
            return false;
        }
        return conn.update(category, store);
    }
    
    boolean updateImagesOnServer(Category category, Store store) {
        return conn.updateImages(category, store);
    }

    /**
     * Builds properties-style text with numbered keys, writes it next to the executable, then
     * opens the error dialog and falls back to a warning box if the dialog script returns false.
     */
    protected void handleErrors() {
        DFusion dFusion = new DFusion();
        DMessageBox msg = new DMessageBox();

        // write the error log and launch failure dialog
        if (!errors.isEmpty()) {
            String errorMessage = getResourceString("Error.CheckErrorLogFile", "During database synchronization errors occured. Please check the logfile at: {0}");
            StringBuffer errorString = new StringBuffer();
            int i = 0;
            // The header takes key 0 and each non-blank error the next number; errors ["A", "",
            // "B"] give "0=header\n1=A\n2=B\n", because the blank entry is skipped without using a
            // number.
            errorString.append(i++ +"=").append(getResourceString("Error.CheckErrorLog", "During database synchronization errors occured:")).append("\n");
            for (Iterator it = errors.iterator(); it.hasNext();){
                String errStr = (String)it.next();
                if (errStr != null && errStr.trim().length() > 0) {
                    errorString.append(i++ +"=").append(errStr).append("\n");
                }
            }
            DFile dFile = new DFile();
            String logFileName = dFile.getExeLocation() + File.separator + "ralrolix_publish_errors.properties";
            Object[] logNameObject = {logFileName};
            String errStr = errorString.toString();
            if (errStr == null || errStr.length() == 0) {
                errStr = getResourceString("Publish.Text.Error", "There were some errors during synchronization. Please check your input and retry.");
            }
            // When the log is written, the message points to the log path; otherwise the full
            // error text is shown instead.
            if (writeLog(errStr, logFileName)) {
                errorMessage = MessageFormat.format(errorMessage, logNameObject);
            } else {
                errorMessage = errStr;
            }
            // The dialog receives the log's base name without the .properties extension.
            boolean result = dFusion.RunFSI("../FSI/Ecomm/dialogs/stores/publishErrorDlg.html", "run(" + "'" + "ralrolix_publish_errors" + "'" + ");");
            if (!result) {
                msg.Warning(errorMessage);
            }
        }
    }

    /**
     * Overwrites the file with the message; any exception, including one from write or close,
     * turns into a false result, and the finally block closes the writer even when write throws.
     */
    protected boolean writeLog(String message, String logFileName) {
        boolean isWriteSuccesful = true;
        try
        {
            File log = new File(logFileName);
            FileWriter os = new FileWriter(log);
            try {
                os.write(message);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            isWriteSuccesful = false;
        }
        return isWriteSuccesful;
    }
    
    /**
     * Reloads the bundle for the host locale into the shared resource field, then formats the
     * message; if formatting throws, a fixed English text with the category name is used.
     */
    protected void displayErrorMessage(String categoryName) {
        DFusion dFusion = new DFusion();
        DMessageBox msg = new DMessageBox();
        String localeStr = dFusion.GetProperty("nfx.locale");
        String lang = localeStr.substring(0, 2);
        String country = localeStr.substring(2);
        Locale locale = new Locale(lang, country);
        resource = ResourceBundle.getBundle(PROPERTIES_FILE, locale);
        String alertMsg = "";
        try {
            alertMsg = getResourceString("Error.CategoryLoadFailed", "Failed to load category form file: {0}");
            Object[] categNameObj = {categoryName};
            alertMsg = MessageFormat.format(alertMsg, categNameObj);
        } catch (Exception e) {
            alertMsg = "Failed to load in post publish - category:" + categoryName;
        }
        msg.Warning(alertMsg);
    }
    
    class CategoryFilter implements FilenameFilter {
        /**
         * Accepts names like PPC_RalroLix_<anything>.xml; the match is case-sensitive.
         */
        public boolean accept(File dir, String name) {
            if (name.startsWith("PPC_RalroLix_") && name.endsWith(".xml")) {
                return true;
            }
            return false;
        }
    }

    class StoreFilter implements FilenameFilter {
        /**
         * Accepts names like SE_RalroLix_<anything>.xml, with the same case-sensitive match.
         */
        public boolean accept(File dir, String name) {
            if (name.startsWith("SE_RalroLix_") && name.endsWith(".xml")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Any exception gives the default, whether the key is missing or the bundle is still null
     * (calling getString on null throws); a null default becomes the empty string.
     */
    String getResourceString(String key, String defaultValue) {
        try {
            if (resource == null) {
                resource = getResource();
            }
            return resource.getString(key);
        } catch (Exception e) {
            if (defaultValue == null) {
                defaultValue = "";
            }
            return defaultValue;
        }
    }

    /**
     * The locale string is split after two characters, e.g. "enUS" gives language "en" and country
     * "US"; only a missing bundle is turned into null here, and other exceptions propagate to the
     * caller.
     */
    public static ResourceBundle getResource() {
        try {
            DFusion dFusion = new DFusion();
            String localeStr = dFusion.GetProperty("nfx.locale");
            String lang = localeStr.substring(0, 2);
            String country = localeStr.substring(2);
            Locale locale = new Locale(lang, country);
            return ResourceBundle.getBundle(PROPERTIES_FILE, locale);
        }
        catch (MissingResourceException mre) {
            return null;
        }
    }                                
    
    // for testing only   
    public void onTest() {
        // Uses the fixed locale "enUS" instead of the host property and loads the bundle directly.
        String localeStr = "enUS";
        String lang = localeStr.substring(0, 2);
        String country = localeStr.substring(2);
        Locale locale = new Locale(lang, country);
        resource = ResourceBundle.getBundle(PROPERTIES_FILE, locale);

        CategoryFilter categoryFilter = new CategoryFilter();
        String profilePath = "C:\\devuser\\Work\\cpp\\Fusion\\7.50.0000.3008\\Build\\NetObjects System\\Profiles\\Administrator\\ProductDataFiles";

        File profileDir = new File(profilePath);
        File[] catFiles = profileDir.listFiles(categoryFilter);

            int i;
            // Unlike onEnable, files are not deleted and errors go to standard output; the first
            // unreadable category stops the loop with i still pointing at it.
            for (i = 0; i < catFiles.length; i++) {
                Category category = getCategory(catFiles[i]);
                if (category == null) {
                    break; // raise error
                }

                Store store = getStore(category.getStoreId(), profilePath);
                // A category whose store file is missing is skipped.
                if (store == null) {
                    continue;
                }
                category.setDoUploadImages(store.isImageUpdateRequired());
                if (!updateServer(category, store)) {
                    Collection errs = conn.getErrors();
                    if (errs != null) if (!errs.isEmpty()) {
                        // The key's fallback text contains {0}, which is filled with the log file
                        // path when the log is written.
                        String errorMessage = getResourceString("Error.CheckErrorLog", "Failed to load category form file: {0}");
                        StringBuffer errorString = new StringBuffer();
                        for (Iterator it = errs.iterator(); it.hasNext();){
                            errorString.append(it.next()).append("\n");
                        }
                        String logFileName = "C:\\devuser\\Work\\cpp\\Fusion\\7.50.0000.3008\\Build\\NetObjects System\\Profiles\\Administrator\\ProductDataFiles\\logfile.txt";
                        Object[] logNameObject = {logFileName};
                        if (writeLog(errorString.toString(), logFileName)) {
                            errorMessage = MessageFormat.format(errorMessage, logNameObject);
                        } else {
                            errorMessage = errorString.toString();
                        }
                        System.out.println(errorMessage);
                    }
                }
            }
            // i reaches the array length only when no break happened; otherwise the file at index
            // i is the one that failed to load.
            if (i >= catFiles.length) {
                return;
            }

        String alertMsg = "";
        try {
            alertMsg = getResourceString("Error.CategoryLoadFailed", "Failed to load category form file: {0}");
            Object[] categNameObj = {catFiles[i].getName()};
            alertMsg = MessageFormat.format(alertMsg, categNameObj);
        } catch (Exception e) {
            // Used only if looking up or formatting the message throws; it prints the file's full
            // path rather than only its name.
            alertMsg = "Failed to load category:" + catFiles[i];
        }
        System.out.println(alertMsg);
    }
    
    
    protected boolean writeEventLog(String message) {
        // A new file is created for each call, named by the current time in milliseconds, e.g.
        // 12345 gives "C:\fusion-12345.txt".
        String logFileName = "C:\\fusion-" + System.currentTimeMillis() + ".txt";

        boolean isWriteSuccesful = true;
        try
        {
            File log = new File(logFileName);
            FileWriter os = new FileWriter(log);
            try {
                os.write(message);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            isWriteSuccesful = false;
        }
        return isWriteSuccesful;
    }
}
