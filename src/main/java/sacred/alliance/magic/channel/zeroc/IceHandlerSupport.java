/*
 * Serves the execute operation. Each incoming byte array is cut from the parser's pack length
 * position to its end, decoded into a Message, and passed with a fresh IceChannelSession to the
 * ChannelHandler. No reply is sent here; it goes out later when the handler writes through that
 * session, which holds the callback. Decoding or dispatch failures end the call through
 * ice_exception. setMessageParser and setHandler must both be called before requests arrive.
 */
package sacred.alliance.magic.channel.zeroc;

import Ice.Current;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.codec.MessageParser;
import sacred.alliance.magic.core.codec.ParserException;
import sacred.alliance.magic.util.HexDumper;

public class IceHandlerSupport extends _IoHandlerSupportDisp
{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    private MessageParser<byte[], byte[]> messageParser;

    private ChannelHandler handler;

    public void setMessageParser(MessageParser<byte[], byte[]> messageParser)
    {
        this.messageParser = messageParser;
    }

    public void setHandler(ChannelHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void execute_async(AMD_IoHandlerSupport_execute __cb, byte[] args, Current __current)
    {
        try
        {
            // getPackLengthPlace gives the offset where decoding starts, and bytes before it are
            // dropped. With offset 0 the array is passed on without copying.
            byte[] original = copyOfRange(args, messageParser.getPackLengthPlace(args), args.length);
            Message message = messageParser.toMessage(original);
            // An undecodable request is logged and its call ends with an exception.
            if(null == message) {
            	logger.error("reqMsg is null, bytes=" + HexDumper.format(original));
            	__cb.ice_exception(new ParserException("reqMsg is null", null));
            	return;
            }
            // A new session is made for each request, so each reply travels back through the
            // callback of the request it answers.
            IceChannelSession channelSession = new IceChannelSession(handler,
                    messageParser, __current, __cb);
            handler.messageReceived(channelSession, message);
        }
        catch (ParserException e)
        {
            e.printStackTrace();
            __cb.ice_exception(e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            __cb.ice_exception(e);
        }

    }
    
    /**
     * 复制数组的[from, to)区间，整段时直接返回原数组
     */
    private static byte[] copyOfRange(byte[] original, int from, int to) 
    {
        // If to exceeds the array, the tail stays zero. For example, length 8, from 2 and to 10
        // give 8 bytes, 6 copied and 2 zero. A negative range throws IllegalArgumentException,
        // which execute_async catches.
        if (0 == from && to == original.length)
        {
            return original;
        }
        int newLength = to - from;
        if (newLength < 0)
        {
            throw new IllegalArgumentException(from + " > " + to);
        }
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }

}
