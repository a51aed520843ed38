/* Stand-in for the host platform's base data reference: the column holds the referenced row's id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private final String refEntity;

    public BasedataProp(String name, String alias, String refEntity) {
        super(name, alias, false);
        this.refEntity = refEntity;
    }

    public BasedataEntityType getComplexType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(refEntity);
    }
}
