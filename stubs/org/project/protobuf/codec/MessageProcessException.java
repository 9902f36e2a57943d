/*
 * Stand-in for the outside protobuf codec library's exception, which no registry serves.
 * Written for this project from its callers; see README.md.
 */
package org.project.protobuf.codec;

public class MessageProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageProcessException(String msg) {
		super(msg);
	}

	public MessageProcessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
