/*
 * Converts parsed JSON text, or a value that is already built, into an instance of a requested
 * Java type by trying a fixed, ordered list of Serializer converters. parse trims the text, wraps
 * bracketed input in a JsonArray or JsonObject, and passes anything else through as the raw
 * string. convert then offers the value to each converter whose canHandle accepts the target's raw
 * class.
 */
package speech.sdk;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class JsonDecoder {
    /**
     * Order matters here. convert walks this list front to back and the first non-null result
     * wins, so ReflectiveSerializer, added last, is reached only when every earlier converter
     * either declined the type or returned null.
     */
    static List<Serializer> converters;

    static {
        converters = new ArrayList<>();
        Serializer converter;

        converter = new PrimitiveTypeAdapter();
        converters.add(converter);

        converter = new EnumTypeAdapter();
        converters.add(converter);

        converter = new DateTypeAdapter();
        converters.add(converter);

        converter = new MapSerializer();
        converters.add(converter);

        converter = new ObjectSerializer();
        converters.add(converter);

        converter = new CollectionSerializer();
        converters.add(converter);

        converter = new ArrayAdapter();
        converters.add(converter);

        converter = new ReflectiveSerializer();
        converters.add(converter);
    }

    public static final <T> T convert(Object fromValue, Type toType) {

        for (Serializer converter : converters) {
            Class<?> clazz = TypeHelper.toRawClass(toType);
            if (converter.canHandle(clazz)) {

                Object toValue = converter.deserialize(fromValue, toType);
                // A null result is not final: the loop moves on to the next converter, and null
                // comes back only when none of them produce a value.
                if (toValue != null) {
                    return (T) toValue;
                }
            }
        }

        return null;
    }

    public static final Object parse(String src, Type toType) {
        // The empty check runs before trimming, so a whitespace-only string is not caught here and
        // reaches convert as an empty raw string.
        if (src == null || src.length() == 0) {
            return null;
        }
        src = src.trim();
        Object root;
        if (src.startsWith("[") && src.endsWith("]")) {
            root = new JsonArray(src);
        } else if (src.startsWith("{") && src.endsWith("}")) {
            root = new JsonObject(src);
        } else {
            Object result = src;
            return convert(result, toType);
        }
        return convert(root, toType);
    }
}
