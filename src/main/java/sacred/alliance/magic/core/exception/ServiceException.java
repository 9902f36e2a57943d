package sacred.alliance.magic.core.exception;

/**
 * 服务类基本Exception
 *
 *
 */
public class ServiceException extends NestedCheckedException {

	/**
	 * Kept fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a <code>ServiceException</code> with the specified detail
	 * message and nested exception.
	 * 
	 * @param msg
	 *            the detail message
	 * @param ex
	 *            the nested exception
	 */
	public ServiceException(String msg, Throwable ex) {
		super(msg, ex);
	}

	/**
	 * Uses a fixed default detail message when none is given.
	 */
	public ServiceException() {
		super("Service Exception");
	}

	public ServiceException(String msg) {
		super(msg);
	}
}
