/*
 * Client proxy for execute: sends bytes and returns reply bytes, optionally with a request
 * context.
 */
package sacred.alliance.magic.channel.zeroc;

public interface IoHandlerSupportPrx extends Ice.ObjectPrx
{
    public byte[] execute(byte[] args);

    public byte[] execute(byte[] args, java.util.Map<String, String> __ctx);
}
