/*
 * Stand-in for the storage appliance management API's request and reply element. Part of the
 * small working replacement in this package (see NaServer for the folder and its setting).
 */
package netapp.manage;

import java.util.ArrayList;
import java.util.List;

/**
 * A named element with text content and child elements.
 */
public class NaElement {
    private final String name;
    private String content;
    private final List<NaElement> children = new ArrayList<NaElement>();

    public NaElement(String name) {
        this.name = name;
    }

    NaElement(String name, String content) {
        this.name = name;
        this.content = content;
    }

    String getName() {
        return name;
    }

    public void addNewChild(String childName, String childContent) {
        children.add(new NaElement(childName, childContent));
    }

    /**
     * The content of the first child with the name, or null.
     */
    public String getChildContent(String childName) {
        for (NaElement c : children) {
            if (c.name.equals(childName)) {
                return c.content;
            }
        }
        return null;
    }

    /**
     * The content of the named child as a number, or the default when it is absent or no number.
     */
    public long getChildLongValue(String childName, long defaultValue) {
        String v = getChildContent(childName);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        if (content != null) {
            sb.append(content);
        }
        for (NaElement c : children) {
            sb.append(c);
        }
        return sb.append("</").append(name).append('>').toString();
    }
}
