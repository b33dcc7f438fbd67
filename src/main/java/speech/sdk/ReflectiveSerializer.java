/*
 * Converts objects to and from maps by reflection over declared fields, walking from the concrete
 * class up through each superclass and stopping at Object. toMap puts non-null field values,
 * converted by JsonEncoder, into a TreeMap, so keys come out sorted. fromMap builds the target
 * with its no-argument constructor and sets each field whose name is a key of the JsonMap. Every
 * throwable is rethrown unwrapped through sneakyThrow, and supports accepts any type.
 */
package speech.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public final class ReflectiveSerializer implements Serializer, Deserializer {

  @Override
  public Object toMap(Object object) {
    try {
      Object objField;
      Map<String, Object> map = new TreeMap<>();

      Class cls = object.getClass();
      while (true) {
        // Static fields are included too, because getDeclaredFields returns them.
        Field[] fields = cls.getDeclaredFields();
        if (cls.equals(Object.class)) {
          return map;
        }

        if (fields != null && fields.length > 0) {
          for (Field field : fields) {
            boolean access;
            objField = null;

            // Skips the enclosing-instance field of an inner class, so the outer object is not
            // serialized.
            if (field != null && object != null
                && !"this$0".equals(field.getName())) {
              access = field.isAccessible();
              field.setAccessible(true);
              Object val = field.get(object);

              // Fields holding null are left out of the map.
              if (val != null) {
                field.setAccessible(access);
                objField = JsonEncoder.convert(val);
              }
            }

            if (objField != null) {
              String key = field.getName();
              // A superclass field with the same name as a subclass field is visited later and
              // overwrites the key; if both declare "id", the superclass value wins.
              map.put(key, objField);
            }

          }
        }
        cls = cls.getSuperclass();
      }
    } catch (Throwable t) {
      throw ReflectiveSerializer.<RuntimeException>sneakyThrow(t);
    }
  }

  @Override
  public Object fromMap(Object src, Type destType) {
    try {
      Object obj = null;
      // Any source that is not exactly a JsonMap yields null. destType must be a plain Class,
      // because the cast fails for parameterized types.
      if (src.getClass().equals(JsonMap.class)) {
        JsonMap map = (JsonMap) src;
        Class clsType = (Class) destType;
        obj = clsType.newInstance();

        while (!clsType.equals(Object.class)) {
          Field[] fileds = clsType.getDeclaredFields();
          if (fileds != null && fileds.length > 0) {
            for (Field field : fileds) {
              String fieldName = field.getName();
              Type type = field.getGenericType();
              // Fields with no matching key keep their constructor defaults; same-named fields at
              // different levels all receive the same map value.
              if (map.containsKey(fieldName)) {
                Object val = map.get(fieldName);
                field.setAccessible(true);
                Object fieldVal = JsonDecoder.convert(val, type);
                field.set(obj, fieldVal);
              }
            }
          }
          clsType = clsType.getSuperclass();
        }
      }
      return obj;
    } catch (Throwable t) {
      throw ReflectiveSerializer.<RuntimeException>sneakyThrow(t);
    }
  }

  @Override
  public boolean supports(Class<?> type) {
    return true;
  }

  // Rethrows any throwable, checked ones included, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
