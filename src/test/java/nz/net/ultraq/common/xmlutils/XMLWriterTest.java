/*
 * Tests XMLWriter marshalling a Book to a Writer or to a file. It checks the indented output, that
 * a written file reads back with XMLReader, and that a namespace and location pair becomes
 * xsi:schemaLocation. It also checks that XSD validation runs on every write. The book helper
 * builds the single-field model that each test writes.
 */
package nz.net.ultraq.common.xmlutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.net.ultraq.common.xmlutils.model.Book;

/**
 * Tests for writing XML with {@link XMLWriter}.
 */
public class XMLWriterTest {

	private static final String PACK = "nz.net.ultraq.common.xmlutils.model";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Book book(String title) {

		Book book = new Book();
		book.title = title;
		return book;
	}

	@Test
	public void writesFormattedXMLToWriter() {

		StringWriter out = new StringWriter();
		new XMLWriter<>(out, book("Dune"), PACK).writeXMLData();
		// The expected text shows formatted output: newlines and four-space indentation.
		assertTrue(out.toString().contains("<book>\n    <title>Dune</title>\n</book>"));
	}

	@Test
	public void writesFileThatReadsBack() throws IOException {

		File xmlfile = folder.newFile("book.xml");
		new XMLWriter<>(xmlfile, book("Dune"), PACK).writeXMLData();
		// Reading the file back with the same package shows that the writer's output is valid
		// input for XMLReader.
		assertEquals("Dune", new XMLReader<Book>(xmlfile, PACK).readXMLData().title);
	}

	@Test
	public void writesSchemaLocation() {

		StringWriter out = new StringWriter();
		XMLWriter<Book> writer = new XMLWriter<>(out, book("Dune"), PACK);
		// The namespace and the location end up joined by a single space in one attribute.
		writer.setSchemaLocation("urn:books", "book.xsd");
		writer.writeXMLData();
		assertTrue(out.toString().contains("xsi:schemaLocation=\"urn:books book.xsd\""));
	}

	@Test
	public void validatesOnEachWrite() {

		// A null title leaves out the element the schema requires, so the first write throws.
		Book book = book(null);
		StringWriter out = new StringWriter();
		XMLWriter<Book> writer = new XMLWriter<>(out, book, PACK);
		writer.setValidating(new File[] { new File("src/test/resources/book.xsd") }, null);
		assertThrows(XMLException.class, writer::writeXMLData);

		// Changing the object the writer already holds lets the second write pass, so the writer
		// uses the object's state at write time.
		book.title = "Dune";
		writer.writeXMLData();
		assertTrue(out.toString().contains("<title>Dune</title>"));
	}
}
