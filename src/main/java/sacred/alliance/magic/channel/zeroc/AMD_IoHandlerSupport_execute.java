/*
 * Callback contract for one asynchronous execute call: deliver reply bytes or an exception.
 */
package sacred.alliance.magic.channel.zeroc;

public interface AMD_IoHandlerSupport_execute
{
    public void ice_response(byte[] __ret);

    public void ice_exception(java.lang.Exception ex);
}
