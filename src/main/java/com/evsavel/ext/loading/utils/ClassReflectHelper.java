/*
 * Finds a method by name and parameter types on an object's class or any superclass, including
 * non-public ones, and invokes it reflectively. The three invoke helpers all funnel into
 * invokeMethodWithArgs, which looks the method up, makes it accessible and calls it, rethrowing
 * any failure wrapped in RuntimeException.
 */
package com.evsavel.ext.loading.utils;

import java.lang.reflect.Method;

/**
 * A helper class for object's reflection.
 */
public class ClassReflectHelper {
    /**
     * Searches this class's declared methods first, then its public ones including inherited ones,
     * then repeats the search on the superclass. Returns null once it reaches a class with no
     * superclass.
     */
    public static Method findMethod(Class clazz, String method, Class[] parameterTypes) throws Exception {
        try {
            return clazz.getDeclaredMethod(method, parameterTypes);
        } catch (NoSuchMethodException e) {

            try {
                return clazz.getMethod(method, parameterTypes);
            } catch (NoSuchMethodException ex) {
                if (clazz.getSuperclass() == null) {
                    return null;
                } else {

                    return findMethod(clazz.getSuperclass(), method, parameterTypes);
                }
            }
        }
    }

    public static Object invokeMethod(Object object, String method) {
        return invokeMethodWithArgs(object, method, new Class[0], new Object[0]);
    }

    public static Object invokeMethodWithTypes(Object object, String method, Class[] types) {
        return invokeMethodWithArgs(object, method, types, new Object[0]);
    }

    public static Object invokeMethodWithArgs(Object object, String method, Class[] types, Object[] args) {
        try {
            Method m = findMethod(object.getClass(), method, types);
            // 允许调用非public方法
            m.setAccessible(true);
            return m.invoke(object, args);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
