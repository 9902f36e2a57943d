/*
 * Each constant pairs the numeric code with the reason phrase that HttpMinaCodecFactory writes on
 * the status line, so CLIENT_ERROR_NOT_FOUND gives "404 Not Found".
 */
package sacred.alliance.magic.channel.http;

/**
 * The HTTP statuses the server answers with.
 */
public enum HttpStatus {
	SUCCESS_OK(200, "OK"),
	CLIENT_ERROR_NOT_FOUND(404, "Not Found"),
	CLIENT_ERROR_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
	SERVER_ERROR_INTERNAL_SERVER_ERROR(500, "Internal Server Error");

	private final int code;
	private final String reason;

	HttpStatus(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}
}
