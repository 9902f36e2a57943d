/*
 * Routes incoming Ice requests by operation name. __dispatch finds the name in the sorted __all
 * table and calls the matching static handler. ___execute unmarshals the byte array and calls the
 * subclass's execute_async with a callback that carries the reply back later. The type-id methods
 * all answer from __ids.
 */
package sacred.alliance.magic.channel.zeroc;

/**
 * Servant base: answers the Ice object operations and dispatches execute to execute_async with
 * an AMD callback.
 */
public abstract class _IoHandlerSupportDisp extends Ice.ObjectImpl implements IoHandlerSupport
{
    /**
     * Kept sorted because ice_isA uses binarySearch; index 1 is this interface's own id.
     */
    public static final String[] __ids =
    {
        "::Ice::Object",
        "::sacred::alliance::magic::channel::zeroc::IoHandlerSupport"
    };

    public boolean ice_isA(String s)
    {
        return java.util.Arrays.binarySearch(__ids, s) >= 0;
    }

    public boolean ice_isA(String s, Ice.Current __current)
    {
        return java.util.Arrays.binarySearch(__ids, s) >= 0;
    }

    public String[] ice_ids()
    {
        return __ids;
    }

    public String[] ice_ids(Ice.Current __current)
    {
        return __ids;
    }

    public String ice_id()
    {
        return __ids[1];
    }

    public String ice_id(Ice.Current __current)
    {
        return __ids[1];
    }

    public static String ice_staticId()
    {
        return __ids[1];
    }

    public final void execute_async(AMD_IoHandlerSupport_execute __cb, byte[] args)
    {
        // A local call has no Ice.Current, so null is passed for it.
        execute_async(__cb, args, null);
    }

    public static Ice.DispatchStatus ___execute(IoHandlerSupport __obj, IceInternal.Incoming __inS, Ice.Current __current)
    {
        // Rejects the call if the client invoked it with a mode other than Normal.
        __checkMode(Ice.OperationMode.Normal, __current.mode);
        IceInternal.BasicStream __is = __inS.startReadParams();
        byte[] args = BytesHelper.read(__is);
        __inS.endReadParams();
        _AMD_IoHandlerSupport_execute __cb = new _AMD_IoHandlerSupport_execute(__inS);
        try
        {
            // Anything thrown before the servant answers is sent back through the callback:
            // exceptions via ice_exception and Errors via __error.
            __obj.execute_async(__cb, args, __current);
        }
        catch (java.lang.Exception ex)
        {
            __cb.ice_exception(ex);
        }
        catch (java.lang.Error ex)
        {
            __cb.__error(ex);
        }
        // DispatchAsync tells Ice that the reply comes from the callback, not from this return.
        return Ice.DispatchStatus.DispatchAsync;
    }

    /**
     * Must stay sorted, because the case numbers in __dispatch are positions in this array, so
     * adding a name shifts them.
     */
    private final static String[] __all =
    {
        "execute",
        "ice_id",
        "ice_ids",
        "ice_isA",
        "ice_ping"
    };

    public Ice.DispatchStatus __dispatch(IceInternal.Incoming in, Ice.Current __current)
    {
        int pos = java.util.Arrays.binarySearch(__all, __current.operation);
        switch (pos)
        {
            case 0:
                return ___execute(this, in, __current);
            case 1:
                return ___ice_id(this, in, __current);
            case 2:
                return ___ice_ids(this, in, __current);
            case 3:
                return ___ice_isA(this, in, __current);
            case 4:
                return ___ice_ping(this, in, __current);
            default:
                // binarySearch gives a negative index for an unknown name, which lands here.
                throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
        }
    }
}
