/*
 * Represents one Ice request as a channel session, holding that request's Current and the
 * asynchronous callback that owes the client its reply. write turns an outgoing byte array or
 * Message into reply bytes and hands them to the callback. It then notifies the handler with
 * messageSent, and any failure while producing or sending the reply goes to exceptionCaught.
 * getClientIp derives the peer address by parsing the connection's string form.
 */
package sacred.alliance.magic.channel.zeroc;

import Ice.Connection;
import Ice.Current;

import sacred.alliance.magic.channel.AbstractChannelSession;
import sacred.alliance.magic.core.IoMode;
import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.channel.ChannelHandler;
import sacred.alliance.magic.core.codec.MessageParser;

public class IceChannelSession extends AbstractChannelSession
{
    /**
     * Encodes a Message into the reply bytes handed to amdCallback.
     */
    private MessageParser<byte[], byte[]> messageParser;
    
    private Current current;
    
    private AMD_IoHandlerSupport_execute amdCallback;
    
    @Override
    public void write(Object message)
    {
        // A null message returns at once without calling amdCallback, so no reply is sent by this
        // call.
        if (null == message)
        {
            return;
        }
        try
        {
            if (message instanceof byte[])
            {
                amdCallback.ice_response((byte[]) message);
            }
            else
            {
                // An object that is neither byte[] nor Message fails this cast, and the
                // ClassCastException is passed to exceptionCaught below.
                Message msg = (Message) message;
                byte[] ret = messageParser.fromMessage(msg);
                amdCallback.ice_response(ret);
            }
            // The inner try keeps an error thrown by messageSent out of exceptionCaught, which
            // sees only failures to build or deliver the reply.
            try
            {
                handler.messageSent(this, message);
            }
            catch (Exception ex)
            {
                // 处理messageSent方法的内部异常
                ex.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            try
            {
                handler.exceptionCaught(this, ex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public IceChannelSession(ChannelHandler handler, MessageParser<byte[], byte[]> messageParser, 
    		Current current, AMD_IoHandlerSupport_execute amdCallback)
    {
        this.handler = handler;
        this.messageParser = messageParser;
        this.current = current;
        this.amdCallback = amdCallback;
        this.ioMode = IoMode.ICE_CONNECT;
    }

    public final void setIoMode(IoMode ioMode)
    {
        this.ioMode = IoMode.ICE_CONNECT;
    }

    public Current getCurrent()
    {
        return current;
    }

    public void close()
    {
        return;
    }
    
    @Override
    public String getClientIp()
    {
        if (null == current)
        {
            return "";
        }
        Connection con = current.con;
        if (null == con)
        {
            return "";
        }
        String info = con.toString();
        if (null == info || 0 == info.length())
        {
            return "";
        }
        int index1 = info.lastIndexOf("=");
        int index2 = info.lastIndexOf(":");
        // When the last '=' lies after the last ':', no address is recognised and an empty string
        // is returned.
        if (index1 > index2)
        {
            return "";
        }
        else
        {
            return info.substring(index1 + 1, index2).trim();
        }
    }
    
    @Override
    public String getLocalIp() 
    {
    	return null;
    }    
}
