/*
 * Abstract and checked: subclasses give it a meaning, and the second constructor keeps the
 * underlying exception as the cause.
 */
package sacred.alliance.magic.core.exception;

/**
 * Checked exception that carries the exception that caused it.
 */
public abstract class NestedCheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NestedCheckedException(String msg) {
		super(msg);
	}

	public NestedCheckedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
