package sacred.alliance.magic.channel.zeroc;

/**
 * Mutable box holding one IoHandlerSupport proxy, set through the constructor or the public field.
 */
public final class IoHandlerSupportPrxHolder
{
    public IoHandlerSupportPrxHolder()
    {
    }
    
    public IoHandlerSupportPrxHolder(IoHandlerSupportPrx value)
    {
        this.value = value;
    }

    public IoHandlerSupportPrx value;
}
