/*
 * Servant type combining Ice.Object with both forms of the asynchronous execute operation.
 */
package sacred.alliance.magic.channel.zeroc;

public interface IoHandlerSupport extends
        Ice.Object, _IoHandlerSupportOperations, _IoHandlerSupportOperationsNC
{
}
