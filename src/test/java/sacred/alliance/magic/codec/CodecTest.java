/*
 * Round-trips echo and secret messages through each message parser and through the protobuf pack
 * codec, and checks the security layer. Most parsers share one DefaultMessageMapping from mapping,
 * which ties command ids to the three message classes. The bytes parsers write a length header
 * that counts itself, either two bytes or a zero short plus an int, ahead of the command id and
 * fields; their toMessage takes the bytes after that header. The security test encrypts packets
 * per session and checks that each seq is accepted once, also past 255 and out of order.
 */
package sacred.alliance.magic.codec;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.junit.Test;
import org.project.protobuf.codec.ProtoBuffer;

import sacred.alliance.magic.channel.http.annotation.RequestMapping;
import sacred.alliance.magic.codec.impl.AutoLoadMessageMapping;
import sacred.alliance.magic.codec.impl.HttpRequestPathMessageMapping;
import sacred.alliance.magic.codec.impl.DefaultMessageMapping;
import sacred.alliance.magic.codec.impl.bytes.BytesMessageParser;
import sacred.alliance.magic.codec.impl.bytes.DefaultMinaV2Security;
import sacred.alliance.magic.codec.impl.bytes.IoBufferMessageParser;
import sacred.alliance.magic.codec.impl.bytes.IoBufferMessageParser2;
import sacred.alliance.magic.codec.impl.bytes.ProtobufMessageParser;
import sacred.alliance.magic.codec.impl.bytes.ProtobufPackMessage;
import sacred.alliance.magic.codec.impl.bytes.ProtobufPackMessageCodec;
import sacred.alliance.magic.codec.impl.xml.XmlMessageParser;
import sacred.alliance.magic.codec.json.JsonByteMessageParser;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.SeqableMessage;
import sacred.alliance.magic.core.action.ActionContext;
import sacred.alliance.magic.core.action.ActionSupport;
import sacred.alliance.magic.core.codec.ParserException;
import sacred.alliance.magic.example.ExampleChain;
import sacred.alliance.magic.example.message.EchoReqMessage;
import sacred.alliance.magic.example.message.EchoRespMessage;
import sacred.alliance.magic.util.ByteUtil;

public class CodecTest {

	/**
	 * Command 201; the enclosing test reads and writes its private text field directly, which Java
	 * allows for a nested class.
	 */
	public static class SecretMessage extends SeqableMessage {
		private String text;

		public SecretMessage() {
			this.commandId = 201;
		}
	}

	/**
	 * Found by scanning the package; the path mapping ties /secret to this action's message type,
	 * SecretMessage.
	 */
	@RequestMapping(path = "/secret")
	public static class PathAction extends ActionSupport<SecretMessage> {
		public Message execute(ActionContext context, SecretMessage message) {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static DefaultMessageMapping mapping() throws Exception {
		DefaultMessageMapping mapping = new DefaultMessageMapping();
		mapping.setMessageClassSet(new HashSet(Arrays.asList(EchoReqMessage.class, EchoRespMessage.class, SecretMessage.class)));
		mapping.init();
		return mapping;
	}

	/**
	 * ExampleChain's parser with its mapping replaced, so that command 201 can be parsed too.
	 */
	static BytesMessageParser bytesParser() throws Exception {
		BytesMessageParser parser = ExampleChain.bytesParser();
		parser.setMapping(mapping());
		return parser;
	}

	private static void assertEcho(String text, int number, Message m) {
		assertEquals(101, m.getCommandId());
		assertEquals(text, ((EchoReqMessage) m).getText());
		assertEquals(number, ((EchoReqMessage) m).getNumber());
	}

	@Test
	public void bytesParserRoundTripsBodyAfterItsLengthHeader() throws Exception {
		BytesMessageParser parser = bytesParser();
		// Non-ASCII text checks that the string survives encoding and decoding.
		byte[] packet = parser.fromMessage(new EchoReqMessage("héllo", 7));
		// The short at offset 0 is the whole packet length, header included; the command id 101
		// follows at offset 2.
		assertEquals(packet.length, ByteUtil.bytesToShort(packet, 0));
		assertEquals(101, ByteUtil.bytesToShort(packet, 2));
		assertEquals(2, parser.getPackLengthPlace(packet));
		assertEcho("héllo", 7, parser.toMessage(Arrays.copyOfRange(packet, 2, packet.length)));
	}

	@Test
	public void bodyOver65535UsesZeroThenIntHeader() throws Exception {
		BytesMessageParser parser = bytesParser();
		// 70000 chars make the body longer than the 65535 a two-byte length can hold, so the
		// header becomes a zero short and then an int total length, 6 bytes in all.
		char[] big = new char[70000];
		Arrays.fill(big, 'x');
		byte[] packet = parser.fromMessage(new EchoReqMessage(new String(big), 1));
		assertEquals(0, ByteUtil.bytesToShort(packet, 0));
		assertEquals(packet.length, ByteUtil.bytesToInt(Arrays.copyOfRange(packet, 2, 6)));
		assertEquals(6, parser.getPackLengthPlace(packet));
		// getPackLengthData picks the same long form from a body length of 70000 alone.
		assertEquals(6, parser.getPackLengthData(70000).length);
		assertEcho(new String(big), 1, parser.toMessage(Arrays.copyOfRange(packet, 6, packet.length)));

		// A place of 4 makes even a tiny message use a plain four-byte int length at offset 0.
		parser.setPackLengthPlace(4);
		packet = parser.fromMessage(new EchoReqMessage("a", 2));
		assertEquals(packet.length, ByteUtil.bytesToInt(packet));
		assertEcho("a", 2, parser.toMessage(Arrays.copyOfRange(packet, 4, packet.length)));
	}

	@Test
	public void ioBufferParsersRoundTrip() throws Exception {
		IoBufferMessageParser parser = ExampleChain.ioBufferParser();
		parser.setMapping(mapping());
		IoBuffer buf = parser.fromMessage(new EchoReqMessage("io", 3));
		assertEquals(2, parser.getPackLengthPlace(buf));
		// Skips the two-byte length so that toMessage starts at the command id.
		buf.getShort();
		assertEcho("io", 3, parser.toMessage(buf));

		IoBufferMessageParser2 parser2 = new IoBufferMessageParser2();
		parser2.setMapping(mapping());
		// This parser needs its ProtoBuffer set before use.
		parser2.setProtoBuffer(new ProtoBuffer<IoBuffer, IoBuffer>());
		buf = parser2.fromMessage(new EchoReqMessage("io2", 4));
		buf.getShort();
		assertEcho("io2", 4, parser2.toMessage(buf));
	}

	@Test
	public void xmlParserRoundTrips() throws Exception {
		XmlMessageParser parser = new XmlMessageParser();
		parser.setMapping(mapping());
		parser.setProtoBuffer(new ProtoBuffer<String, String>());
		String packed = parser.fromMessage(new EchoReqMessage("a=b\nc", 5));
		// toMessage takes the command id and the packed text as two strings.
		assertEcho("a=b\nc", 5, parser.toMessage(new String[] { "101", packed }));
	}

	@Test
	public void jsonParserRoundTripsThroughAutoLoadedMapping() throws Exception {
		AutoLoadMessageMapping mapping = ExampleChain.mapping();
		JsonByteMessageParser parser = new JsonByteMessageParser();
		parser.setMapping(mapping);
		assertEcho("json", 6, parser.toMessage(parser.fromMessage(new EchoReqMessage("json", 6))));
		try {
			// An id with no class is reported as ClassNotFoundException.
			mapping.getCommandClass("999");
			fail();
		} catch (ClassNotFoundException expected) {
		}

		HttpRequestPathMessageMapping paths = new HttpRequestPathMessageMapping();
		paths.setPkgList(Collections.singletonList("sacred.alliance.magic.codec"));
		paths.init();
		assertSame(SecretMessage.class, paths.getCommandClass("/secret"));
	}

	@Test
	public void protobufParserAndPackCodecInBothFormats() throws Exception {
		ProtobufMessageParser parser = new ProtobufMessageParser();
		parser.setMapping(mapping());
		byte[] body = parser.fromMessage(new EchoReqMessage("pb", 8));
		assertEquals(101, ByteUtil.bytesToShort(body, 0));
		assertEcho("pb", 8, parser.toMessage(body));

		for (boolean protobufFormat : new boolean[] { false, true }) {
			ProtobufPackMessageCodec codec = new ProtobufPackMessageCodec();
			codec.setProtobufFormat(protobufFormat);
			ProtobufPackMessage pack = new ProtobufPackMessage();
			// A negative id checks that both formats keep the sign.
			pack.setId(-3);
			pack.setData(new byte[] { 1, 2, 3 });
			ProtobufPackMessage back = codec.decode(codec.encode(pack));
			assertEquals(-3, back.getId());
			assertArrayEquals(new byte[] { 1, 2, 3 }, back.getData());
		}
	}

	@Test
	public void parsersReportUnknownCommandAndBadBytes() throws Exception {
		BytesMessageParser parser = bytesParser();
		try {
			// The first two bytes are the command id; the fail text names 999, to which no class
			// is mapped.
			parser.toMessage(new byte[] { 0x03, (byte) 0xE7, 0, 0 });
			fail("unknown commandId 999");
		} catch (ParserException expected) {
		}
		byte[] packet = parser.fromMessage(new EchoReqMessage("truncated", 1));
		try {
			// The body minus its last three bytes.
			parser.toMessage(Arrays.copyOfRange(packet, 2, packet.length - 3));
			fail("truncated body");
		} catch (ParserException expected) {
		}
		JsonByteMessageParser json = new JsonByteMessageParser();
		json.setMapping(mapping());
		try {
			json.toMessage("{not json".getBytes("UTF-8"));
			fail("bad json");
		} catch (ParserException expected) {
		}
	}

	@Test
	public void minaV2SecurityDecryptsWhatItEncryptedAndRefusesRepeatedSeq() throws Exception {
		IoBufferMessageParser parser = ExampleChain.ioBufferParser();
		parser.setMapping(mapping());
		DefaultMinaV2Security security = new DefaultMinaV2Security();
		security.setMessageParser(parser);
		DummySession session = new DummySession();
		security.setRandomKey(session, (byte) 37);

		SecretMessage msg = new SecretMessage();
		msg.text = "secret text";
		// sendMessage runs before fromMessage, as in the loop below, so whatever it sets on the
		// message is encoded with it.
		security.sendMessage(msg, session);
		IoBuffer packet = parser.fromMessage(msg);
		byte[] plain = Arrays.copyOf(packet.array(), packet.limit());
		// Encrypts in place; the body after the two-byte header must then differ from the plain
		// body.
		security.encrypt(packet, session, 201);
		byte[] body = Arrays.copyOfRange(packet.array(), 2, packet.limit());
		assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 2, plain.length), body));

		// decrypt takes the body without its header and must return the plain body exactly.
		byte[] decrypted = security.decrypt(body, session, null);
		assertArrayEquals(Arrays.copyOfRange(plain, 2, plain.length), decrypted);
		IoBuffer in = IoBuffer.wrap(decrypted);
		SecretMessage back = (SecretMessage) parser.toMessage(in);
		assertEquals("secret text", back.text);
		// recvMessage accepts a seq once and refuses it when it arrives again.
		assertTrue(security.recvMessage(back, session));
		assertFalse("the same seq again", security.recvMessage(back, session));

		// seqs of 128 and up, past the first ring, and 255 arriving after 256
		DummySession sender = new DummySession(), receiver = new DummySession();
		// Separate sender and receiver sessions with the same key, so encryption and decryption
		// run on different sessions.
		security.setRandomKey(sender, (byte) 37);
		security.setRandomKey(receiver, (byte) 37);
		// All 300 messages are encrypted first and decrypted afterwards.
		byte[][] bodies = new byte[300][];
		for (int i = 0; i < bodies.length; i++) {
			msg.text = "m" + i;
			security.sendMessage(msg, sender);
			packet = security.encrypt(parser.fromMessage(msg), sender, 201);
			bodies[i] = Arrays.copyOfRange(packet.array(), 2, packet.limit());
		}
		for (int i = 0; i < bodies.length; i++) {
			// Swaps delivery of 255 and 256: i = 255 reads bodies[256] and i = 256 reads
			// bodies[255], and every message must still decrypt and be accepted.
			int n = i == 255 ? 256 : i == 256 ? 255 : i;
			back = (SecretMessage) parser.toMessage(IoBuffer.wrap(security.decrypt(bodies[n], receiver, null)));
			assertEquals("m" + n, back.text);
			assertTrue(security.recvMessage(back, receiver));
		}
	}
}
