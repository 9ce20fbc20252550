// Stand-in for the tiny XML tree library org.txml (outside code, served by no registry), built on
// the JDK's DOM.
package org.txml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode
{
	private final Node mNode;

	XMLNode(Node node)
	{
		mNode = node;
	}

	/**
	 * The child element at that index, or null.
	 */
	public XMLNode getNode(int index)
	{
		NodeList children = mNode.getChildNodes();
		int found = 0;
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i) instanceof Element && found++ == index)
				return new XMLNode(children.item(i));
		}
		return null;
	}

	/**
	 * The first child element of that name, or null.
	 */
	public XMLNode select(String name)
	{
		NodeList children = mNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName()))
				return new XMLNode(children.item(i));
		}
		return null;
	}

	public String getValue()
	{
		return mNode.getTextContent();
	}
}
