package sacred.alliance.magic.channel.zeroc;

/**
 * Delegate contract the proxy helper uses to perform one execute call.
 */
public interface _IoHandlerSupportDel extends Ice._ObjectDel
{
    byte[] execute(byte[] args, java.util.Map<String, String> __context)
            throws IceInternal.LocalExceptionWrapper;
}
