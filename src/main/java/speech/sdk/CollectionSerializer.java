/*
 * Converts between Java collections and a JSON array form. serialize walks any Iterable and
 * encodes each element through JsonEncoder.toJson into a new list. deserialize accepts only a
 * JsonArrayNode, builds an empty collection that fits the requested raw type, then converts each
 * array element to the declared element type through JsonDecoder.convert. supportsType accepts
 * every Collection subtype, so decoding depends on the generic type argument to know the element
 * type.
 */
package speech.sdk;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public final class CollectionSerializer implements Serializer, Deserializer {
    /**
     * Picks a concrete collection by testing, in a fixed order, which known implementation the
     * declared type can hold. For example, Collection and Set both match HashSet first, List
     * matches ArrayList, and SortedSet skips HashSet and LinkedHashSet and matches TreeSet. Any
     * other type is built with its no-argument constructor, and a failure there becomes
     * IllegalArgumentException.
     */
    private static Collection<Object> createCollection(Class<?> type, Type genericType) {
        Collection<Object> col;
        // AbstractCollection is checked by itself first because HashSet is also an
        // AbstractCollection and would otherwise be chosen.
        if (type == AbstractCollection.class) {
            col = new ArrayList<>();
        } else if (type.isAssignableFrom(HashSet.class)) {
            col = new HashSet<>();
        } else if (type.isAssignableFrom(LinkedHashSet.class)) {
            col = new LinkedHashSet<>();
        } else if (type.isAssignableFrom(TreeSet.class)) {
            col = new TreeSet<>();
        } else if (type.isAssignableFrom(ArrayList.class)) {
            col = new ArrayList<>();
        } else if (type.isAssignableFrom(EnumSet.class)) {
            Type elementType;
            if (genericType instanceof ParameterizedType) {
                elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            } else {
                elementType = Object.class;
            }
            col = EnumSet.noneOf((Class) elementType);
        } else {
            try {
                col = (Collection<Object>) type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("create instane error, class " + type.getName());
            }
        }
        return col;
    }

    @Override
    public final Object serialize(Object src) {
        // Elements are encoded one by one in the source iterator's order.
        Iterable<Object> src2 = (Iterable<Object>) src;
        List<Object> array = new ArrayList<Object>();
        for (Iterator<Object> it = src2.iterator(); it.hasNext(); ) {
            Object o = it.next();
            array.add(JsonEncoder.toJson(o));
        }
        return array;
    }

    @Override
    public final Object deserialize(Object json, Type type) {
        // Only an exact JsonArrayNode is accepted; any other input, subclasses included, yields
        // null rather than an exception.
        if (!json.getClass().equals(JsonArrayNode.class)) {
            return null;
        }

        Class<?> clazz = TypeUtils.getRawClass(type);

        JsonArrayNode jsonArray = (JsonArrayNode) json;
        Collection<Object> collection = createCollection(clazz, type);

        // The element type is the first type argument, so a plain Class such as ArrayList.class is
        // rejected even though a collection was already built for it.
        Type elemType;
        if (type instanceof ParameterizedType) {
            elemType = ((ParameterizedType) type).getActualTypeArguments()[0];
        } else {
            throw new IllegalArgumentException("Does not support the implement for generics.");
        }

        // Elements are added in array order; a set target drops duplicates and a TreeSet reorders
        // them.
        for (int i = 0; i < jsonArray.size(); i++) {
            Object instance = JsonDecoder.convert(jsonArray.get(i), elemType);
            collection.add(instance);
        }

        return collection;
    }

    @Override
    public final boolean supportsType(Class<?> clazz) {
        return Collection.class.isAssignableFrom(clazz);
    }
}
