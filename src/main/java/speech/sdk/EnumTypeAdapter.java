/*
 * Converts enum values to and from their constant names: accepts takes any enum class, serialize
 * returns name(), and deserialize calls Enum.valueOf on the target type, which throws
 * IllegalArgumentException for an unknown name.
 */
package speech.sdk;

import java.lang.reflect.Type;

public final class EnumTypeAdapter
  implements Serializer, Deserializer
{
  @Override
  public final Object serialize(Object value)
  {
    return ((Enum)value).name();
  }

  @Override
  public final Object deserialize(Object value, Type type)
  {
    return Enum.valueOf((Class)type, value.toString());
  }

  @Override
  public final boolean accepts(Class<?> clazz)
  {
    return Enum.class.isAssignableFrom(clazz);
  }
}
