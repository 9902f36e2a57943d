/*
 * Checked IOException subtype with no behaviour beyond an optional message.
 */
package sacred.alliance.magic.channel.servlet.multipart;

import java.io.IOException;

public class ExceededSizeException extends IOException {
	public ExceededSizeException() {
		super();
	}

	public ExceededSizeException(String s) {
		super(s);
	}
}
