package sacred.alliance.magic.channel.zeroc;

public final class _IoHandlerSupportDelD extends Ice._ObjectDelD implements
        _IoHandlerSupportDel
{
    public byte[] execute(byte[] args, java.util.Map<String, String> __ctx)
            throws IceInternal.LocalExceptionWrapper
    {
        // Collocated dispatch of execute is refused; callers get a
        // CollocationOptimizationException.
        throw new Ice.CollocationOptimizationException();
    }

}
