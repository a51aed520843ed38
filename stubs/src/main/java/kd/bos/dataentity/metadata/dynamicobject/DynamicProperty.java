/* Stand-in for the host platform's simple property: a column of the entity's table, or of its _l table when localized. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final boolean localized;

    public DynamicProperty(String name, String alias, boolean localized) {
        this.name = name;
        this.alias = alias;
        this.localized = localized;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public boolean isLocalized() {
        return localized;
    }
}
