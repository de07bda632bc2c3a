/*
 * Reads a public static int field by name through reflection and wraps lookup failures in
 * IllegalArgumentException.
 */
package com.fenvalix.ddc.util;

/**
 * Looks up resource ids by name in a generated R class, e.g. R.drawable.class.
 */
public class ResourceUtil {

    /**
     * Throws an unchecked exception when there is no resource of that name.
     */
    public static int getResourceByName(Class<?> resourceClass, String name) {
        try {
            // getInt(null) reads the static field, and the name must match exactly, case included.
            return resourceClass.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No resource " + resourceClass.getSimpleName() + "." + name, e);
        }
    }
}
