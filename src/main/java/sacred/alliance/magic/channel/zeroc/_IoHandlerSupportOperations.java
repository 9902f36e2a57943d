package sacred.alliance.magic.channel.zeroc;

/**
 * Asynchronous execute operation whose signature includes the Ice.Current describing the incoming
 * call.
 */
public interface _IoHandlerSupportOperations
{
    void execute_async(AMD_IoHandlerSupport_execute __cb, byte[] args,
            Ice.Current __current);
}
