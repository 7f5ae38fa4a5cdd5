package nz.net.ultraq.common.xmlutils;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLReader reads in XML data and unmarshals into memory as an object
 * structure.
 * 
 * @param <T>
 */
public class XMLReader<T> {

	private final Unmarshaller unmarshaller;
	private File xmlfile;
	private Reader xmlreader;

	// The time saved from the last modification of the xml file.
	private long lastmodified = 0;

	/**
	 * Constructor, creates a new <tt>XMLReader</tt> using the given objects.
	 * 
	 * @param xmlpack XML object context package.
	 * @throws XMLException If there was a problem setting up the JAXB
	 *                      unmarshaller.
	 */
	private XMLReader(String xmlpack) throws XMLException {

		try {
			JAXBContext jaxbcontext = JAXBContext.newInstance(xmlpack);
			unmarshaller = jaxbcontext.createUnmarshaller();
		}
		catch (JAXBException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}

	/**
	 * Constructor, creates a new <tt>XMLReader</tt> using the given objects.
	 * 
	 * @param xmlfile Stream to read data from.
	 * @param xmlpack XML object context package.
	 * @throws XMLException If there was a problem setting up the JAXB
	 *                      unmarshaller.
	 */
	public XMLReader(File xmlfile, String xmlpack) throws XMLException {

		this(xmlpack);
		this.xmlfile = xmlfile;
	}

	/**
	 * Constructor, creates a new <tt>XMLReader</tt> using the given objects.
	 * 
	 * @param xmlreader Stream to read data from.
	 * @param xmlpack XML object context package.
	 * @throws XMLException If there was a problem setting up the JAXB
	 *                      unmarshaller.
	 */
	public XMLReader(Reader xmlreader, String xmlpack) throws XMLException {

		this(xmlpack);
		this.xmlreader = xmlreader;
	}

	/**
	 * Performs a check between two saved dates of the source XML file to
	 * determine if the file has changed or not.  This method will always return
	 * <tt>false</tt> whenever an <tt>XMLReader</tt> that gets data from a
	 * <tt>Reader</tt> calls this method.
	 * 
	 * @return <tt>true</tt> If the XML file has changed since the last time
	 *         data was read in from this source, <tt>false</tt> otherwise.
	 */
	public boolean hasFileChanged() {

		return xmlfile != null && lastmodified != xmlfile.lastModified();
	}

	/**
	 * Reads data from the XML file specified by this object.
	 * 
	 * @return Root of the XML data just read from the source.
	 * @throws XMLException If the XML file could not be read.
	 */
	public T readXMLData() throws XMLException {

		try {
			T xmlroot;

			// Clear any events collected by an earlier read
			if (unmarshaller.getSchema() != null) {
				((ValidationEventCollector)unmarshaller.getEventHandler()).reset();
			}

			if (xmlfile != null) {
				lastmodified = xmlfile.lastModified();
				xmlroot = (T)unmarshaller.unmarshal(secureSource(new InputSource(xmlfile.toURI().toString())));
			}
			else {
				xmlroot = (T)unmarshaller.unmarshal(secureSource(new InputSource(xmlreader)));
			}

			// If schema validation is used, collect any events and error if any happened
			if (unmarshaller.getSchema() != null) {
				ValidationEventCollector vec =
					(ValidationEventCollector)unmarshaller.getEventHandler();
				if (vec.hasEvents()) {
					StringBuilder eventlist = new StringBuilder();
					for (ValidationEvent event: vec.getEvents()) {
						eventlist.append(event.getMessage() + '\n');
					}
					throw new XMLException(eventlist.toString());
				}
			}

			return xmlroot;
		}
		catch (JAXBException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}

	/**
	 * Creates a parser source that does not resolve external entities.
	 * 
	 * @param input Input to parse.
	 * @return Source for the unmarshaller.
	 * @throws XMLException If the parser could not be configured.
	 */
	private static Source secureSource(InputSource input) throws XMLException {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return new SAXSource(spf.newSAXParser().getXMLReader(), input);
		}
		catch (ParserConfigurationException | SAXException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the location/resource needed for schema validation when reading in
	 * data.
	 * 
	 * @param files  Array of File objects for validation.
	 * @param inputs InputStream objects of files that will contribute towards
	 *               the validation schemas.
	 * @see XMLWriter#setValidating(java.io.File[], java.io.InputStream[]) 
	 */
	public void setValidating(File[] files, InputStream[] inputs) {

		ArrayList<StreamSource> sources = new ArrayList<StreamSource>();
		if (files != null) {
			for (File file: files) {
				sources.add(new StreamSource(file));
			}
		}
		if (inputs != null) {
			for (InputStream stream: inputs) {
				sources.add(new StreamSource(stream));
			}
		}

		// Attempt the configuration
		try {
			// Set the schema, then create a new ValidationEventCollector to collect
			// any validation events preventing the reading of the XML data
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = sf.newSchema(sources.toArray(new StreamSource[sources.size()]));
			unmarshaller.setSchema(schema);

			unmarshaller.setEventHandler(new ValidationEventCollector());
		}
		catch (SAXException se) {
			throw new XMLException(se.getMessage(), se);
		}
		catch (JAXBException jaxbe) {
			throw new XMLException(jaxbe.getMessage(), jaxbe);
		}
	}
}
