package RalroLix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends category requests to the store's admin URL. It collects errors and keeps a failure flag
 * for the life of the instance.
 */
public class ConnectionMgr {

	/**
	 * <code>xmlResponseHandler</code> handles the xml response
	 * from the RalroLix server.
	 */
	private XMLResponseHandler xmlResponseHandler;

    	/**
    	 * <code>url</code> is the store's admin url.
    	 */
    	private String url;

    	/**
    	 * <code>errors</code> are text messages from the update.
    	 */
    	private Collection errors;

    	/**
    	 * <code>updateFailed</code> is set to true if there is a problem
    	 * with one of the update methods.
    	 */
    	private boolean updateFailed = false;

    	/**
    	 * Creates the xml response handler.
    	 */
    	public ConnectionMgr(){
			xmlResponseHandler = new XMLResponseHandler();
    	}

    	/**
    	 * initializes the category and store for an update. The following methods
    	 * are called:
    	 * category.getQueryXml()
    	 * execRPC(xmlElement, store)
    	 * category.setSessionKey(xmlResponseHandler.getParameterValue("sessionkey"))
    	 * category.setCustomerId(xmlResponseHandler.getParameterValue("CustomerID"))
    	 * category.initStoreData(xmlResponseHandler.getCategoryDataProps())
    	 * @param category has been loaded
    	 * @param store comes from a user selection
    	 * @return <code>true</code> if the process is successful.
    	 */
    	public boolean init(Category category, Store store) {
			// Order matters: the query response supplies the sessionkey and CustomerID that
			// getUpdateXml later puts in the update request.
			try{
				url = store.getAdminUrl();

				//get query xml for store name and generate a request
				NOFDocument xmlElement = category.getQueryXml();

				execRPC(xmlElement, store);
				if(hasUpdateFailed()) {
					return false;
				}

				category.setSessionKey(xmlResponseHandler.getParameterValue("sessionkey"));
				category.setCustomerId(xmlResponseHandler.getParameterValue("CustomerID"));
				// Returns false when the response has no site for this category, for example one
				// not yet added to the store.
				return category.initStoreData(xmlResponseHandler.getCategoryDataProps());
			}
			catch(Exception e) {
				// Exceptions are recorded in the error list, not thrown.
				addError(e.getMessage());
				return false;
			}
    	}

    	/**
    	 * updates the category and store for an update. The following methods
    	 * are called:
    	 * <ul>
    	 * <li>category.getAddXml(), sent if not null</li>
    	 * <li>category.getUpdateXml(), sent unless no update is required</li>
    	 * </ul>
    	 * @param category has been loaded and initialized
    	 * @param store comes from a user selection
    	 * @return <code>true</code> if the process is successful.
    	 */
    	public boolean update(Category category, Store store) {
			try{
				url = store.getAdminUrl();

    			//get add xml for store name and generate a request
    			NOFDocument xmlElement;
				xmlElement = category.getAddXml();

    			if(xmlElement != null){
	    			execRPC(xmlElement, store);
	    			// Only severe errors stop here. Lesser ones are checked after the update.
	    			if(xmlResponseHandler.hasSevereErrors())
	    				return false;
    			}

    			//get update xml for store name and generate a request
				xmlElement = category.getUpdateXml();
				if(xmlElement == null)
					return false;

				// getUpdateXml must run before this check, because that is where the flag is set.
				if(category.isUpdateNotRequired())
					return true; //update was skipped because there is nothing to update.

    			execRPC(xmlElement, store);
    			if(hasUpdateFailed()) {
    				return false;
    			}

    			// Both files are written before non-severe response errors are checked, so saved
    			// data can coexist with a false return.
    			category.saveUrlIds(xmlResponseHandler.getUrlIds());
    			category.saveProductData(xmlResponseHandler.getCodedUrls());
			}
			catch(Exception e) {
				addError(e.getMessage());
				return false;
			}


			if(xmlResponseHandler.hasErrors()){
				return false;
			}
			return true;
    	}

    	/**
    	 * updates the images for a category if they exist. The following
    	 * methods are called:
    	 * <ul>
    	 * <li>category.getUpdateImagesXml(), sent as a multipart request</li>
    	 * </ul>
    	 * @param category has been loaded, initialized
    	 * @param store comes from a user selection
    	 * @return <code>true</code> if the process is successful.
    	 */
    	public boolean updateImages(Category category, Store store) {
			// url is not set here; it comes from the last init or update call. Without one,
			// execMultiPartRPC returns without sending.
			try{
    			//get update images xml for store name and generate a request
				final NOFDocument xmlElement = category.getUpdateImagesXml();
				// Relies on the flag set by an earlier getUpdateXml; a category with no products
				// skips the image upload.
				if(category.isUpdateNotRequired())
					return true; //update was skipped because there is nothing to update

				execMultiPartRPC(xmlElement, store, category);
				return !hasUpdateFailed() && !xmlResponseHandler.hasErrors();
			}
			catch(Exception e) {
				addError(e.getMessage());
				return false;
			}
    	}

    	/**
    	 * Posts the xml to the store url and loads the response into the
    	 * response handler.
    	 * @param xml is the xml to send
    	 * @param store used for it's security data
    	 * @throws Exception if the http connection fails
    	 */
    	public void execRPC(NOFDocument xml, Store store) throws Exception {
    		// Returns without resetting the handler, so the previous response and error state
    		// remain visible to callers.
    		if(url == null || url.length() <= 0)
    			return;
    		xmlResponseHandler.reset();
    		xml = store.enableAuthorization(xml);

			//The user agent sends the post.
			final NOFHttpUserAgent ua = new NOFHttpUserAgent(url);
			ua.setContentType("text/xml");
			final Map requestObject = new HashMap();
			final String message = xml.toString();
			requestObject.put("_data", message);
			final Hashtable headers = new Hashtable();
			headers.put("MatrixEntry","true");
			headers.put("name", store.getUserName());
			requestObject.put("_headers", headers);
			final Map response = ua.request(requestObject);
			final int responseCode = ((Integer)response.get("_code")).intValue();
			// Any non-200 status becomes an exception; the response body is not read.
			if(responseCode != 200)
				throw new Exception(getResourceString("Error.HttpConnection","Http Connection Failed."));

			// A response that fails to load marks this instance failed. Nothing in this class
			// clears the flag again.
			if(!xmlResponseHandler.load((String)response.get("_content")))
				updateFailed = true;

			xmlResponseHandler.checkForError();
		}

    	public void execMultiPartRPC(NOFDocument xml, Store store, Category category) throws Exception {
			if(url == null || url.length() <= 0)
    			return;
    		xmlResponseHandler.reset();
    		xml = store.enableAuthorization(xml);

			//The user agent sends the post.
			final NOFHttpUserAgent ua = new NOFHttpUserAgent(url);
			final Map requestObject = new HashMap();
			final Hashtable headers = new Hashtable();
			headers.put("MatrixEntry","true");
			headers.put("name", store.getUserName());
			requestObject.put("_headers", headers);
			// Names the start part of the multipart body; it must match the "xmlString" Content-ID
			// given to the xml part.
			requestObject.put("_startParam","xmlString");
			final MimeMultipart content = getMultipartMessage(xml, category);
			final Map response = ua.requestMultipartMessage(requestObject, content);

			final int responseCode = ((Integer)response.get("_code")).intValue();
			if(responseCode != 200)
				throw new Exception(getResourceString("Error.HttpConnection","Http Connection Failed."));

			if(!xmlResponseHandler.load((String)response.get("_content")))
				updateFailed = true;

			xmlResponseHandler.checkForError();
		}

    	/**
    	 * Binds the xml String and all images to a mime message.
    	 * @param xml is the update xml
    	 * @param category, is the open category
    	 * @return a mime message built from the update xml and all images
    	 * @throws MessagingException
    	 */
    	public MimeMultipart getMultipartMessage(NOFDocument xml, Category category) throws MessagingException {
			final MimeMultipart content = new MimeMultipart("related");
	    	byte[] bannerData = null;

	    	//add the images
	    	final Map imagesToUpload = category.getImagesToUpload();
	    	final Iterator keysIt = imagesToUpload.keySet().iterator();
	    	while(keysIt.hasNext()) {
	    		final String imgFileName = (String)keysIt.next();
	    		final String cid = (String)imagesToUpload.get(imgFileName);
	    		String imgType = "image/gif";
	    		int idx = imgFileName.lastIndexOf(".");
	    		// The MIME type comes from the extension in lower case, for example "logo.PNG"
	    		// gives "image/png". A name with no extension is sent as "image/gif".
	    		if(idx != -1)
	    			imgType = new StringBuffer().append("image/").
	    										append(imgFileName.substring(idx + 1).toLowerCase()).toString();
	    		bannerData = getBannerData(imgFileName);

	    		// Images with no data are left out of the message.
	    		if(bannerData != null && bannerData.length > 0) {
					final InternetHeaders headers = new InternetHeaders();
					headers.addHeader("Content-ID", cid);
					headers.addHeader("Content-Transfer-Encoding", "binary");
					headers.addHeader("Content-Type", imgType);
					final MimeBodyPart bannerBP = new MimeBodyPart(headers, bannerData);
					content.addBodyPart(bannerBP);
	    		}
	    	}

			//add the xml string
			final String text = xml.toString();
			// String.getBytes replaces characters that iso-8859-1 cannot hold with '?'.
			final String textCharset = "iso-8859-1";
			final InternetHeaders headers = new InternetHeaders();
			headers.addHeader("Content-Type", new StringBuffer().append("text/xml; charset=").append(textCharset).toString());
			headers.addHeader("Content-ID", "xmlString");
			MimeBodyPart textBP = null;
			try {
			    textBP = new MimeBodyPart(headers, text.getBytes(textCharset));
			} catch (UnsupportedEncodingException uee) {
			    throw new MessagingException(uee.getLocalizedMessage());
			}
			// Inserted at index 0 so the xml is the first part whatever the image order.
			content.addBodyPart(textBP, 0);
			return content;
		}

    	/**
    	 * Shared by all instances and keyed by file path. This class never removes entries, so a
    	 * changed file on disk is not re-read.
    	 */
    	protected static Map bannerCache = new HashMap();

    	protected byte[] getBannerData(String bannerRes) throws MessagingException {
			byte[] bannerData = null;
			if (bannerRes == null) {
			    return null;
			}
			//look up the banner data in the cache
			synchronized (bannerCache) {
			    bannerData = (byte[]) bannerCache.get(bannerRes);
			}
			if (bannerData != null) {
			    return bannerData;
			}
			try{
				final ByteArrayOutputStream bannerDataStr = new ByteArrayOutputStream();
				final File file = new File(bannerRes);
				final FileInputStream is = new FileInputStream(file);
				if (is == null) {
				    throw new MessagingException(new StringBuffer().append("no applicable resource (").
				    									append(bannerRes).append(")").toString());
				}

				// The "binary" transfer encoding passes the bytes through unchanged.
				final OutputStream os = MimeUtility.encode(bannerDataStr, "binary");
				final byte[] buff = new byte[1024];
				try{
					int bytesRead = is.read(buff, 0, buff.length);
					while ( bytesRead > -1 ) {
					    os.write(buff, 0, bytesRead);
					    bytesRead = is.read(buff, 0, buff.length);
					}
				}
				finally {
					is.close();
				}
				os.close();
				bannerData = bannerDataStr.toByteArray();
			}
			catch (IOException ioe) {
				throw new MessagingException(ioe.getLocalizedMessage());
			}

			synchronized (bannerCache) {
			    bannerCache.put(bannerRes, bannerData);
			}

			return bannerData;
		}

    	/**
    	 * @return the update errors.
    	 */
    	public Collection getErrors() {
			// Each call appends the handler's current errors again. The result is null if no error
			// was ever recorded.
			if(xmlResponseHandler != null && xmlResponseHandler.hasErrors()) {
				if(errors == null)
					errors = new ArrayList();
				errors.addAll(xmlResponseHandler.getErrors());
			}
			return errors;
    	}

    	/**
    	 * Adds an error to the list of errors.
    	 * @param message is the error message.
    	 */
    	protected void addError(String message) {

    		if(errors == null)
    			errors = new ArrayList();
    		errors.add(message);
    	}

    	public void clearErrors() {
			// Clears only this list, not the handler's errors, which getErrors will add back.
			if(errors != null)
				errors.clear();
    	}

    	/**
    	 * @return <code>true</code> if the update request fails
    	 */
    	public boolean hasUpdateFailed() {
			return updateFailed;
		}

    	/**
    	 * Writes out the xml used to make the request
    	 * @param message is the message to be logged.
    	 * @return true if successful.
    	 */
    	protected boolean writeLog(String message) {
    		// The file name holds the current millisecond, so calls in the same millisecond
    		// overwrite each other.
    		final String logFileName = new StringBuffer().
    									append("C:\\fusion-").
    									append(System.currentTimeMillis()).
    									append(".xml").toString();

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
    	 * Writes the message as mime
    	 * @param content the mime message
    	 * @return <code>true</code> if the log was written else <code>false</code>
    	 */
    	protected boolean writeMimeLog(MimeMultipart content) {
			final String logFileName = new StringBuffer().
										append("C:\\fusion-").
										append(System.currentTimeMillis()).
										append(".txt").toString();

			File log;
			FileOutputStream os;
			boolean isWriteSuccesful = true;
			try{
				log = new File(logFileName);
				os = new FileOutputStream(log);
				try{
					content.writeTo(os);
					os.flush();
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
    	 * Any lookup failure, such as a missing key, returns the default, with null turned into
    	 * "".
    	 */
    	String getResourceString(String key, String defaultValue) {
			try{
				return RalroLix_2.getResource().getString(key);
			}
			catch(Exception e) {
				if(defaultValue == null)
					defaultValue = "";
				return defaultValue;
			}
		}

}
