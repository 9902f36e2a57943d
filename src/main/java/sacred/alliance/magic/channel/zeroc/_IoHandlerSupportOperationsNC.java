package sacred.alliance.magic.channel.zeroc;

/**
 * The same asynchronous execute operation, without the Ice.Current parameter.
 */
public interface _IoHandlerSupportOperationsNC
{
    void execute_async(AMD_IoHandlerSupport_execute __cb, byte[] args);
}
