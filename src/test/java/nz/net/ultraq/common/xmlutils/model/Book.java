package nz.net.ultraq.common.xmlutils.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A caller's JAXB model for the tests: a book with a title.
 */
@XmlRootElement
public class Book {

	public String title;
}
