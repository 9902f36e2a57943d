package sacred.alliance.magic.client;

import sacred.alliance.magic.client.zeroc.DefaultIceClient;
import sacred.alliance.magic.core.codec.MessageParser;

public class ClientUriFactory implements ClientFactory<String> {

	private MessageParser<byte[], byte[]> messageParser;

	public void setMessageParser(MessageParser<byte[], byte[]> messageParser) {
		this.messageParser = messageParser;
	}

	/**
	 * An "ice://" URI, as IceServer.getURI gives it, gets an Ice client; null for what is not
	 * served or cannot be reached.
	 */
	@Override
	public Client createClient(String t) {
		if (null == t || !t.trim().startsWith("ice://")) {
			return null;
		}
		try {
			return new DefaultIceClient(t, 1, messageParser);
		} catch (Exception e) {
			return null;
		}
	}

}
