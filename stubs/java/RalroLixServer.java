/*
 * Replacement for the RalroLix web service, which can't be had here. Usage:
 *   java ... RalroLixServer PORT USER:PASSWORD...
 * Serves on 127.0.0.1:PORT and keeps accounts, sessions, sites, URLs and images in memory.
 * Every POST body is a request document, or a multipart/related body whose start part is the
 * document and whose other parts are images; every answer is a <Response> document.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import RalroLix.NOFDocument;
import RalroLix.NOFNodeStruct;
import RalroLix.Util;

public class RalroLixServer implements HttpHandler {

    /** user name -> password; the user name is the customer id */
    Map accounts = new HashMap();
    /** session key -> user name */
    Map sessions = new HashMap();
    /** site id -> site: "customer", "name", "homePage" and "urls" (URLID -> URL node) */
    Map sites = new LinkedHashMap();
    /** Content-ID -> image bytes */
    Map images = new HashMap();
    int nextId = 1;
    int port;

    /**
     * Starts the service; port 0 takes a free port.
     * @param accounts "user:password" entries
     */
    public static HttpServer start(int port, String[] accounts) throws IOException {
        final RalroLixServer service = new RalroLixServer();
        for (int i = 0; i < accounts.length; i++) {
            final int idx = accounts[i].indexOf(':');
            service.accounts.put(accounts[i].substring(0, idx), accounts[i].substring(idx + 1));
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service);
        server.start();
        service.port = server.getAddress().getPort();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        final HttpServer server = start(Integer.parseInt(args[0]), accounts);
        System.out.println("RalroLixServer on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        final InputStream is = exchange.getRequestBody();
        final byte[] body = is.readAllBytes();
        is.close();
        final StringBuffer line = new StringBuffer(exchange.getRequestMethod());
        final NOFDocument response = new NOFDocument();
        try {
            response.loadXML("<Response/>");
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String xml = new String(body, "UTF-8");
            if (type != null && type.startsWith("multipart/"))
                xml = readMultipart(body, type, line);
            final NOFDocument request = new NOFDocument();
            request.loadXML(xml);
            answer(request, response, line);
        } catch (Exception e) {
            addError(response, "ErrorBadRequest", e.toString());
        }
        System.out.println(line.append(" -> ").append(response));
        final byte[] out = response.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        final OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /**
     * Keeps the images and returns the start part's text.
     */
    String readMultipart(byte[] body, String type, StringBuffer line) throws Exception {
        final MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, type));
        final String start = new ContentType(type).getParameter("start");
        String xml = null;
        for (int i = 0; i < multipart.getCount(); i++) {
            final MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
            final String cid = part.getContentID();
            if (start == null ? i == 0 : start.equals("<" + cid + ">")) {
                xml = (String) part.getContent();
            } else {
                final InputStream is = part.getInputStream();
                final byte[] image = is.readAllBytes();
                is.close();
                images.put(cid, image);
                line.append(" image ").append(cid).append(" ").append(part.getContentType()).append(" ").append(image.length).append(" bytes");
            }
        }
        if (xml == null)
            throw new Exception("no start part " + start);
        return xml;
    }

    void answer(NOFDocument request, NOFDocument response, StringBuffer line) {
        final String user = request.getParameterValue("username");
        line.append(" ").append(user);
        if (!request.getParameterValue("passwort").equals(accounts.get(user))) {
            addError(response, "LoginFailed", "Wrong user name or password.");
            return;
        }
        if (!request.getNodesAsStructList("QueryCategories").isEmpty()) {
            final String key = "S" + nextId++;
            sessions.put(key, user);
            line.append(" QueryCategories");
            response.addElement("Response", node("sessionkey", key));
            response.addElement("Response", node("CustomerID", user));
            response.addElement("Response", new NOFNodeStruct("SiteList"));
            for (Iterator it = sites.keySet().iterator(); it.hasNext();) {
                final String id = (String) it.next();
                final Map site = (Map) sites.get(id);
                if (!user.equals(site.get("customer")))
                    continue;
                final NOFNodeStruct siteNode = new NOFNodeStruct("Site");
                siteNode.setSubNodes(new ArrayList());
                siteNode.getSubNodes().add(node("ID", id));
                siteNode.getSubNodes().add(node("Name", (String) site.get("name")));
                siteNode.getSubNodes().add(node("HomePage", (String) site.get("homePage")));
                response.addElement("SiteList", siteNode);
            }
        } else if (!request.getNodesAsStructList("URLSet").isEmpty()) {
            if (!user.equals(sessions.get(request.getParameterValue("sessionkey")))) {
                addError(response, "ErrorAuthUser", "The session is not valid for this user.");
                return;
            }
            final String action = request.getParameterValue("Action");
            line.append(" URLSet ").append(action);
            final Map site = action.equals("NEW") ? newSite(request, user, response) : (Map) sites.get(request.getParameterValue("SiteID"));
            if (site == null || !user.equals(site.get("customer"))) {
                addError(response, "ErrorSiteNotFound", "Site " + request.getParameterValue("SiteID") + " was not found.");
                return;
            }
            response.addElement("Response", node("SiteID", (String) site.get("id")));
            response.addElement("Response", new NOFNodeStruct("URLList"));
            setUrls(request, (Map) site.get("urls"), response, line);
        } else
            addError(response, "ErrorBadRequest", "Neither QueryCategories nor URLSet.");
    }

    Map newSite(NOFDocument request, String user, NOFDocument response) {
        final String name = request.getParameterValue("SiteName");
        for (Iterator it = sites.values().iterator(); it.hasNext();) {
            final Map site = (Map) it.next();
            if (user.equals(site.get("customer")) && name.equals(site.get("name"))) {
                addError(response, "ErrorDupCatName", "You already have a category called " + name + ".");
                return site;
            }
        }
        final Map site = new HashMap();
        site.put("id", String.valueOf(nextId++));
        site.put("customer", user);
        site.put("name", name);
        site.put("homePage", request.getParameterValue("SiteURL"));
        site.put("urls", new LinkedHashMap());
        sites.put(site.get("id"), site);
        return site;
    }

    void setUrls(NOFDocument request, Map urls, NOFDocument response, StringBuffer line) {
        final List path = new ArrayList();
        path.add("URLList");
        path.add("URL");
        for (Iterator it = request.getNodesAsStructList(path).iterator(); it.hasNext();) {
            final NOFNodeStruct url = (NOFNodeStruct) it.next();
            final String action = Util.getNode("Action", url).getValue();
            final String urlId = Util.getNode("URLID", url).getValue();
            line.append(" URL ").append(urlId).append(" ").append(action);
            if ("NEW".equals(urlId)) {
                final NOFNodeStruct answer = new NOFNodeStruct("URL");
                if (!"Delete".equals(action)) {
                    final String id = String.valueOf(nextId++);
                    urls.put(id, url);
                    final String orgUrl = Util.getNode("OrgURL", url).getValue();
                    answer.setSubNodes(new ArrayList());
                    answer.getSubNodes().add(node("URLID", id));
                    answer.getSubNodes().add(node("CodedURL", "http://localhost:" + port + "/go/" + id + orgUrl.substring(orgUrl.lastIndexOf('/'))));
                }
                response.addElement("URLList", answer);
            } else if (!urls.containsKey(urlId))
                addError(response, "ErrorURLNotFound", "URL " + urlId + " was not found.");
            else if ("Delete".equals(action))
                urls.remove(urlId);
            else
                urls.put(urlId, url);
        }
    }

    static NOFNodeStruct node(String name, String value) {
        final NOFNodeStruct node = new NOFNodeStruct(name);
        node.setValue(value);
        return node;
    }

    static void addError(NOFDocument response, String type, String message) {
        final NOFNodeStruct error = node("Error", message);
        error.getAttributes().put("type", type);
        response.addElement("Response", error);
    }
}
