/*
 * Static helpers that turn loosely typed values, such as field values read from records, into
 * strings, booleans and integers, and copy an array of records into a list that can grow.
 */
package kd.hrmp.hric.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 类型转换
 */
public class ConvertUtils {

    /**
     * Null stays null rather than becoming the text "null".
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * true for Boolean.TRUE, "true" and "1"; false for everything else, null included.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // The text is trimmed before comparing, so " TRUE " gives true and " 1 " gives true.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * Null or blank gives null.
     */
    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text is trimmed first, so " 42 " gives 42, and text that is not a whole number throws
        // NumberFormatException; a Long or Double is narrowed by intValue on the line above.
        return value == null || value.toString().trim().isEmpty() ? null : Integer.valueOf(value.toString().trim());
    }

    public static List<DynamicObject> transferArrayToList(DynamicObject[] dys) {
        // The result is a new ArrayList, so elements can be added or removed, which the fixed-size
        // view from Arrays.asList would refuse; a null array throws NullPointerException.
        return new ArrayList<>(Arrays.asList(dys));
    }
}
