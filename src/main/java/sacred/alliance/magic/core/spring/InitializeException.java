/*
 * Unchecked, so it can escape context building without being declared; it carries only the cause.
 */
package sacred.alliance.magic.core.spring;

/**
 * Thrown when the Spring context cannot be built.
 */
public class InitializeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InitializeException(Throwable cause) {
		super(cause);
	}
}
