package com.fentanix.engine.publish;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A node of a simple XML tree.
 */
public class PublishXMLNode {
    private String name;
    private List children;
    private String value;
    private PublishXMLNode parent;
    private Map idMap;

    /**
     * The list is wrapped as unmodifiable, so addChild on this node throws
     * UnsupportedOperationException. The wrapper is a view, so later changes to the caller's list
     * still show through.
     */
    public PublishXMLNode(String name, List children) {
        this.name = name;
        this.children = Collections.unmodifiableList(children);        
    }

    /**
     * Only this constructor gives a list that addChild can modify, until setChildren replaces it.
     */
    public PublishXMLNode(String name) {
    	this.name = name;
    	this.children = new LinkedList();
    }
    
    protected void addChild(PublishXMLNode child) {
    	children.add(child);
    }
    
    protected void setChildren(List children) {
    	this.children = Collections.unmodifiableList(children);
    }

    public String getName () {
        return this.name;
    }
    
    public void setName (String name) {
    	this.name = name;
    }

    public List getChildren () {
        return this.children;
    }

    public String getValue () {
        return this.value;
    }

    protected void setValue (String v) {
        this.value = v;
    }

	/**
	 * @return PublishXMLNode
	 */
	public PublishXMLNode getParent() {
		return parent;
	}

	/**
	 * @param parent PublishXMLNode
	 */
	protected void setParent(PublishXMLNode parent) {
		this.parent = parent;
	}

	/**
	 * @return Map
	 */
	public Map getIDMap() {
		return idMap;
	}

	/**
	 * @param m Map
	 */
	protected void setIDMap(Map m) {
		idMap = m;
	}
	
	/*
	 * Generate String XML representation of this node.
	 */
	@Override
	public String toString() {
		// Base on very common object size of couple of children.
		StringBuffer result = new StringBuffer(children.size() * 20);
		
		// Start name
		result.append("<");
		// The name is written as-is; the value has its markup characters escaped.
		result.append(name);
		result.append(">");
		
		// Start value
		if (value != null) {
			result.append("");
			result.append(escapeXml(value));
		}
		
		// Add children
		Iterator childIter = children.iterator();
		// Children are written recursively in list order. The parent and idMap are never part of
		// the output.
		while (childIter.hasNext()) {
			PublishXMLNode child = (PublishXMLNode)childIter.next();
			result.append(child.toString());
		}
		
		// End name
		result.append("</");
		result.append(name);
		result.append(">");
		
		return result.toString();
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
