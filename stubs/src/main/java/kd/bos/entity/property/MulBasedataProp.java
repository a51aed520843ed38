/*
 * Stand-in for the host platform's multi base data reference, kept in its own table (alias) with
 * fpkid, fid (owner) and fbasedataid (referenced row). Each item holds fbasedataid and
 * fbasedataid_id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicProperty {

    private final String refEntity;

    public MulBasedataProp(String name, String table, String refEntity) {
        super(name, table, false);
        this.refEntity = refEntity;
    }

    public BasedataEntityType getComplexType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(refEntity);
    }
}
