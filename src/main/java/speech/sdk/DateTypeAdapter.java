/*
 * Converts a Date to its epoch milliseconds as a Long and back; canHandle accepts Date and any
 * subclass of it.
 */
package speech.sdk;

import java.lang.reflect.Type;
import java.util.Date;

public final class DateTypeAdapter
        implements Serializer, Deserializer
{

    @Override
    public final Object serialize(Object obj)
    {
        return Long.valueOf(((Date)obj).getTime());
    }

    @Override
    public final Object deserialize(Object o, Type type)
    {
        // Always yields a plain Date, whatever subclass was serialized.
        return new Date(((Long)o).longValue());
    }

    @Override
    public final boolean canHandle(Class<?> c)
    {
        return Date.class.isAssignableFrom(c);
    }
}
