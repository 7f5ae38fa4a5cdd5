/*
 * Tests XMLReader reading the JAXB Book model from a file or a Reader and tracking changes to the
 * file. Also covers XSD validation on every read, reporting validation errors in the exception
 * message, and failing with XMLException on a bad package or malformed XML. Finally, it checks
 * that an external entity's content is not pulled into the data. Each test gets a fresh temporary
 * folder, and writeFile always uses the same file name, so rewriting it changes what an existing
 * reader reads next.
 */
package nz.net.ultraq.common.xmlutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nz.net.ultraq.common.xmlutils.model.Book;

/**
 * Tests for reading XML with {@link XMLReader}.
 */
public class XMLReaderTest {

	/**
	 * The package that holds the annotated Book class, passed to every reader.
	 */
	private static final String PACK = "nz.net.ultraq.common.xmlutils.model";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File writeFile(String xml) throws IOException {

		// The fixed name lets a second call overwrite the file that an existing reader already
		// points at.
		File xmlfile = new File(folder.getRoot(), "book.xml");
		Files.writeString(xmlfile.toPath(), xml);
		return xmlfile;
	}

	@Test
	public void readsFileAndDetectsChanges() throws IOException {

		File xmlfile = writeFile("<book><title>Dune</title></book>");
		XMLReader<Book> reader = new XMLReader<>(xmlfile, PACK);
		// Before the first read the file counts as changed; after readXMLData it does not, until
		// the timestamp moves.
		assertTrue(reader.hasFileChanged());
		assertEquals("Dune", reader.readXMLData().title);
		assertFalse(reader.hasFileChanged());

		// The timestamp moves back by 10 seconds, which shows that any difference from the
		// recorded time counts as a change, not only a newer one.
		xmlfile.setLastModified(xmlfile.lastModified() - 10000);
		assertTrue(reader.hasFileChanged());
	}

	@Test
	public void readsReaderWithoutFileChanges() {

		XMLReader<Book> reader = new XMLReader<>(new StringReader("<book><title>Dune</title></book>"), PACK);
		assertEquals("Dune", reader.readXMLData().title);
		// A reader built on a Reader has no file to watch, so it reports false.
		assertFalse(reader.hasFileChanged());
	}

	@Test
	public void validatesAgainstSchemaFilesOnEachRead() throws IOException {

		File xmlfile = writeFile("<book/>");
		XMLReader<Book> reader = new XMLReader<>(xmlfile, PACK);
		// The null argument sets no stream schemas. book.xsd requires a title, so the empty book
		// fails.
		reader.setValidating(new File[] { new File("src/test/resources/book.xsd") }, null);
		assertThrows(XMLException.class, reader::readXMLData);

		// The same reader passes after the rewrite, which shows the schema is checked again on
		// each read.
		writeFile("<book><title>Dune</title></book>");
		assertEquals("Dune", reader.readXMLData().title);
	}

	@Test
	public void listsCollectedEventsWithSchemaStreams() {

		XMLReader<Book> reader = new XMLReader<>(new StringReader(
			"<book><title>Dune</title><note>Classic</note></book>"), PACK);
		reader.setValidating(null, new InputStream[] { getClass().getResourceAsStream("/book.xsd") });
		XMLException ex = assertThrows(XMLException.class, reader::readXMLData);
		// The exception message carries the validation event text for the note element, which the
		// schema does not allow.
		assertTrue(ex.getMessage().contains("unexpected element (uri:\"\", local:\"note\")"));
	}

	@Test
	public void failsOnBadPackageAndXMLAndSkipsExternalEntities() throws IOException {

		// An unknown package already fails in the constructor, before any read.
		assertThrows(XMLException.class, () -> new XMLReader<Book>(new StringReader(""), "no.such.pack"));
		assertThrows(XMLException.class,
			() -> new XMLReader<Book>(new StringReader("<book><title>"), PACK).readXMLData());

		File secret = folder.newFile("secret.txt");
		Files.writeString(secret.toPath(), "secret");
		// The entity points at a real local file holding "secret". Because the title still reads
		// "Dune", the file's content was not inserted.
		String xml = "<!DOCTYPE book [<!ENTITY ext SYSTEM \"" + secret.toURI() + "\">]>"
			+ "<book><title>Dune&ext;</title></book>";
		assertEquals("Dune", new XMLReader<Book>(new StringReader(xml), PACK).readXMLData().title);
	}
}
