package nz.net.ultraq.common.xmlutils;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Tests for turning DOM elements into strings with {@link XMLConverter}.
 */
public class XMLConverterTest {

	@Test
	public void convertsElementsWithoutDeclaration() throws Exception {

		String xml = "<book id=\"1\">Dune &amp; more<title>Dune</title></book>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		assertEquals(xml, XMLConverter.convertXMLToString(root));
		assertEquals("<title>Dune</title>", XMLConverter.convertXMLToString((Element)root.getLastChild()));
	}
}
