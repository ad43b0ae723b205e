package RalroLix;

import java.util.Iterator;
import java.util.List;

/**
 * Module containing various utility methods
 */
public class Util {
    /**
     * Resolves a dotted path one segment per level, e.g. "A.B" matches a child named A, then a
     * child B inside it. When a matching child has no match further down, later siblings with the
     * same name are tried. Returns null when nothing matches or a level has no sub nodes.
     */
    public static NOFNodeStruct getNode(String name, NOFNodeStruct nodeStruct) {
        String lookupName = name;
        int index = name.indexOf(".");
        if (index != -1) {
            lookupName = name.substring(0, index);
            name = name.substring(index + 1);
        } else {
            name = null;
        }
        List childNodes = nodeStruct.getSubNodes();
        if (childNodes != null) {
            Iterator it = childNodes.iterator();
            while (it.hasNext()) {
                NOFNodeStruct struct = (NOFNodeStruct) it.next();
                if (struct.getName().equals(lookupName)) {
                    if (name != null) {
                        NOFNodeStruct result = getNode(name, struct);
                        if (result != null)
                            return result;
                    } else {
                        return struct;
                    }
                }
            }

        } else
            return null;

        return null;
    }

    /**
     * @param newName
     *            Name which is used for renaming the node found.
     * @param name
     *            Tree structure designating the node which has to be renamed
     * @param nodeStruct
     *            Structure to traverse for <code>name</code>
     * @return null if the node could not be found, otherwise the Node
     *         component.
     */
    public static NOFNodeStruct getUpdatedNode(String newName, String name, NOFNodeStruct nodeStruct) {
        // Renames the found node in place, so the change is visible in nodeStruct itself.
        NOFNodeStruct struct = getNode(name, nodeStruct);
        if (struct != null)
            struct.setName(newName);
        return struct;
    }
}
