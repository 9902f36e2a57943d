/*
 * Mutable box that carries one byte array through its public value field.
 */
package sacred.alliance.magic.channel.zeroc;

public final class BytesHolder
{
    public BytesHolder()
    {
    }
    
    public BytesHolder(byte[] value)
    {
        this.value = value;
    }

    public byte[] value;
}
