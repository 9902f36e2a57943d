package sacred.alliance.magic.channel.zeroc;

/**
 * Completes one asynchronous execute dispatch on the server side. ice_response marshals the reply
 * bytes and sends the response. A local exception while marshalling is reported through
 * __exception instead, and no response is sent.
 */
final class _AMD_IoHandlerSupport_execute extends IceInternal.IncomingAsync
        implements AMD_IoHandlerSupport_execute
{
    public _AMD_IoHandlerSupport_execute(IceInternal.Incoming in)
    {
        super(in);
    }

    public void ice_response(byte[] __ret)
    {
        // Nothing is written unless __validateResponse accepts this response.
        if (__validateResponse(true))
        {
            try
            {
                IceInternal.BasicStream __os = __startWriteParams(Ice.FormatType.DefaultFormat);
                BytesHelper.write(__os, __ret);
                __endWriteParams(true);
            }
            catch (Ice.LocalException ex)
            {
                __exception(ex);
                return;
            }
            __response();
        }
    }
}
