package nz.net.ultraq.common.xmlutils;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

/**
 * XMLConverter converts XML elements to strings, etc.
 */
public class XMLConverter {

	private static final OutputFormat output = new OutputFormat();
	private static final XMLSerializer xmlserializer;

	static {
		output.setOmitXMLDeclaration(true);

		xmlserializer = new XMLSerializer(output);
	}

	/**
	 * Converts a single XML element to a string with the XML declaration
	 * omitted.
	 * 
	 * @param   element
	 * @return  String representation of the element.
	 */
	public static synchronized String convertXMLToString(Element element)
		throws XMLException {

		try {
			StringWriter domout = new StringWriter();

			xmlserializer.setOutputCharStream(domout);
			xmlserializer.serialize(element);

			return domout.toString();
		}
		catch (IOException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}
}
