/*
 * Stand-in for the host platform's entity type: name, table (alias), key column, properties and
 * the optional _l table of localized properties. toString lists the plain fields, e.g.
 * bos_user[number,name].
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String alias;
    private final String pkColumn;
    private String localeTable;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, String pkColumn) {
        this.name = name;
        this.alias = alias;
        this.pkColumn = pkColumn;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getLocaleTable() {
        return localeTable;
    }

    public void setLocaleTable(String localeTable) {
        this.localeTable = localeTable;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public DynamicProperty findProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    @Override
    public String toString() {
        return name + "[" + properties.values().stream()
                .filter(p -> p.getClass() == DynamicProperty.class && !"id".equals(p.getName()))
                .map(IDataEntityProperty::getName).collect(Collectors.joining(",")) + "]";
    }
}
