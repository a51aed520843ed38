/*
 * Record helpers that store long text split between a plain field and its _tag companion, list
 * every field name of an entity's metadata with entry fields included, and check that a basedata
 * type has number and name properties.
 */
package kd.hrmp.hric.common.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象工具
 */
public class HricDynamicObjectUtils {

    /**
     * Longest text the plain field holds; the whole text goes to field_tag.
     */
    private static final int BIG_TEXT_LENGTH = 255;

    /**
     * A 300-character text puts its first 255 characters in field and all 300 in field + "_tag",
     * while null goes into both fields unchanged.
     */
    public static void setBigText(DynamicObject dy, String field, String text) {
        dy.set(field, text != null && text.length() > BIG_TEXT_LENGTH ? text.substring(0, BIG_TEXT_LENGTH) : text);
        dy.set(field + "_tag", text);
    }

    public static void clearBigText(DynamicObject dy, String field) {
        // Writes empty text into both the field and its _tag companion.
        setBigText(dy, field, "");
    }

    /**
     * All fields of the entity's page: its own fields, then entry fields as entry.field.
     */
    public static String getFieldByPage(String entityNumber) {
        // Example: the properties number and name plus an entry entryentity with fields a and b
        // give number,name,entryentity.a,entryentity.b.
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream().map(p -> {
            if (p instanceof EntryProp) {
                return ((EntryProp) p).getItemType().getProperties().stream()
                        .map(it -> p.getName() + "." + it.getName()).collect(Collectors.joining(","));
            }
            return p.getName();
        }).collect(Collectors.joining(","));
    }

    public static boolean entityContainsNumberAndName(BasedataEntityType entityType) {
        IDataEntityProperty number = entityType.findProperty("number");
        IDataEntityProperty name = entityType.findProperty("name");
        // A null from findProperty, or a property of another kind, fails the instanceof check, so
        // true needs both to be a DynamicProperty.
        return number instanceof DynamicProperty && name instanceof DynamicProperty;
    }
}
