/*
 * Holds values of a fixed set of types by string key and converts them to and from bytes and
 * Android Bundles. Typed getters return a value only when it has the asked type, else a default.
 * toByteArray and fromByteArray share one format: an int entry count, then per entry a writeUTF
 * key, a one-byte tag and the value, with nested maps written recursively. Strings, byte arrays
 * and asset digests carry an int length, with -1 for null. putAssetByPath puts assets back into
 * nested maps after decoding.
 */
package speech.sdk;

import android.os.Bundle;

import com.torsazo.android.wearable.Asset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Typed key/value content of a data item or message. toByteArray writes it as a count of entries,
 * each a key and a type tag followed by the value; assets travel as their digest.
 */
public class DataMap {
    /**
     * The tags are the bytes on the wire, so renumbering one makes earlier bytes unreadable;
     * typeOf returns 0 for a value of none of these types, and such values are skipped when
     * written.
     */
    private static final int T_STRING = 1, T_INT = 2, T_LONG = 3, T_BOOLEAN = 4, T_FLOAT = 5,
            T_DOUBLE = 6, T_BYTES = 7, T_ASSET = 8, T_DATAMAP = 9, T_DATAMAP_LIST = 10,
            T_STRING_ARRAY = 11, T_LONG_ARRAY = 12, T_STRING_LIST = 13;

    /**
     * Values stay as the objects put in; each value's class, looked up by typeOf, picks its tag
     * when it is written or converted.
     */
    private final HashMap<String, Object> map = new HashMap<>();

    public DataMap() {
    }

    /**
     * Null for bytes that are no DataMap (a watch message of another form): its callers drop it.
     */
    public static DataMap fromByteArray(byte[] bytes) {
        // Any IOException, such as an unknown tag, a length or count past the end, or a truncated
        // stream, gives null rather than a partial map; bytes after the map are ignored.
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), this);
        } catch (IOException e) {
            // Writes to the in-memory stream don't fail, but writeUTF throws an IOException for a
            // key longer than 65535 encoded bytes, which surfaces here unchecked.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Takes the values of the types a DataMap holds; other values, and null ones, are left out.
     */
    public static DataMap fromBundle(Bundle bundle) {
        DataMap dataMap = new DataMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                // A nested Bundle becomes a nested DataMap, filtered the same way at each level.
                dataMap.putDataMap(key, fromBundle((Bundle) value));
            } else if (value != null && typeOf(value) != 0 && typeOf(value) != T_DATAMAP_LIST) {
                dataMap.map.put(key, value);
            }
        }
        return dataMap;
    }

    /**
     * The values as a Bundle: nested maps become Bundles and lists of maps lists of Bundles;
     * assets are left out.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof DataMap) {
                bundle.putBundle(key, ((DataMap) value).toBundle());
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (typeOf(value) == T_STRING_LIST) {
                bundle.putStringArrayList(key, (ArrayList<String>) value);
            } else if (typeOf(value) == T_DATAMAP_LIST) {
                ArrayList<Bundle> bundles = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    bundles.add(((DataMap) item).toBundle());
                }
                bundle.putParcelableArrayList(key, bundles);
            }
        }
        return bundle;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    public void putAll(DataMap dataMap) {
        map.putAll(dataMap.map);
    }

    /** The value at key when it is of type, else defaultValue. */
    private <T> T typed(String key, Class<T> type, T defaultValue) {
        Object value = map.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return typed(key, String.class, defaultValue);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return typed(key, Integer.class, defaultValue);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return typed(key, Long.class, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return typed(key, Boolean.class, defaultValue);
    }

    public void putFloat(String key, float value) {
        map.put(key, value);
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        return typed(key, Float.class, defaultValue);
    }

    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    public double getDouble(String key) {
        return typed(key, Double.class, 0d);
    }

    public void putByteArray(String key, byte[] value) {
        map.put(key, value);
    }

    public byte[] getByteArray(String key) {
        return typed(key, byte[].class, null);
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public Asset getAsset(String key) {
        return typed(key, Asset.class, null);
    }

    public void putDataMap(String key, DataMap value) {
        map.put(key, value);
    }

    public DataMap getDataMap(String key) {
        return typed(key, DataMap.class, null);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        map.put(key, value);
    }

    public ArrayList<DataMap> getDataMapArrayList(String key) {
        // Null unless the value is an ArrayList whose non-null items are all DataMaps, which
        // listOf checks before this unchecked cast.
        return (ArrayList<DataMap>) listOf(key, DataMap.class);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        map.put(key, value);
    }

    public ArrayList<String> getStringArrayList(String key) {
        return (ArrayList<String>) listOf(key, String.class);
    }

    public void putStringArray(String key, String[] value) {
        map.put(key, value);
    }

    public String[] getStringArray(String key) {
        return typed(key, String[].class, null);
    }

    public void putLongArray(String key, long[] value) {
        map.put(key, value);
    }

    public long[] getLongArray(String key) {
        return typed(key, long[].class, null);
    }

    /**
     * Puts an asset back under the path DataItemBuilder gave it: "key_@_" steps into a nested
     * map and "key_@_index_#_" into the map at that index of a list.
     */
    void putAssetByPath(String path, Asset asset) {
        int at = path.indexOf("_@_");
        if (at < 0) {
            // A path with no separator is a plain key in this map.
            putAsset(path, asset);
            return;
        }
        // Example: "a_@_2_#_pic" looks up "a" and leaves rest "2_#_pic"; if "a" holds a list of at
        // least three items, item 2 is taken and rest becomes "pic", so the asset lands under
        // "pic" in that map. For "a_@_pic" the list step is skipped and "a" must itself be a map.
        Object child = map.get(path.substring(0, at));
        String rest = path.substring(at + 3);
        int hash = rest.indexOf("_#_");
        // The index must be one or more digits; hash > 0 rules out an empty index.
        if (child instanceof List && hash > 0 && rest.substring(0, hash).matches("\\d+")) {
            List list = (List) child;
            int index = Integer.parseInt(rest.substring(0, hash));
            child = index < list.size() ? list.get(index) : null;
            rest = rest.substring(hash + 3);
        }
        // A step that reaches no DataMap, such as a missing key, an index past the end or a
        // non-map item, drops the asset without error.
        if (child instanceof DataMap) {
            ((DataMap) child).putAssetByPath(rest, asset);
        }
    }

    /**
     * Accepts an ArrayList only, as typeOf does, and allows null items; an empty list passes for
     * any type, so both list getters return it.
     */
    private List<?> listOf(String key, Class<?> type) {
        Object value = map.get(key);
        if (!(value instanceof ArrayList)) {
            return null;
        }
        for (Object item : (ArrayList<?>) value) {
            if (item != null && !type.isInstance(item)) {
                return null;
            }
        }
        return (ArrayList<?>) value;
    }

    private static int typeOf(Object value) {
        if (value instanceof String) return T_STRING;
        if (value instanceof Integer) return T_INT;
        if (value instanceof Long) return T_LONG;
        if (value instanceof Boolean) return T_BOOLEAN;
        if (value instanceof Float) return T_FLOAT;
        if (value instanceof Double) return T_DOUBLE;
        if (value instanceof byte[]) return T_BYTES;
        if (value instanceof Asset) return T_ASSET;
        if (value instanceof DataMap) return T_DATAMAP;
        if (value instanceof String[]) return T_STRING_ARRAY;
        if (value instanceof long[]) return T_LONG_ARRAY;
        // A list is tagged by its first non-null item: a String gives a string list and anything
        // else a map list, and an empty or all-null list is also a map list. Other List classes
        // and other array types give 0.
        if (value instanceof ArrayList) {
            for (Object item : (ArrayList<?>) value) {
                if (item != null) return item instanceof String ? T_STRING_LIST : T_DATAMAP_LIST;
            }
            return T_DATAMAP_LIST;
        }
        return 0;
    }

    private static void write(DataOutputStream out, DataMap dataMap) throws IOException {
        // The count uses the same skip rule as the loop below, so the number written equals the
        // entries that follow; read relies on it to know where the map ends.
        int count = 0;
        for (Object value : dataMap.map.values()) {
            if (value != null && typeOf(value) != 0) {
                count++;
            }
        }
        out.writeInt(count);
        for (String key : dataMap.map.keySet()) {
            Object value = dataMap.map.get(key);
            int type = value == null ? 0 : typeOf(value);
            if (type == 0) {
                continue;
            }
            // writeUTF uses modified UTF-8 with a 2-byte length, unlike values, which go through
            // writeString.
            out.writeUTF(key);
            out.writeByte(type);
            switch (type) {
                case T_STRING: writeString(out, (String) value); break;
                case T_INT: out.writeInt((Integer) value); break;
                case T_LONG: out.writeLong((Long) value); break;
                case T_BOOLEAN: out.writeBoolean((Boolean) value); break;
                case T_FLOAT: out.writeFloat((Float) value); break;
                case T_DOUBLE: out.writeDouble((Double) value); break;
                case T_BYTES: writeBytes(out, (byte[]) value); break;
                // An asset travels as its digest only; read rebuilds it with Asset.createFromRef,
                // and a null digest reads back as a null value.
                case T_ASSET: writeString(out, ((Asset) value).getDigest()); break;
                case T_DATAMAP: write(out, (DataMap) value); break;
                case T_STRING_ARRAY:
                    out.writeInt(((String[]) value).length);
                    for (String s : (String[]) value) writeString(out, s);
                    break;
                case T_LONG_ARRAY:
                    out.writeInt(((long[]) value).length);
                    for (long l : (long[]) value) out.writeLong(l);
                    break;
                default:
                    List<?> list = (List<?>) value;
                    out.writeInt(list.size());
                    for (Object item : list) {
                        // A null item in a map list is written as an empty map and reads back as
                        // an empty DataMap; in a string list it is written with length -1 and
                        // reads back as null.
                        if (type == T_STRING_LIST) writeString(out, (String) item);
                        else write(out, item == null ? new DataMap() : (DataMap) item);
                    }
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap dataMap = new DataMap();
        // The entry count is not bounded first: a count beyond the data ends in an EOFException
        // from the next read, which fromByteArray turns into null.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            Object value;
            switch (type) {
                case T_STRING: value = readString(in); break;
                case T_INT: value = in.readInt(); break;
                case T_LONG: value = in.readLong(); break;
                case T_BOOLEAN: value = in.readBoolean(); break;
                case T_FLOAT: value = in.readFloat(); break;
                case T_DOUBLE: value = in.readDouble(); break;
                case T_BYTES: value = readBytes(in); break;
                case T_ASSET:
                    String digest = readString(in);
                    value = digest == null ? null : Asset.createFromRef(digest);
                    break;
                case T_DATAMAP: value = read(in); break;
                case T_STRING_ARRAY: {
                    String[] array = new String[readCount(in)];
                    for (int j = 0; j < array.length; j++) array[j] = readString(in);
                    value = array;
                    break;
                }
                case T_LONG_ARRAY: {
                    long[] array = new long[readCount(in)];
                    for (int j = 0; j < array.length; j++) array[j] = in.readLong();
                    value = array;
                    break;
                }
                case T_STRING_LIST: case T_DATAMAP_LIST: {
                    int size = readCount(in);
                    ArrayList<Object> list = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) {
                        list.add(type == T_STRING_LIST ? readString(in) : read(in));
                    }
                    value = list;
                    break;
                }
                default:
                    // An unknown tag gives no way to tell the value's length, so the rest of the
                    // stream can't be parsed and the read stops.
                    throw new IOException("Unknown type " + type + " for key " + key);
            }
            // A repeated key keeps its last value.
            dataMap.map.put(key, value);
        }
        return dataMap;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        writeBytes(out, value == null ? null : value.getBytes("UTF-8"));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        return bytes == null ? null : new String(bytes, "UTF-8");
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        // -1 marks null, so a null array and an empty one stay distinct, as lengths -1 and 0.
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
            out.write(value);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        // available() here is the exact count of unread bytes in the in-memory stream, so a length
        // past the end fails before allocating: a length of 1000000 with 20 bytes left throws
        // instead of allocating a megabyte.
        if (length > in.available()) {
            throw new IOException("Length " + length + " exceeds the bytes left");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    /** A count of items read from in; each item takes at least one byte, so no more than are left. */
    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        // Every array or list item takes at least 4 bytes (a length, a long or a map's count), so
        // a count above the bytes left can't be valid and is refused before new String[count] or
        // new long[count] allocates.
        if (count < 0 || count > in.available()) {
            throw new IOException("Bad count " + count);
        }
        return count;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
