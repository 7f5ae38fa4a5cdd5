package nz.net.ultraq.common.xmlutils;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * XMLWriter writes out XML data to an XML file.
 * 
 * @param <T>
 */
public class XMLWriter<T> {

	private final Marshaller marshaller;
	private File xmlfile;
	private Writer xmlwriter;
	private final T xmlroot;

	/**
	 * Constructor, creates a new <tt>XMLWriter</tt> using the given objects.
	 * 
	 * @param xmlroot Root of the XML object to store.
	 * @param xmlpack XML object context package.
	 * @throws XMLException If there was a problem setting up the JAXB marshaller.
	 */
	private XMLWriter(T xmlroot, String xmlpack) throws XMLException {

		this.xmlroot = xmlroot;

		try {
			JAXBContext jaxbcontext = JAXBContext.newInstance(xmlpack);
			marshaller = jaxbcontext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		}
		catch (JAXBException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}

	/**
	 * Constructor, creates a new <tt>XMLWriter</tt> using the given objects.
	 * 
	 * @param xmlfile Stream to write data to.
	 * @param xmlroot Root of the XML object to store.
	 * @param xmlpack XML object context package.
	 * @throws XMLException If there was a problem setting up the JAXB marshaller.
	 */
	public XMLWriter(File xmlfile, T xmlroot, String xmlpack) throws XMLException {

		this(xmlroot, xmlpack);
		this.xmlfile = xmlfile;
	}

	/**
	 * Constructor, creates a new <tt>XMLWriter</tt> using the given objects.
	 * 
	 * @param xmlwriter Stream to write data to.
	 * @param xmlroot Root of the XML object to store.
	 * @param xmlpack XML object context package.
	 * @throws XMLException If there was a problem setting up the JAXB marshaller.
	 */
	public XMLWriter(Writer xmlwriter, T xmlroot, String xmlpack) throws XMLException {

		this(xmlroot, xmlpack);
		this.xmlwriter = xmlwriter;
	}

	/**
	 * Sets the schema location for the XML data to be written to an XML file.
	 * 
	 * @param namespace URI of the schema to use.
	 * @param filepath  The name or full filesystem path of the schema to use.
	 * @throws XMLException If the schema location could not be set.
	 */
	public void setSchemaLocation(String namespace, String filepath)
		throws XMLException {

		try {
			marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION,
				namespace + ' ' + filepath);
		}
		catch (JAXBException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the location/resource needed for schema validation when writing out
	 * the data.
	 * 
	 * @param files Array of File objects for validation.
	 * @param inputs InputStream objects of files that will contribute towards
	 *               the validation schemas.
	 */
	public void setValidating(File[] files, InputStream[] inputs) {

		ArrayList<StreamSource> sources = new ArrayList<StreamSource>();
		if (files != null) {
			for (File file: files) {
				sources.add(new StreamSource(file));
			}
		}
		if (inputs != null) {
			for (InputStream stream : inputs) {
				sources.add(new StreamSource(stream));
			}
		}

		// Attempt the configuration
		try {
			// Set the schema, then create a new ValidationEventCollector to collect
			// any validation events preventing the writing of the XML data
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = sf.newSchema(sources.toArray(new StreamSource[sources.size()]));
			marshaller.setSchema(schema);
			marshaller.setEventHandler(new ValidationEventCollector());
		}
		catch (SAXException se) {
			throw new XMLException(se.getMessage(), se);
		}
		catch (JAXBException jaxbe) {
			throw new XMLException(jaxbe.getMessage(), jaxbe);
		}
	}

	/**
	 * Writes all data in the object to the XML file.
	 * 
	 * @throws XMLException If the data could not be marshalled or written to
	 *                      the XML file.
	 */
	public void writeXMLData() throws XMLException {

		try {
			// Clear any events collected by an earlier write
			if (marshaller.getSchema() != null) {
				((ValidationEventCollector)marshaller.getEventHandler()).reset();
			}

			// Marshall collections to the output
			if (xmlfile != null) {
				marshaller.marshal(xmlroot, xmlfile);
			}
			else {
				marshaller.marshal(xmlroot, xmlwriter);
			}

			// If schema validation is used, collect any events and error if any happened
			if (marshaller.getSchema() != null) {
				ValidationEventCollector vec =
					(ValidationEventCollector)marshaller.getEventHandler();
				if (vec.hasEvents()) {
					StringBuilder eventlist = new StringBuilder();
					for (ValidationEvent event: vec.getEvents()) {
						eventlist.append(event.getMessage() + '\n');
					}
					throw new XMLException(eventlist.toString());
				}
			}
		}
		catch (JAXBException ex) {
			throw new XMLException(ex.getMessage(), ex);
		}
	}
}
