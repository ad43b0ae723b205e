package RalroLix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One category upload. Typical order: load, setNfxCodeBaseDir, getQueryXml and initStoreData, then
 * getUpdateXml, then saveUrlIds and saveProductData.
 */
public class Category {


    	/**
    	 * <code>RALROLIX_QUERY_TEMPLATE</code> is the relative path to the 
    	 * RalroLix Category Query template.
    	 */
    	public static final String RALROLIX_QUERY_TEMPLATE = "template/RalroLix_Category_Query.xml";

    	/**
    	 * <code>RALROLIX_UPDATE_TEMPLATE</code> is the relative path to the 
    	 * RalroLix Update template.
    	 */
    	public static final String RALROLIX_UPDATE_TEMPLATE = "template/RalroLix_Update.xml";

    	/**
    	 * <code>productKeys</code> are the keys from the properties in
    	 * the productData file that will be saved.
    	 */
    	List productKeys;

    	/**
    	 * <code>productData</code> is a collection of name,value pairs
    	 * of products and their onlineStoreURIs or "-1" if not applicable.
    	 *
    	 */
    	Properties productData;

    	/**
    	 * <code>urlData</code> is a collection of name,value pairs
    	 * of products and their RalroLix url id. This data is used
    	 * to determine if a product is new.
    	 *
    	 */
    	Properties urlData;

    	/**
    	 * <code>inputFile</code> is the full path to the input file that
    	 * is being uploaded.
    	 */
    	File inputFile;

    	/**
    	 * <code>productFile</code> is the full path to the file that contains
    	 * the productData and onlineStoreURIs.
    	 *
    	 */
    	File productFile;

    	/**
    	 * <code>urlFile</code> is the full path to the file that contains
    	 * the productId and RalroLix url ids.
    	 *
    	 */
    	File urlFile;

    	/**
    	 * <code>inputDoc</code> is the parsed xml input file
    	 */
    	NOFDocument inputDoc;

    	/**
    	 * <code>nfxCodeBaseDir</code> is the path to the templates
    	 * directory.
    	 */
    	String nfxCodeBaseDir;

    	/**
    	 * <code>updateFailed</code> is set to true if there is a problem
    	 * with one of the update methods.
    	 *
    	 */
    	boolean updateFailed;

    	/**
    	 * <code>updateNotRequired</code> is set to true if there is no data to save
    	 * and the update manager should skip update.
    	 *
    	 */
    	boolean updateNotRequired;

    	/**
    	 * <code>sessionKey</code> is built from the previous request and is used in the
    	 * update request.
    	 */
    	String sessionKey;

    	/**
    	 * <code>customerId</code> comes from a query request. It will be used across any
    	 * posts to the RalroLix web service.
    	 */
    	String customerId;

    	/**
    	 * <code>siteId</code> comes from a query request. It will be used across any posts
    	 * to the RalroLix web service.
    	 */
    	String siteId;

    	/**
    	 * <code>images</code> is the list of all file names of images to upload.
    	 */
    	Map images;

    	/**
    	 * <code>doUploadImages</code> will cause images to be uploaded.
    	 */
    	boolean doUploadImages;

    	public Category(){
    		inputDoc = new NOFDocument();
    		productKeys = new ArrayList();
    		productData = new Properties();
    		urlData = new Properties();
			inputFile = null;
			productFile = null;
			urlFile = null;
			nfxCodeBaseDir = "";
			updateFailed = false;
			updateNotRequired = false;
			sessionKey = null;
			customerId = null;
			// "NEW" means the category is not yet known to the store; getUpdateXml checks this
			// value to choose between creating the site and updating it.
			siteId = "NEW"; //default for a new category (category not associated with the store).
			doUploadImages = false;
    		images = new HashMap();
    	}

    	/**
    	 * Loads the category input file and the product and url data files
    	 * that belong to it.
    	 * @param categoryFile the category input file
    	 */
    	public boolean load(File categoryFile){
    		try{
	    		// A missing or unreadable file returns false before any field is changed.
	    		if(!categoryFile.isFile() || !categoryFile.canRead())
	    			return false;
				inputFile = categoryFile;

				// inputFile and inputDoc are set before the name parsing below. A later failure
				// still returns false, but they stay set.
				inputDoc.loadXML(categoryFile);

				//create productData file based on input file name
				final String catFileName = categoryFile.getAbsolutePath();
				// The sibling files are found by swapping the prefix. For example,
				// "C:\d\PPC_RalroLix_42.xml" gives "C:\d\DDF_RalroLix_42.properties" and
				// "C:\d\URL_RalroLix_42.properties". A name without the prefix or ".xml" makes
				// substring throw, and load returns false.
				final String catPrefix = "PPC_RalroLix_";
				int lastIdx = catFileName.lastIndexOf(catPrefix);
				int xmlIdx = catFileName.lastIndexOf(".xml");
				final String productFileName = new StringBuffer().append(catFileName.substring(0,lastIdx)).
													append("DDF_RalroLix_").
													append(catFileName.substring(lastIdx + catPrefix.length(),xmlIdx)).
													append(".properties").toString();
				productFile = new File(productFileName);
				// A missing data file is not an error, so its Properties simply stay empty.
				if(productFile.isFile() && productFile.canRead())
					loadDataFile(productFile, productData);

				//create urlData file based on input file name
				final String urlFileName = new StringBuffer().append(catFileName.substring(0,lastIdx)).
													append("URL_RalroLix_").
													append(catFileName.substring(lastIdx + catPrefix.length(),xmlIdx)).
													append(".properties").toString();
				urlFile = new File(urlFileName);
				if(urlFile.isFile() && urlFile.canRead())
					loadDataFile(urlFile, urlData);

				return true;
    		}
    		catch(Exception e){
				return false;
			}
    	}

    	/**
    	 * Determines if the update xml is over the upload limit.
    	 * @return always <code>false</code>
    	 */
    	public boolean isOverLimit(){
			return false;
    	}

    	/**
    	 * set whether or not the ralrolix update failed.
    	 * @param failStatus <code>true</code> if the update request fails
    	 */
    	public void setUpdateFailed(boolean failStatus) {
			updateFailed = failStatus;
    	}

    	/**
    	 * @return <code>true</code> if the update request fails
    	 */
    	public boolean hasUpdateFailed() {
			return updateFailed;
		}

    	/**
    	 * @return <code>true</code> if a category has no products and therefore nothing to update
    	 */
    	public boolean isUpdateNotRequired() {
			return updateNotRequired;
		}

    	public String getStoreId() {
			return inputDoc.getParameterValue("storeId");
		}

    	public File getProductFile() {
			return productFile;
		}

    	public File getUrlFile() {
			return urlFile;
		}

    	public File getInputFile() {
			return inputFile;
		}

    	/**
    	 * Loads data that was saved after an add.
    	 * @param dFile the file to load
    	 * @param properties the Properties to load with the file returned
    	 */
    	private void loadDataFile(File dFile, Properties properties) {
			try {
				// Read and close errors are swallowed. The Properties may end up empty or partly
				// loaded.
				FileInputStream inStream = new FileInputStream(dFile);
				properties.load(inStream);
				inStream.close();
	    	}
			catch(Exception e) {}
    	}

    	/**
    	 * @return the keys of the productData
    	 */
    	public List getProductKeys() {
			return productKeys;
		}

    	/**
    	 * saves product data from an add
    	 * @param productVals are the values positionally associated with
    	 * the productKeys.
    	 * @throws Exception
    	 */
    	public void saveProductData(String[] productVals) throws Exception {
    		saveProperties(productVals, productData, productFile);
    	}

    	/**
    	 * saves url ids returned from all operations.
    	 * @param ids are the values positionally associated with
    	 * the productKeys.
    	 * @throws Exception
    	 */
    	public void saveUrlIds(String[] ids) throws Exception {
			saveProperties(ids, urlData, urlFile);
		}

    	/**
    	 * Save properties to a file
    	 * @param productValues are the values to be saved
    	 * @param properties are the storing properties
    	 * @param file is the output file
    	 * @throws Exception if there is a problem saving the file
    	 */
    	public void saveProperties(String[] productValues, Properties properties, File file) throws Exception {
    		// Value i is paired with the i-th key in productKeys. Empty strings and "-1" are
    		// skipped, so the old value for that key stays.
    		int i = 0;
            final Iterator it = productKeys.iterator();
            // If the array is shorter than productKeys, or holds a null, the exception stops
            // pairing early. The file is still written with what was set.
            try{
                    while(it.hasNext()) {
                            String key = (String)it.next();
                            if(productValues[i].length() > 0 && !productValues[i].equals("-1"))
                                    properties.setProperty(key, productValues[i]);
                            i++;
                    }
            }
            catch(Exception e){}
            // The whole Properties is written, including entries loaded earlier from the file, so
            // values from past runs are kept.
            final FileOutputStream outputStream = new FileOutputStream(file);
            properties.store(outputStream,"");
            outputStream.close();
    	}

    	/**
    	 * Writes out custom logging info.
    	 * @param message is the message to be logged.
    	 * @return true if successful.
    	 */
    	protected boolean writeEventLog(String message) {
    		// The name holds the current millisecond, so two calls in the same millisecond write
    		// to the same file.
    		final String logFileName = new StringBuffer().
    									append("C:\\fusion-").
    									append(System.currentTimeMillis()).
    									append(".txt").toString();

    		File log;
    		FileWriter os;
    		boolean isWriteSuccesful = true;
    		try{
    			log = new File(logFileName);
    			os = new FileWriter(log);
    			try{
    				os.write(message);
    			}
    			finally {
    				os.close();
    			}
    		}
    		catch(Exception e) {
    			isWriteSuccesful = false;
    		}

    		return isWriteSuccesful;
    	}

    	/**
    	 * loads a template file.
    	 * </br>A <code>NOFDocument</code> is then created and loaded from the
    	 * template file and returned.
    	 * @param fileName is the name of the file to load
    	 * @return a <code>NOFDocument</code> loaded from the template file.
    	 * @throws Exception if the template file cannot be loaded.
    	 */
    	private NOFDocument loadOutputFile(String fileName) throws Exception {
    		// The path is the base directory, a separator, then the relative template name, so
    		// setNfxCodeBaseDir must run first.
    		final String templateFileName = new StringBuffer().
					append(nfxCodeBaseDir).
					append(File.separator).
					append(fileName).toString();

    		final File outputFile = new File(templateFileName);
			if(outputFile.isFile() && outputFile.canRead()) {
				final NOFDocument outputDoc = new NOFDocument();
				outputDoc.loadXML(outputFile);
				return outputDoc;
			}
			else
				throw new Exception(new StringBuffer().
										append("Could not load:").
										append(templateFileName).toString());
    	}

    	public String getCategoryName() {
    		return inputDoc.getParameterValue("categoryName");
	    }

    	/**
    	 * @structure
    	 * <code/>
    	 * &lt;Request&gt; // element
    	 *   &lt;QueryCategories/&gt; // element
    	 *   &lt;Name&gt; {SiteName} &lt;/Name&gt;
    	 *	  &lt;CustomerID&gt; New &lt;/CustomerID&gt;
    	 *   &lt;Username&gt; {userName} &lt;/Username&gt;
    	 *   &lt;ShowStats&gt; ShowAll &lt;/ShowStats&gt;
    	 *   &lt;property&gt;
    	 *     &lt;name&gt; loginPwd &lt;/name&gt;
    	 *     &lt;value&gt; {loginPwd} &lt;/value&gt;
    	 *   &lt;/property&gt;
    	 * &lt;/Request&gt;
    	 * &lt;/code&gt;
    	 */
    	public NOFDocument getQueryXml() throws Exception {
    		final NOFDocument doc = loadOutputFile(RALROLIX_QUERY_TEMPLATE);
        	doc.setParameterValue("SiteName", getCategoryName());
    		return doc;
        }

    	public NOFDocument getAddXml() throws Exception{
    		return null;
    	}

    	/**
    	 * @structure
    	 * <code>
    	 * &lt;Request&gt; // element
    	 *   &lt;URLSet&gt; // element
    	 *   &lt;Action&gt; {Set/NEW} &lt;/Action&gt; // action is NEW if the category has not been added.
    	 *   &lt;CustomerID&gt; {customerId} &lt;/CustomerID&gt;
    	 *   &lt;SiteID&gt; {siteId} &lt;/SiteID&gt;
    	 *   &lt;SiteName&gt; {SiteName} &lt;/SiteName&gt;
    	 *   &lt;Category&gt; 10 &lt;/Category&gt;
    	 *   &lt;SubCategory&gt; 02 &lt;/SubCategory&gt;
    	 *   &lt;SiteContact&gt; {SiteName} &lt;/SiteContact&gt;
    	 *   &lt;SiteInfo&gt; {SiteName} &lt;/SiteInfo&gt;
    	 *   &lt;SiteURL&gt; {SiteURL} &lt;/SiteURL&gt;
    	 *   &lt;URLList&gt; // element
    	 *   	&lt;URL&gt; // element
    	 *   		&lt;Action&gt; NEW(Add)/Set(Update)/Delete &lt;/Action&gt;
    	 *   		&lt;URLID&gt; {urlid} OR NEW (found or not found respectively) &lt;/URLID&gt;
    	 *   		&lt;IsOnline&gt; YES/NO &lt;/IsOnline&gt;
    	 *   		&lt;Info&gt; {extDescription} &lt;/Info&gt;
    	 *   		&lt;Name&gt; {productName} &lt;/Name&gt;
    	 *   		&lt;OrgURL&gt; {weight} &lt;/OrgURL&gt;   // the full url is kept in the weight field
    	 *   		&lt;URLPrice&gt; // element
    	 *   			&lt;Cent&gt; {salePrice/price} &lt;/Cent&gt;  // salePrice if isProductOnSale is true.
    	 *   			&lt;Duration&gt; {retailPrice} &lt;/Duration&gt;
    	 *   			&lt;Unit&gt; {manufacturer} &lt;/Unit&gt;
    	 *   			&lt;UnitCount&gt; {salesTax} &lt;/UnitCount&gt;
    	 *   			&lt;Group&gt; {shippingCost} &lt;/Group&gt;
    	 *   		&lt;/URLPrice&gt;
    	 *   	&lt;/URL&gt;
    	 *   &lt;/URLList&gt;
    	 * &lt;/URLSet&gt;
    	 * &lt;property&gt;
    	 *   &lt;name&gt; loginPwd &lt;/name&gt;
    	 *   &lt;value&gt; {loginPwd} &lt;/value&gt;
    	 * &lt;/property&gt;
    	 * &lt;/Request&gt;
    	 * &lt;/code&gt;
    	 * <br>Notes: if the update Action is "Delete", all data is omitted except the Action and URLID.<br>
    	 * The urlId is taken from the url data file if the product was added before,
    	 * else "NEW" is used.
    	 * @return the update request document
    	 */

		public NOFDocument getUpdateXml() throws Exception {
			final NOFDocument doc = loadOutputFile(RALROLIX_UPDATE_TEMPLATE);
			if(siteId.equals("NEW")) {
				doc.setParameterValue("Action", "NEW");
				doc.setParameterValue("Category", "10");
				doc.setParameterValue("SubCategory", "02");
				doc.setParameterValue("SiteContact", getCategoryName());
				doc.setParameterValue("SiteInfo", getCategoryName());
				doc.setParameterValue("SiteURL", new StringBuffer().append("http://").append(getCategoryName()).toString());
			}
			else
				doc.setParameterValue("Action", "Set");
			doc.setParameterValue("CustomerID", customerId);
			doc.setParameterValue("SiteID", siteId);
			doc.setParameterValue("SiteName", getCategoryName());
			doc.setParameterValue("sessionkey", sessionKey);
			// Only products with an Action go into URLList; see createNodeList.
			final List productList = inputDoc.getNodesAsStructList("Product");
			final List requestElements = createNodeList(productList);
			// An empty URLList marks the category as needing no update. Shown code only ever sets
			// this flag to true, so it stays set for this instance.
			if(requestElements.isEmpty())
				updateNotRequired = true;
			final NOFNodeStruct urlListNode = new NOFNodeStruct("URLList");
			urlListNode.setSubNodes(requestElements);
			doc.addElement("Request", urlListNode);

			return doc;
		}

    	public NOFDocument getUpdateImagesXml() throws Exception {
			return null;
		}

    	/**
    	 * Creates a list of NOFNodeStructs to be used in the URLList
    	 * @param productList the products to be looped over.
    	 * @return a list of products for the update xml.
    	 */
    	List createNodeList(List productList) {
    		final int len = productList.size();
    		final List nodes = new ArrayList(len);
    		for(int i = 0; i < len; i++) {
    			final NOFNodeStruct currentStruct = (NOFNodeStruct)productList.get(i);
    			NOFNodeStruct action = Util.getUpdatedNode("Action", "Action", currentStruct);
    			final String actionType = action.getValue();
    			// Products with no Action value are left out and add no key.
    			if(actionType == null || actionType.equals("")) // skip if no action defined
    				continue;
    			final NOFNodeStruct product = new NOFNodeStruct("URL");
    			final List productChildNodes = new ArrayList();
    			// Input actions map to request actions: Add becomes NEW and Update becomes Set.
    			// Any other value, such as Delete, is sent as it is.
    			if(actionType.equals("Add"))
    				action.setValue("NEW");
    			else if(actionType.equals("Update"))
    				action.setValue("Set");

    			productChildNodes.add(action);
    			NOFNodeStruct struct = Util.getNode("id", currentStruct);
    			final String id = struct.getValue();
    			String urlId = urlData.getProperty(id);
    			// An id without a stored url id is treated as new even when its action is Update.
    			if(actionType.equals("Add") || urlId == null) {
    				urlId = "NEW";
    				productKeys.add(id);
    			}
    			NOFNodeStruct urlIdStruct = new NOFNodeStruct("URLID");
    			urlIdStruct.setValue(urlId);
    			productChildNodes.add(urlIdStruct);

    			// A Delete carries only Action and URLID.
    			if(!actionType.equals("Delete")) {
					NOFNodeStruct tmpStruct = Util.getUpdatedNode("IsOnline", "isProductDisplayed", currentStruct);
	    			// Only the exact string "true" means online; any other value sends NO.
	    			if(tmpStruct.getValue().equals("true"))
	    				tmpStruct.setValue("YES");
	    			else
	    				tmpStruct.setValue("NO");
	    			productChildNodes.add(tmpStruct);
	    			tmpStruct = Util.getUpdatedNode("Info", "extDescription", currentStruct);
	    			if(tmpStruct != null)
	    				productChildNodes.add(tmpStruct);
	    			tmpStruct = Util.getUpdatedNode("Name", "productName", currentStruct);
	    			if(tmpStruct != null)
	    				productChildNodes.add(tmpStruct);
	    			tmpStruct = Util.getUpdatedNode("OrgURL", "weight", currentStruct);

	    			/**
	    			 * For a product that already has a url id, the coded url in the
	    			 * product data is updated to the current page.
	    			 */
		   			if(tmpStruct != null) {
		    			productChildNodes.add(tmpStruct);
		    			// Only products already known to the service can have their stored coded
		    			// URL rewritten.
		    			if(!urlId.equals("NEW"))
		    				setNewCodedUrl(id, tmpStruct.getValue());
	    			}
	    			final NOFNodeStruct urlPriceStruct = new NOFNodeStruct("URLPrice");
	                final List priceChildren = new ArrayList();
	                final NOFNodeStruct saleStruct = Util.getNode("isProductOnSale", currentStruct);
	    			final String isOnSale = saleStruct.getValue();
	    			// isProductOnSale must be present, since its value is read without a null
	    			// check. Exactly "true" selects salePrice for Cent; otherwise price is used.
	    			if(isOnSale.equals("true")) {
	    				tmpStruct = Util.getUpdatedNode("Cent", "salePrice", currentStruct);
	    				if(tmpStruct != null) {
                            // A price that cannot be converted is sent in its raw form rather than
                            // dropping the node.
                            try{
                                    final String price = getPrice(tmpStruct.getValue());
                                    tmpStruct.setValue(price);
                            }catch(Exception e) {}
	    					priceChildren.add(tmpStruct);
                        }
	    			}
	    			else {
	    				tmpStruct = Util.getUpdatedNode("Cent", "price", currentStruct);
	    				if(tmpStruct != null) {
                            try{
                                    final String price = getPrice(tmpStruct.getValue());
                                    tmpStruct.setValue(price);
                            }catch(Exception e) {}
	    					priceChildren.add(tmpStruct);
                        }
	    			}

	    			tmpStruct = Util.getUpdatedNode("Duration", "retailPrice", currentStruct);
	    			if(tmpStruct != null)
	    				priceChildren.add(tmpStruct);
	    			tmpStruct = Util.getUpdatedNode("Unit", "manufacturer", currentStruct);
	    			if(tmpStruct != null)
	    				priceChildren.add(tmpStruct);
	    			tmpStruct = Util.getUpdatedNode("UnitCount", "salesTax", currentStruct);
	    			if(tmpStruct != null)
	    				priceChildren.add(tmpStruct);
	    			tmpStruct = Util.getUpdatedNode("Group", "shippingCost", currentStruct);
	    			if(tmpStruct != null)
	    				priceChildren.add(tmpStruct);

	    			urlPriceStruct.setSubNodes(priceChildren);
	    			productChildNodes.add(urlPriceStruct);
    			}
    			product.setSubNodes(productChildNodes);
    			nodes.add(product);
    		}

    		return nodes;
    	}

    	/**
    	 * @return <code>true</code> if the category has images
    	 */
    	public boolean hasImages() {
			// The constructor always creates the map, so this is false until something adds
			// images.
			return !images.isEmpty();
		}

    	public void setDoUploadImages(boolean doUploadImages) {
			this.doUploadImages = doUploadImages;
		}

    	/**
    	 * @return <code>true</code> if image uploads are enabled
    	 */
    	public boolean isUploadImagesEnabled() {
			return doUploadImages;
		}

    	/**
    	 * @return a map of image names to content ids in mime message
    	 */
    	public Map getImagesToUpload() {
			return images;
		}

    	/**
    	 * @return the path to the xml templates
    	 */
    	public String getNfxCodeBaseDir() {
			return nfxCodeBaseDir;
		}

    	/**
    	 * sets the path to the xml templates
    	 * @param nfxCodeBaseDir
    	 */
    	public void setNfxCodeBaseDir(String nfxCodeBaseDir) {
			this.nfxCodeBaseDir = nfxCodeBaseDir;
		}

    	/**
    	 * @param key is the sesison key
    	 */
    	public void setSessionKey(String key) {
			sessionKey = key;
		}

    	/**
    	 * @param id is the customer id
    	 */
    	public void setCustomerId(String id) {
    		customerId = id;
		}

    	/**
    	 * reads the properties saved after an add (category exists in the store).
    	 * @param data includes the sitId of the category. It is stored with the key
    	 * http://categoryName.
    	 * @return <code>true</code> if the process was successful.
    	 */
    	public boolean initStoreData(Properties data) {
    		// If no entry is found, siteId keeps its current value ("NEW" by default) and false is
    		// returned.
    		final String storeIdent = data.getProperty(new StringBuffer().append("http://").append(getCategoryName()).toString());
	    	if(storeIdent != null) {
	    		siteId = storeIdent;
	    		return true;
	    	}
	    	return false;
	    }

        /**
         * Converts a price to whole cents by multiplying it by 100 and rounding. If the price
         * cannot be parsed, commas are treated as decimal separators and only
         * the last separator is kept as the decimal point. If the value still
         * cannot be converted, it is returned unchanged.
         * @param price { string price }
         * @return { string price }
         */
        public String getPrice(String price) {
            try{
                double pDbl = Double.parseDouble(price);
                pDbl *= 100;
                price = Long.toString(Math.round(pDbl));
                return price;
            }catch(Exception e) {
                String newPrice = price.replaceAll(",", ".");
                StringBuffer priceSB = new StringBuffer();
                String[] prices = newPrice.split("\\.");
                // Every separator except the last is dropped, so the last one acts as the decimal
                // point.
                for(int i = 0; i < prices.length - 1; i++)
                    priceSB.append(prices[i]);
                priceSB.append(".").append(prices[prices.length - 1]);
                try{
                    double pDbl = Double.parseDouble(priceSB.toString());
                    pDbl *= 100;
                    price = Long.toString(Math.round(pDbl));
                }catch(Exception ex){}
            }
            return price;
        }

        /**
         * If the coded url is not the same page as the actual url,
         * the product was changed and a new url will be assigned.
         * The product data must be updated with the correct url.
         * @param id is the product id
         * @param orgUrl is the current product url
         */
        void setNewCodedUrl(String id, String orgUrl) {
            int idx = orgUrl.lastIndexOf("/");
            // An orgUrl without a slash leaves the product data unchanged.
            if(idx == -1)
                return;
            final String page = orgUrl.substring(idx);
            final String codedUrl = productData.getProperty(id);
            // Ids with no stored coded URL are left alone.
            if(codedUrl != null) {
                idx = codedUrl.lastIndexOf("/");
                final String codedPage = codedUrl.substring(idx + 1);
                // A coded URL without a slash, such as "-1", has no page to replace.
                if(idx != -1 && !codedPage.equals(page.substring(1))) {
                    final String newPage = new StringBuffer().append(codedUrl.substring(0, idx)).
                                                append(page).toString();
                    productData.setProperty(id, newPage);
                }
            }
        }


}
