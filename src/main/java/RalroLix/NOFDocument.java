/*
 * Parses XML from a file or a string with the JDK DOM parser and copies the document element into
 * a tree of NOFNodeStruct, keeping tag names, attributes, trimmed text and element children, and
 * dropping comments and other node kinds. Lookups walk that tree, either by one name anywhere in
 * it in pre-order or by a path of names where only the first step searches the whole tree.
 * setParameterValue and addElement change the tree in place, and toString writes it back as XML
 * with each node's text ahead of its sub nodes. The only state is root: lookups on an empty
 * document give empty results, but adding a node needs a loaded one.
 */
package RalroLix;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML document held as a tree of <code>NOFNodeStruct</code>s. Whitespace-only text is
 * dropped and text is trimmed.
 */
public class NOFDocument {

    /**
     * The document element, null while nothing is loaded.
     */
    NOFNodeStruct root;

    public void loadXML(File file) throws Exception {
        // The file's URI is given as the system id, so the parser opens and reads the file itself.
        load(new InputSource(file.toURI().toString()));
    }

    public void loadXML(String xml) throws Exception {
        load(new InputSource(new StringReader(xml)));
    }

    private void load(InputSource source) throws Exception {
        // root is assigned only after the parse succeeds, so a parse error propagates and leaves
        // any earlier tree in place.
        final Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
        root = toStruct(element);
    }

    /**
     * Recursive copy. Text from every text and CDATA child is joined, including text between child
     * elements, before trimming: "<a> x <b/> y </a>" gives value "x  y" and one sub node b.
     */
    private NOFNodeStruct toStruct(Element element) {
        final NOFNodeStruct struct = new NOFNodeStruct(element.getTagName());
        final NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            struct.getAttributes().put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        final StringBuffer text = new StringBuffer();
        final List subNodes = new ArrayList();
        final NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
                subNodes.add(toStruct((Element) child));
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(child.getNodeValue());
        }
        // Whitespace-only or empty text leaves value null rather than "", which is what
        // getParameterValue and append test for.
        final String value = text.toString().trim();
        if (value.length() > 0)
            struct.setValue(value);
        // subNodes stays null when there are no child elements, never an empty list; callers check
        // for null before iterating.
        if (!subNodes.isEmpty())
            struct.setSubNodes(subNodes);
        return struct;
    }

    /**
     * @return the text of the first node named <code>name</code> in document order, "" when
     *         there is none or it holds no text
     */
    public String getParameterValue(String name) {
        // The search includes the root itself and every depth, so the name need not be a direct
        // child of the root.
        final List nodes = getNodesAsStructList(name);
        if (nodes.isEmpty())
            return "";
        final String value = ((NOFNodeStruct) nodes.get(0)).getValue();
        return value == null ? "" : value;
    }

    /**
     * Sets the text of the first node named <code>name</code>; adds one under the root when
     * there is none.
     */
    public void setParameterValue(String name, String value) {
        // The lookup runs over the whole tree, so an existing node of that name at any depth is
        // updated rather than a new one added.
        final List nodes = getNodesAsStructList(name);
        if (!nodes.isEmpty()) {
            ((NOFNodeStruct) nodes.get(0)).setValue(value);
            return;
        }
        final NOFNodeStruct node = new NOFNodeStruct(name);
        node.setValue(value);
        // A document must be loaded here. addElement looks up the root's name, and since pre-order
        // puts the root first, the node is appended to the root itself.
        addElement(root.getName(), node);
    }

    /**
     * @return every node named <code>name</code>, in document order
     */
    public List getNodesAsStructList(String name) {
        final List found = new ArrayList();
        // With nothing loaded, this gives an empty list rather than failing.
        if (root != null)
            collect(root, name, found);
        return found;
    }

    /**
     * Pre-order: a node is added before its descendants, so the list is in document order, and
     * nested nodes with the same name are both found.
     */
    private void collect(NOFNodeStruct node, String name, List found) {
        if (node.getName().equals(name))
            found.add(node);
        if (node.getSubNodes() != null)
            for (Iterator it = node.getSubNodes().iterator(); it.hasNext();)
                collect((NOFNodeStruct) it.next(), name, found);
    }

    /**
     * @param names a path of names: every node named names[0], then their sub nodes named
     *            names[1], and so on
     * @return the nodes at the end of the path, in document order
     */
    public List getNodesAsStructList(List names) {
        // names must hold at least one entry. The first step matches anywhere in the tree, the
        // later ones only direct children: ["URLList", "URL"] finds every URLList, then each URL
        // directly under one of them.
        List found = getNodesAsStructList((String) names.get(0));
        for (int i = 1; i < names.size(); i++) {
            final List next = new ArrayList();
            for (Iterator it = found.iterator(); it.hasNext();) {
                final List subNodes = ((NOFNodeStruct) it.next()).getSubNodes();
                if (subNodes != null)
                    for (Iterator subIt = subNodes.iterator(); subIt.hasNext();) {
                        final NOFNodeStruct sub = (NOFNodeStruct) subIt.next();
                        if (sub.getName().equals(names.get(i)))
                            next.add(sub);
                    }
            }
            // When a step matches nothing, found becomes empty and every later step stays empty.
            found = next;
        }
        return found;
    }

    /**
     * Appends <code>node</code> to the first node named <code>parentName</code>.
     */
    public void addElement(String parentName, NOFNodeStruct node) {
        // The parent must exist. With no match, get(0) throws IndexOutOfBoundsException, and when
        // several match, only the first in document order gets the node.
        final NOFNodeStruct parent = (NOFNodeStruct) getNodesAsStructList(parentName).get(0);
        // Created lazily, because a null list is how a node with no children is marked.
        if (parent.getSubNodes() == null)
            parent.setSubNodes(new ArrayList());
        parent.getSubNodes().add(node);
    }

    public void reset() {
        root = null;
    }

    /**
     * @return the document as XML text
     */
    public String toString() {
        // Gives "" when nothing is loaded. No XML declaration is written.
        final StringBuffer xml = new StringBuffer();
        if (root != null)
            append(root, xml);
        return xml.toString();
    }

    private void append(NOFNodeStruct node, StringBuffer xml) {
        xml.append("<").append(node.getName());
        // Attributes come out in the map's iteration order, which a HashMap does not define.
        for (Iterator it = node.getAttributes().entrySet().iterator(); it.hasNext();) {
            final Map.Entry attribute = (Map.Entry) it.next();
            xml.append(" ").append(attribute.getKey()).append("=\"").append(escape((String) attribute.getValue())).append("\"");
        }
        // A node with neither text nor children is written self-closing, as "<name/>".
        if (node.getValue() == null && node.getSubNodes() == null) {
            xml.append("/>");
            return;
        }
        xml.append(">");
        // Text is always written ahead of all sub nodes, so mixed content is reordered:
        // "<a>x<b/>y</a>" loads as value "xy" and comes back out as "<a>xy<b/></a>".
        if (node.getValue() != null)
            xml.append(escape(node.getValue()));
        if (node.getSubNodes() != null)
            for (Iterator it = node.getSubNodes().iterator(); it.hasNext();)
                append((NOFNodeStruct) it.next(), xml);
        xml.append("</").append(node.getName()).append(">");
    }

    private static String escape(String text) {
        // "&" must be replaced first, otherwise the "&lt;" produced for "<" would turn into
        // "&amp;lt;". None of these characters is special in a regex or in a replacement string.
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }
}
