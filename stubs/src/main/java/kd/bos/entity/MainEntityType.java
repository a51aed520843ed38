/* Stand-in for the host platform's main entity type; its app comes from the host table t_bos_entityobject. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String alias) {
        super(name, alias, "fid");
    }

    public Object getAppId() {
        return DB.query("select fbizappid from t_bos_entityobject where fid = ?", new Object[]{getName()},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
