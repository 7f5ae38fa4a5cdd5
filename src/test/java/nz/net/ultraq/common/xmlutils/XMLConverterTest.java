/*
 * Tests that XMLConverter.convertXMLToString turns a parsed DOM element back into exactly its
 * source text, with no XML declaration. It also checks that many threads can convert at once, each
 * getting only its own element's text back.
 */
package nz.net.ultraq.common.xmlutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

		// The input mixes an attribute, escaped text and a child element, so an exact match shows
		// that all three come back unchanged.
		String xml = "<book id=\"1\">Dune &amp; more<title>Dune</title></book>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		assertEquals(xml, XMLConverter.convertXMLToString(root));
		// The last child of root is the title element, so a nested element also converts on its
		// own, without its parent.
		assertEquals("<title>Dune</title>", XMLConverter.convertXMLToString((Element)root.getLastChild()));
	}

	@Test
	public void convertsFromManyThreadsAtOnce() throws Exception {

		List<Callable<Boolean>> tasks = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// Each of the eight documents is 1000 characters of "Dune " plus its own index i, so
			// any output mixed up with another thread's element fails the equals check.
			String xml = "<book>" + "Dune ".repeat(200) + i + "</book>";
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			tasks.add(() -> {
				for (int j = 0; j < 200; j++) {
					if (!xml.equals(XMLConverter.convertXMLToString(root))) {
						return false;
					}
				}
				return true;
			});
		}
		ExecutorService executor = Executors.newFixedThreadPool(8);
		try {
			// invokeAll blocks until every task is done. get() rethrows any exception from inside
			// a task as an ExecutionException, so a failed conversion also fails the test.
			for (Future<Boolean> result: executor.invokeAll(tasks)) {
				assertTrue(result.get());
			}
		}
		finally {
			executor.shutdown();
		}
	}
}
