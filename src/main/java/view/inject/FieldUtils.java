/*
 * Collects the fields declared by a class and by every superclass, private ones included, with the
 * subclass's own fields first.
 */
package view.inject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FieldUtils {

    public static List<Field> getAllFields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            list.add(f);
        }

        // Recursion stops at Object, or at a type with no superclass such as an interface.
        if (clazz != Object.class && clazz.getSuperclass() != null) {
            list.addAll(getAllFields(clazz.getSuperclass()));
        }

        return list;
    }

}
