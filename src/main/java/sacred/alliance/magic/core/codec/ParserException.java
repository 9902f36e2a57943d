/*
 * A checked exception, so parsing callers must catch or declare it; the cause keeps the underlying
 * failure.
 */
package sacred.alliance.magic.core.codec;

/**
 * Thrown when data and a Message cannot be converted into each other.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
