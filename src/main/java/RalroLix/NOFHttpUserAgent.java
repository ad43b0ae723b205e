package RalroLix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Posts requests to a url over HTTP. A request is a Map holding "_data" (the body), "_headers"
 * (a Hashtable of request headers) and, for multipart messages, "_startParam" (the Content-ID of
 * the start part). A response is a Map holding "_code" (the Integer status) and "_content" (the
 * body as text).
 */
public class NOFHttpUserAgent {

    String url;

    String contentType;

    public NOFHttpUserAgent(String url) {
        this.url = url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Posts "_data" as UTF-8.
     * @throws Exception if the connection cannot be made
     */
    public Map request(Map requestObject) throws Exception {
        return post(requestObject, contentType, ((String) requestObject.get("_data")).getBytes("UTF-8"));
    }

    /**
     * Posts the multipart message; its start part is named by "_startParam".
     * @throws Exception if the connection cannot be made
     */
    public Map requestMultipartMessage(Map requestObject, MimeMultipart content) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        content.writeTo(body);
        final String type = new StringBuffer().append(MimeUtility.unfold(content.getContentType())).
                                append("; start=\"<").append(requestObject.get("_startParam")).append(">\"").toString();
        return post(requestObject, type, body.toByteArray());
    }

    private Map post(Map requestObject, String type, byte[] data) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (type != null)
            connection.setRequestProperty("Content-Type", type);
        final Hashtable headers = (Hashtable) requestObject.get("_headers");
        if (headers != null)
            for (Iterator it = headers.keySet().iterator(); it.hasNext();) {
                final String name = (String) it.next();
                connection.setRequestProperty(name, (String) headers.get(name));
            }
        final OutputStream os = connection.getOutputStream();
        os.write(data);
        os.close();

        final int code = connection.getResponseCode();
        final InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String content = "";
        if (is != null) {
            content = new String(is.readAllBytes(), "UTF-8");
            is.close();
        }
        final Map response = new HashMap();
        response.put("_code", Integer.valueOf(code));
        response.put("_content", content);
        return response;
    }
}
