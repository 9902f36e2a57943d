/*
 * Both directions go straight to the Ice stream's byte-sequence calls, so the writer and the
 * reader must agree on this one type.
 */
package sacred.alliance.magic.channel.zeroc;

/**
 * Marshals the byte sequence that execute takes and returns.
 */
public final class BytesHelper
{
    public static void write(IceInternal.BasicStream __os, byte[] __v)
    {
        __os.writeByteSeq(__v);
    }

    public static byte[] read(IceInternal.BasicStream __is)
    {
        return __is.readByteSeq();
    }
}
