/*
 * Sends byte-encoded messages over Ice by passing the parser's output to a remote execute call and
 * decoding what comes back. Each call takes the next proxy from the parent's rotating group. Only
 * synchronous sending works, and asynSendMessage always throws. Constructors without a parser need
 * setMessageParser before the first send.
 */
package sacred.alliance.magic.client.zeroc;

import sacred.alliance.magic.channel.zeroc.IoHandlerSupportPrx;
import sacred.alliance.magic.channel.zeroc.IoHandlerSupportPrxHelper;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.codec.MessageParser;

/**
 * 采用byte[]类型的信息通信的客户端
 */
public class DefaultIceClient extends IceClient {
	
	private MessageParser<byte[],byte[]> messageParser ;
	
	/**
	 * 设置消息解析器
	 */
	public void setMessageParser(MessageParser<byte[],byte[]> messageParser){
		this.messageParser = messageParser;
	}
	
	public DefaultIceClient(String proxyString,int poolsize) throws Exception {
		super(proxyString,poolsize);
	}
	
	public DefaultIceClient(String proxyString,int poolsize,MessageParser<byte[],byte[]> messageParser) throws Exception {
		super(proxyString,poolsize);
		this.messageParser = messageParser;
	}
	
	public DefaultIceClient(String cfgfile,MessageParser<byte[],byte[]> messageParser) throws Exception{
		super(cfgfile);
		this.messageParser = messageParser;
	}
	
	public DefaultIceClient(String cfgfile) throws Exception {
		super(cfgfile);
	}

	/**
	 * 目前不支持异步调用,抛出异常
	 */
	@Override
	public void asynSendMessage(Message message) throws Exception {
		throw new RuntimeException("not impl");
	}

	@Override
	public Message sendMessage(Message message) throws Exception {
		byte[] msg = messageParser.fromMessage(message);
		// checkedCast asks the remote object to confirm its type, which adds a round trip to each
		// send.
		IoHandlerSupportPrx prx = IoHandlerSupportPrxHelper.checkedCast(proxyGroup.getProxy());
		byte[] original = prx.execute(msg);
		// The leading packLen bytes are a length prefix and are dropped. A reply shorter than that
		// gives null.
		int packLen = messageParser.getPackLengthPlace(original);
		if(null == original || original.length < packLen){
			return null;
		}
		byte[] result = copyOfRange(original,packLen,original.length);
		return messageParser.toMessage(result);
	}
	
	/**
	 * 截取字节的部分字段
	 */
	private static byte[] copyOfRange(byte[] original,int from,int to){
		// A to below from throws. A range past the array end is padded with zeros: from 2 to 6 on
		// a 5-byte array copies 3 bytes and adds one zero.
		int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
	}

}
