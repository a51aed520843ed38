/*
 * Builds filters and the SQL text for them. getFilterSql resolves the entity's metadata and has
 * getConditionSql turn the filter's own condition into column, operator and literal, then folds in
 * each nested filter by calling itself. Field names map to column aliases, except id, which maps
 * to the primary key column. Values are written into the text by toSqlValue.
 */
package kd.hrmp.hric.common.util;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件工具
 */
public class QFilterUtils {

    public static QFilter getEnableQFilter() {
        // Compares enable with the text "1", so the SQL holds the quoted '1'.
        return new QFilter("enable", QCP.equals, "1");
    }

    /**
     * Turns a filter on the entity's own fields into a where clause over its table columns, with
     * the values written in, e.g. hrictaskid = 5 and initstatus in ('A','C') gives
     * ((fhrictaskid = 5) and (finitstatus in ('A','C'))).
     */
    public static String getFilterSql(QFilter qFilter, String entityNumber) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String sql = getConditionSql(qFilter, entityType);
        // Each nest wraps what has been built so far, so a filter a with nests "and b" then "or c"
        // gives ((a) and (b)) or (c). The whole result has no outer parentheses.
        for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + getFilterSql(nest.getFilter(), entityNumber) + ")";
        }
        return sql;
    }

    private static String getConditionSql(QFilter qFilter, DynamicObjectType entityType) {
        IDataEntityProperty property = entityType.findProperty(qFilter.getProperty());
        // A name the entity type cannot find throws IllegalArgumentException naming the entity and
        // the field.
        if (property == null) {
            throw new IllegalArgumentException(entityType.getName() + " has no field " + qFilter.getProperty());
        }
        String column = "id".equals(property.getName()) ? entityType.getPkColumn() : property.getAlias();
        Object value = qFilter.getValue();
        String cp = qFilter.getCP();
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            // The value may be a Collection, an array or a single value, so new Long[]{1L, 2L}
            // with in on id gives fid in (1,2).
            Stream<?> values = value instanceof Collection ? ((Collection<?>) value).stream()
                    : value instanceof Object[] ? Stream.of((Object[]) value) : Stream.of(value);
            String list = values.map(QFilterUtils::toSqlValue).collect(Collectors.joining(","));
            // An empty list would give invalid SQL, so in becomes the always-false 1 = 0 and not
            // in becomes the always-true 1 = 1.
            if (list.isEmpty()) {
                return QCP.in.equals(cp) ? "1 = 0" : "1 = 1";
            }
            return column + " " + cp + " (" + list + ")";
        }
        if (value == null) {
            // A null value cannot be compared with =, so = becomes is null and any other operator
            // becomes is not null.
            return column + (QCP.equals.equals(cp) ? " is null" : " is not null");
        }
        return column + " " + cp + " " + toSqlValue(value);
    }

    private static String toSqlValue(Object value) {
        if (value instanceof Number) {
            return value.toString();
        }
        // Everything that is not a number is quoted with each single quote doubled, so it's
        // becomes 'it''s', while numbers go in bare.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
