// Stand-in for the tiny XML tree library org.txml (outside code, served by no registry), built on
// the JDK's DOM parser.
package org.txml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLParser
{
	/**
	 * Parses the stream; getNode(0) of the answer is the document's root element.
	 */
	public static XMLNode parse(InputStream in) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			return new XMLNode(factory.newDocumentBuilder().parse(in));
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}
		catch (SAXException e)
		{
			throw new IOException(e);
		}
	}
}
