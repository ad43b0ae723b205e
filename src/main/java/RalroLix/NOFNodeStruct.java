package RalroLix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a <code>NOFDocument</code>: its name, its text, its attributes and its sub nodes.
 */
public class NOFNodeStruct {

    String name;

    /**
     * The trimmed text of the element, null when it holds no text.
     */
    String value;

    /**
     * Attribute name to value, never null.
     */
    Map attributes;

    /**
     * The child elements as <code>NOFNodeStruct</code>s, null when there are none.
     */
    List subNodes;

    public NOFNodeStruct(String name) {
        this.name = name;
        attributes = new HashMap();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map getAttributes() {
        return attributes;
    }

    public List getSubNodes() {
        return subNodes;
    }

    public void setSubNodes(List subNodes) {
        this.subNodes = subNodes;
    }
}
