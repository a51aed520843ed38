/*
 * Stand-in for the host platform's metadata cache. An entity's metadata is read from the H2
 * schema: entity E lives in table t_E with key fid, and column fxxx is property xxx. A column
 * remark 'ref:X' makes a base data reference to X; columns of t_E_l are localized; a table
 * remarked 'entry:E.key' holds entry rows and one remarked 'mulbasedata:E.key:X' a multi base data
 * reference to X.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number.toLowerCase(), EntityMetadataCache::build);
    }

    private static MainEntityType build(String number) {
        String table = "t_" + number;
        List<String[]> columns = columns(table);
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("entity not found: " + number);
        }
        // Every entity, whatever its kind, is built as a BasedataEntityType in this stub, unlike
        // the platform, where only base data entities have that type.
        BasedataEntityType type = new BasedataEntityType(number, table);
        addColumns(type, columns, "fid", "id");
        List<String[]> localeColumns = columns(table + "_l");
        if (!localeColumns.isEmpty()) {
            type.setLocaleTable(table + "_l");
            for (String[] col : localeColumns) {
                if (!col[0].matches("fpkid|fid|flocaleid")) {
                    type.addProperty(new DynamicProperty(col[0].substring(1), col[0], true));
                }
            }
        }
        List<String[]> tables = DB.query("select lower(table_name), remarks from information_schema.tables "
                + "where table_schema = 'PUBLIC' and (remarks like ? or remarks like ?)",
                new Object[]{"entry:" + number + ".%", "mulbasedata:" + number + ".%"}, rs -> {
                    List<String[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new String[]{rs.getString(1), rs.getString(2)});
                    }
                    return list;
                });
        for (String[] t : tables) {
            String[] parts = t[1].substring(t[1].indexOf('.') + 1).split(":");
            if (t[1].startsWith("entry:")) {
                DynamicObjectType itemType = new DynamicObjectType(parts[0], t[0], "fentryid");
                addColumns(itemType, columns(t[0]), "fentryid", "fid");
                type.addProperty(new EntryProp(parts[0], itemType));
            } else {
                type.addProperty(new MulBasedataProp(parts[0], t[0], parts[1]));
            }
        }
        return type;
    }

    private static void addColumns(DynamicObjectType type, List<String[]> columns, String pk, String skip) {
        for (String[] col : columns) {
            if (col[0].equals(skip)) {
                continue;
            }
            String name = col[0].equals(pk) ? "id" : col[0].substring(1);
            if (col[1] != null && col[1].startsWith("ref:")) {
                type.addProperty(new BasedataProp(name, col[0], col[1].substring(4)));
            } else {
                type.addProperty(new DynamicProperty(name, col[0], false));
            }
        }
    }

    private static List<String[]> columns(String table) {
        return DB.query("select lower(column_name), remarks from information_schema.columns "
                + "where table_schema = 'PUBLIC' and lower(table_name) = ? order by ordinal_position",
                new Object[]{table.toLowerCase()}, rs -> {
                    List<String[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new String[]{rs.getString(1), rs.getString(2)});
                    }
                    return list;
                });
    }
}
