package com.jb.smartkit.smartdatabase.utils;

import java.lang.reflect.Constructor;

public class LibUtils {

    /**
     * Creates a new instance through the class's no-argument constructor, a non-public one too
     *
     * @param cls
     * @return
     */
    public static Object createInstanceOf(Class<?> cls) {

        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            // This also reaches private constructors.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // Any failure, such as no no-argument constructor or an abstract class, becomes an
            // unchecked exception naming the class.
            throw new RuntimeException("Cannot create an instance of " + cls.getName(), e);
        }
    }
}
