/*
 * Stand-in for the host platform's data service: loads, counts, saves and deletes entity rows on
 * the embedded H2 database, turning QFilters into SQL with bound values. Loads read every column
 * of the entity (the select list is not narrowed), with references, entries, multi base data and
 * localized values; the "FromCache" reads go straight to the database.
 */
package kd.bos.servicehelper;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, 0, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return load(entity, selectProperties, filters, orderBy, 0, top);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select * from ").append(type.getAlias())
                .append(" where ").append(where(type, filters, params)).append(orderBy(type, orderBy));
        if (pageSize >= 0) {
            sql.append(" limit ").append(pageSize).append(" offset ").append((long) pageIndex * pageSize);
        }
        return readObjects(type, sql.toString(), params.toArray(), new HashMap<>()).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        Arrays.stream(load(entity, selectProperties, filters)).forEach(dy -> map.put(dy.getPkValue(), dy));
        return map;
    }

    public static int count(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        String sql = "select count(1) from " + type.getAlias() + " where " + where(type, filters, params);
        return DB.query(sql, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public static Object[] save(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject dy : objects) {
                    ids.add(saveOne(dy.getDataEntityType(), dy, null));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return ids.toArray();
    }

    public static int delete(String entity, Object[] pks) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        int deleted = 0;
        for (Object pk : pks) {
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                    DB.execute("delete from " + p.getAlias() + " where fid = ?", new Object[]{pk});
                }
            }
            if (type.getLocaleTable() != null) {
                DB.execute("delete from " + type.getLocaleTable() + " where fid = ?", new Object[]{pk});
            }
            deleted += DB.execute("delete from " + type.getAlias() + " where fid = ?", new Object[]{pk});
        }
        return deleted;
    }

    public static int deleteByFilter(String entity, QFilter[] filters) {
        Object[] pks = Arrays.stream(load(entity, "id", filters)).map(DynamicObject::getPkValue).toArray();
        return delete(entity, pks);
    }

    private static Object saveOne(DynamicObjectType type, DynamicObject dy, Object parentId) {
        Object pk = dy.get("id");
        boolean exists = false;
        if (pk == null || "0".equals(pk.toString()) || pk.toString().trim().isEmpty()) {
            pk = ID.genLongId();
            dy.set("id", pk);
        } else if (parentId == null) {
            exists = DB.query("select 1 from " + type.getAlias() + " where fid = ?", new Object[]{pk}, ResultSet::next);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<DynamicProperty> children = new ArrayList<>();
        List<DynamicProperty> localized = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                children.add(p);
            } else if (p.isLocalized()) {
                localized.add(p);
            } else if (!"id".equals(p.getName())) {
                columns.add(p.getAlias());
                values.add(toColumnValue(dy.get(p.getName())));
            }
        }
        if (exists) {
            values.add(pk);
            DB.execute("update " + type.getAlias() + " set " + columns.stream().map(c -> c + " = ?")
                    .collect(Collectors.joining(", ")) + " where fid = ?", values.toArray());
        } else {
            columns.add(0, type.getPkColumn());
            values.add(0, pk);
            if (parentId != null) {
                columns.add("fid");
                values.add(parentId);
            }
            DB.execute("insert into " + type.getAlias() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        if (!localized.isEmpty()) {
            String locale = RequestContext.get().getLang().toString();
            DB.execute("delete from " + type.getLocaleTable() + " where fid = ? and flocaleid = ?", new Object[]{pk, locale});
            List<Object> localeValues = new ArrayList<>(Arrays.asList(ID.genLongId(), pk, locale));
            localized.forEach(p -> localeValues.add(toColumnValue(dy.get(p.getName()))));
            DB.execute("insert into " + type.getLocaleTable() + " (fpkid, fid, flocaleid, "
                    + localized.stream().map(DynamicProperty::getAlias).collect(Collectors.joining(", ")) + ") values ("
                    + String.join(", ", Collections.nCopies(localeValues.size(), "?")) + ")", localeValues.toArray());
        }
        for (DynamicProperty p : children) {
            DB.execute("delete from " + p.getAlias() + " where fid = ?", new Object[]{pk});
            for (DynamicObject item : dy.getDynamicObjectCollection(p.getName())) {
                if (p instanceof EntryProp) {
                    saveOne(((EntryProp) p).getItemType(), item, pk);
                } else {
                    Object refId = item.get("fbasedataid_id") != null ? item.get("fbasedataid_id")
                            : toColumnValue(item.get("fbasedataid"));
                    DB.execute("insert into " + p.getAlias() + " (fpkid, fid, fbasedataid) values (?, ?, ?)",
                            new Object[]{ID.genLongId(), pk, refId});
                }
            }
        }
        return pk;
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static List<DynamicObject> readObjects(DynamicObjectType type, String sql, Object[] params,
                                                   Map<String, DynamicObject> refCache) {
        List<Map<String, Object>> rows = DB.query(sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), value instanceof Clob
                            ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value);
                }
                list.add(row);
            }
            return list;
        });
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject dy = new DynamicObject(type);
            Object pk = row.get(type.getPkColumn());
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof BasedataProp) {
                    dy.set(p.getName(), loadRef(((BasedataProp) p).getComplexType(), row.get(p.getAlias()), refCache));
                } else if (p instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) p).getItemType();
                    DynamicObjectCollection items = dy.getDynamicObjectCollection(p.getName());
                    items.addAll(readObjects(itemType, "select * from " + p.getAlias() + " where fid = ?"
                            + (itemType.findProperty("seq") != null ? " order by fseq" : ""), new Object[]{pk}, refCache));
                } else if (p instanceof MulBasedataProp) {
                    DynamicObjectCollection items = dy.getDynamicObjectCollection(p.getName());
                    List<Object> refIds = DB.query("select fbasedataid from " + p.getAlias() + " where fid = ?",
                            new Object[]{pk}, rs -> {
                                List<Object> ids = new ArrayList<>();
                                while (rs.next()) {
                                    ids.add(rs.getObject(1));
                                }
                                return ids;
                            });
                    for (Object refId : refIds) {
                        DynamicObject item = new DynamicObject();
                        item.set("fbasedataid_id", refId);
                        item.set("fbasedataid", loadRef(((MulBasedataProp) p).getComplexType(), refId, refCache));
                        items.add(item);
                    }
                } else if (!p.isLocalized()) {
                    dy.set(p.getName(), row.get(p.getAlias()));
                }
            }
            if (type.getLocaleTable() != null) {
                DB.query("select * from " + type.getLocaleTable() + " where fid = ? and flocaleid = ?",
                        new Object[]{pk, RequestContext.get().getLang().toString()}, rs -> {
                            if (rs.next()) {
                                type.getProperties().stream().filter(DynamicProperty::isLocalized)
                                        .forEach(p -> {
                                            try {
                                                dy.set(p.getName(), rs.getString(p.getAlias()));
                                            } catch (Exception e) {
                                                throw new IllegalStateException(e);
                                            }
                                        });
                            }
                            return null;
                        });
            }
            result.add(dy);
        }
        return result;
    }

    private static DynamicObject loadRef(DynamicObjectType refType, Object refId, Map<String, DynamicObject> refCache) {
        if (refId == null || refId.toString().trim().isEmpty() || "0".equals(refId.toString())) {
            return null;
        }
        String key = refType.getName() + "#" + refId;
        if (!refCache.containsKey(key)) {
            refCache.put(key, null);
            List<DynamicObject> refs = readObjects(refType, "select * from " + refType.getAlias() + " where fid = ?",
                    new Object[]{refId}, refCache);
            refCache.put(key, refs.isEmpty() ? null : refs.get(0));
        }
        return refCache.get(key);
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return " order by " + type.getPkColumn();
        }
        return " order by " + Arrays.stream(orderBy.split(",")).map(String::trim).map(item -> {
            String[] parts = item.split("\\s+");
            return column(type, parts[0]) + (parts.length > 1 ? " " + parts[1] : "");
        }).collect(Collectors.joining(", "));
    }

    private static String column(DynamicObjectType type, String property) {
        if ("id".equalsIgnoreCase(property)) {
            return type.getPkColumn();
        }
        DynamicProperty p = type.findProperty(property);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + property);
        }
        return p.getAlias();
    }

    static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        if (filters == null) {
            return "1 = 1";
        }
        List<String> parts = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                parts.add("(" + condition(type, filter, params) + ")");
            }
        }
        return parts.isEmpty() ? "1 = 1" : String.join(" and ", parts);
    }

    private static String condition(DynamicObjectType type, QFilter filter, List<Object> params) {
        String sql = single(type, filter.getProperty(), filter.getCP(), filter.getValue(), params);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + condition(type, nest.getFilter(), params) + ")";
        }
        return sql;
    }

    private static String single(DynamicObjectType type, String property, String cp, Object value, List<Object> params) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.findProperty(property.substring(0, dot));
            String rest = property.substring(dot + 1);
            if (head instanceof BasedataProp) {
                if ("id".equalsIgnoreCase(rest)) {
                    return compare(head.getAlias(), cp, value, params);
                }
                DynamicObjectType refType = ((BasedataProp) head).getComplexType();
                return head.getAlias() + " in (select fid from " + refType.getAlias() + " where "
                        + single(refType, rest, cp, value, params) + ")";
            }
            if (head instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) head).getItemType();
                return "fid in (select fid from " + itemType.getAlias() + " where "
                        + single(itemType, rest, cp, value, params) + ")";
            }
            throw new IllegalArgumentException(type.getName() + " cannot filter on " + property);
        }
        DynamicProperty p = type.findProperty(property);
        if (p instanceof MulBasedataProp) {
            return "fid in (select fid from " + p.getAlias() + " where " + compare("fbasedataid", cp, value, params) + ")";
        }
        if (p != null && p.isLocalized()) {
            return "fid in (select fid from " + type.getLocaleTable() + " where " + compare(p.getAlias(), cp, value, params) + ")";
        }
        return compare(column(type, property), cp, value, params);
    }

    private static String compare(String column, String cp, Object value, List<Object> params) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            values.forEach(v -> params.add(toParam(v)));
            return column + " " + cp + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " is null" : " is not null");
        }
        params.add(toParam(value));
        return column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
    }

    private static Object toParam(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()) : value;
    }
}
