/*
 * Acts as the client-side proxy for execute. It writes the argument bytes into a two-way request,
 * blocks until the reply arrives, and reads the returned bytes. Static checkedCast and
 * uncheckedCast turn a generic proxy into a typed one, either after asking the remote object
 * whether it supports the IoHandlerSupport type or without asking. __write and __read move these
 * proxies through Ice streams, and __read wraps any non-null proxy it reads.
 */
package sacred.alliance.magic.channel.zeroc;

public final class IoHandlerSupportPrxHelper extends Ice.ObjectPrxHelperBase
        implements IoHandlerSupportPrx
{
    public byte[] execute(byte[] args)
    {
        return execute(args, null, false);
    }

    public byte[] execute(byte[] args, java.util.Map<String, String> __ctx)
    {
        return execute(args, __ctx, true);
    }

    private byte[] execute(byte[] args, java.util.Map<String, String> __ctx,
            boolean __explicitCtx)
    {
        // A context passed explicitly as null becomes an empty context in prepare; the
        // one-argument overload passes null without this flag.
        // Execute returns a value, so oneway and datagram proxies are refused here.
        __checkTwowayOnly(__execute_name);
        // The null callback means nothing is notified on completion; the result is awaited
        // synchronously below.
        IceInternal.OutgoingAsync __result = getOutgoingAsync(__execute_name, null);
        try
        {
            // Operation mode Normal is passed, so the call is not declared idempotent.
            __result.prepare(__execute_name, Ice.OperationMode.Normal, __ctx, __explicitCtx, true);
            // Parameters must be written between startWriteParams and endWriteParams, and invoke
            // runs only after they are closed.
            IceInternal.BasicStream __os = __result.startWriteParams(Ice.FormatType.DefaultFormat);
            BytesHelper.write(__os, args);
            __result.endWriteParams();
            __result.invoke();
        }
        catch (Ice.Exception __ex)
        {
            // abort records the failure on the result, so it surfaces through __wait below instead
            // of escaping here.
            __result.abort(__ex);
        }
        try
        {
            // Local exceptions, retried as the proxy allows, are thrown by __wait.
            if (!__result.__wait())
            {
                // execute declares no user exceptions, so any user exception in the reply is
                // reported as UnknownUserException carrying its name.
                try
                {
                    __result.throwUserException();
                }
                catch (Ice.UserException __ex)
                {
                    throw new Ice.UnknownUserException(__ex.ice_name(), __ex);
                }
            }
            IceInternal.BasicStream __is = __result.startReadParams();
            byte[] __ret = BytesHelper.read(__is);
            __result.endReadParams();
            return __ret;
        }
        finally
        {
            // Message buffers are handed back to the cache on both success and failure.
            __result.cacheMessageBuffers();
        }
    }

    /**
     * The same operation name is used for the two-way check, the outgoing object and the request
     * itself.
     */
    private static final String __execute_name = "execute";

    /**
     * A plain Java cast is tried first. Only when the proxy is not already typed does it make a
     * remote ice_isA call and copy the proxy into a new helper. It returns null for null input or
     * when the remote object does not support the type.
     */
    public static IoHandlerSupportPrx checkedCast(Ice.ObjectPrx __obj)
    {
        IoHandlerSupportPrx __d = null;
        if (__obj != null)
        {
            try
            {
                __d = (IoHandlerSupportPrx) __obj;
            }
            catch (ClassCastException ex)
            {
                if (__obj.ice_isA("::sacred::alliance::magic::channel::zeroc::IoHandlerSupport"))
                {
                    IoHandlerSupportPrxHelper __h = new IoHandlerSupportPrxHelper();
                    __h.__copyFrom(__obj);
                    __d = __h;
                }
            }
        }
        return __d;
    }

    /**
     * Same as the one-argument form, but the context is passed along with the remote ice_isA call.
     */
    public static IoHandlerSupportPrx checkedCast(Ice.ObjectPrx __obj,
            java.util.Map<String, String> __ctx)
    {
        IoHandlerSupportPrx __d = null;
        if (__obj != null)
        {
            try
            {
                __d = (IoHandlerSupportPrx) __obj;
            }
            catch (ClassCastException ex)
            {
                if (__obj.ice_isA("::sacred::alliance::magic::channel::zeroc::IoHandlerSupport", __ctx))
                {
                    IoHandlerSupportPrxHelper __h = new IoHandlerSupportPrxHelper();
                    __h.__copyFrom(__obj);
                    __d = __h;
                }
            }
        }
        return __d;
    }

    /**
     * The proxy is always re-targeted to the facet and checked remotely, with no local cast
     * shortcut. A missing facet yields null instead of an exception.
     */
    public static IoHandlerSupportPrx checkedCast(Ice.ObjectPrx __obj,
            String __facet)
    {
        IoHandlerSupportPrx __d = null;
        if (__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                if (__bb.ice_isA("::sacred::alliance::magic::channel::zeroc::IoHandlerSupport"))
                {
                    IoHandlerSupportPrxHelper __h = new IoHandlerSupportPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch (Ice.FacetNotExistException ex)
            {}
        }
        return __d;
    }

    /**
     * Facet variant that also passes the context to the remote ice_isA check.
     */
    public static IoHandlerSupportPrx checkedCast(Ice.ObjectPrx __obj,
            String __facet, java.util.Map<String, String> __ctx)
    {
        IoHandlerSupportPrx __d = null;
        if (__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                if (__bb.ice_isA("::sacred::alliance::magic::channel::zeroc::IoHandlerSupport", __ctx))
                {
                    IoHandlerSupportPrxHelper __h = new IoHandlerSupportPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch (Ice.FacetNotExistException ex)
            {}
        }
        return __d;
    }

    /**
     * No remote check is made, so any non-null proxy is returned as typed even if the object does
     * not support the type.
     */
    public static IoHandlerSupportPrx uncheckedCast(Ice.ObjectPrx __obj)
    {
        IoHandlerSupportPrx __d = null;
        if (__obj != null)
        {
            try
            {
                __d = (IoHandlerSupportPrx) __obj;
            }
            catch (ClassCastException ex)
            {
                IoHandlerSupportPrxHelper __h = new IoHandlerSupportPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * It always builds a new helper aimed at the facet, without checking that the facet exists.
     */
    public static IoHandlerSupportPrx uncheckedCast(Ice.ObjectPrx __obj,
            String __facet)
    {
        IoHandlerSupportPrx __d = null;
        if (__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            IoHandlerSupportPrxHelper __h = new IoHandlerSupportPrxHelper();
            __h.__copyFrom(__bb);
            __d = __h;
        }
        return __d;
    }

    public static void __write(IceInternal.BasicStream __os,
            IoHandlerSupportPrx v)
    {
        __os.writeProxy(v);
    }

    public static IoHandlerSupportPrx __read(IceInternal.BasicStream __is)
    {
        Ice.ObjectPrx proxy = __is.readProxy();
        if (proxy != null)
        {
            IoHandlerSupportPrxHelper result = new IoHandlerSupportPrxHelper();
            result.__copyFrom(proxy);
            return result;
        }
        return null;
    }
}
