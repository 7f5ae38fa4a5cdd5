package nz.net.ultraq.common.xmlutils;

/**
 * XMLException is the base class for any exceptions when dealing with XML
 * elements that has the chance of being thrown on every method that can throw
 * it, regardless whether the exception is a checked or unchecked one.
 */
public class XMLException extends RuntimeException {

	/**
	 * Constructor, creates a new <tt>XMLException</tt>.
	 * 
	 * @param message 
	 */
	protected XMLException(String message) {

		super(message);
	}

	/**
	 * Constructor, creates a new <tt>XMLException</tt> that inherits from
	 * another exception.
	 * 
	 * @param message
	 * @param cause 
	 */
	protected XMLException(String message, Exception cause) {

		super(message, cause);
	}
}
