/*
 * Frames HTTP over MINA. The decoder waits until the blank line that ends the headers is buffered,
 * then until the whole Content-Length body is buffered, and then emits one HttpRequestMessage. The
 * encoder turns an HttpResponseMessage into a status line, fixed headers, the custom headers and
 * the body, all in a single buffer. One decoder and one encoder are handed to every session; this
 * works because the decoder keeps no fields of its own and CumulativeProtocolDecoder stores each
 * session's leftover bytes.
 */
package sacred.alliance.magic.channel.http.mina;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import sacred.alliance.magic.channel.http.HttpRequestMessage;
import sacred.alliance.magic.channel.http.HttpResponseMessage;
import sacred.alliance.magic.channel.http.HttpServerVersion;
import sacred.alliance.magic.channel.mina.MinaHttpUtil;

/**
 * Turns bytes into an HttpRequestMessage (request line, headers, a Content-Length body) and an
 * HttpResponseMessage into bytes, for MinaHttpHandlerSupport.
 */
public class HttpMinaCodecFactory implements ProtocolCodecFactory {

	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			int start = in.position();
			int headEnd = -1;
			// The absolute get(i) scans without moving the position, so returning false below
			// leaves the buffer as it was until more bytes arrive.
			for (int i = start; i + 3 < in.limit(); i++) {
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n') {
					headEnd = i + 4;
					break;
				}
			}
			if (headEnd < 0) {
				return false;
			}
			byte[] head = new byte[headEnd - start];
			// This moves the position past the headers, so any later early return must reset it to
			// start.
			in.get(head);
			// ISO-8859-1 maps each byte to one char, so the header bytes survive unchanged.
			String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
			String[] requestLine = lines[0].split(" ");
			int contentLength = 0;
			for (String line : lines) {
				// This is a case-insensitive match on the 15 characters of "Content-Length:". If
				// the header appears twice the last one wins, a request without it gets an empty
				// body, and a non-numeric value makes parseInt throw.
				if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
					contentLength = Integer.parseInt(line.substring(15).trim());
				}
			}
			// If the body has not fully arrived, the position is rewound to start so the headers
			// are parsed again when more bytes come.
			if (in.remaining() < contentLength) {
				in.position(start);
				return false;
			}
			byte[] body = new byte[contentLength];
			in.get(body);
			// A request line without a target falls back to "/". The query is then cut off, so
			// "GET /pay?id=7 HTTP/1.1" gives method GET and url "/pay".
			String target = requestLine.length > 1 ? requestLine[1] : "/";
			int query = target.indexOf('?');
			MinaHttpUtil.setHttp(session);
			out.write(new HttpRequestMessage(requestLine[0], query < 0 ? target : target.substring(0, query), body));
			return true;
		}
	};

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			HttpResponseMessage response = (HttpResponseMessage) message;
			byte[] body = response.getBody();
			// Content-Length comes from the body copy taken above, and Connection: close is sent
			// on every reply.
			StringBuilder head = new StringBuilder("HTTP/").append(HttpServerVersion.VERSION).append(' ')
					.append(response.getHttpStatus().getCode()).append(' ').append(response.getHttpStatus().getReason())
					.append("\r\nContent-Type: ").append(response.getContentType())
					.append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n");
			for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			byte[] headBytes = head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
			// The buffer is sized exactly for head plus body; flip sets the limit to what was put
			// and the position to zero, so the whole reply is written.
			IoBuffer buffer = IoBuffer.allocate(headBytes.length + body.length);
			buffer.put(headBytes).put(body).flip();
			out.write(buffer);
		}
	};

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
