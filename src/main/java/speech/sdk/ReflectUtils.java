/*
 * Looks up methods and fields by name. It searches public members first, including inherited ones,
 * then the declared members of the class and each superclass in turn, and makes the member it
 * finds accessible.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
    public static Method findMethod(@NonNull Class<?> clazz, @NonNull String name,
            Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException notPublic) {
            // Fall back to declared (possibly non-public) methods up the class hierarchy.
            Class target = clazz;
            while (target != null) {
                try {
                    // The most derived class is searched first, so an override there wins over a
                    // superclass version; interfaces are not searched in this loop.
                    Method method = target.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException notDeclared) {
                    target = target.getSuperclass();
                }
            }
            // Reached once Object has been checked and no class in the chain declares the method.
            throw new NoSuchMethodException(name + " not found");
        }
    }

    public static Field findField(@NonNull Class<?> clazz, @NonNull String name) throws NoSuchFieldException {
        try {
            return clazz.getField(name);
        } catch (NoSuchFieldException notPublic) {
            // Fall back to declared (possibly non-public) fields up the class hierarchy.
            Class classToInspect = clazz;
            while (classToInspect != null) {
                try {
                    Field field = classToInspect.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException notDeclared) {
                    classToInspect = classToInspect.getSuperclass();
                }
            }
            // Same walk as findMethod; thrown when no class up to Object declares the field.
            throw new NoSuchFieldException(name + " not found");
        }
    }
}
