/*
 * Resolves where an entity's write requests go: the micro service config for the entity code,
 * falling back to the config of the entity's app, copied into a WriteServiceInfo with region,
 * queue name and handler class.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hrmp.hric.common.bean.WriteServiceInfo;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * 根据微服务配置获取实体的业务写入服务：实体配置优先，其次为实体所属应用的配置
 */
public class WriteServiceHelper {

    private final String entityCode;

    public WriteServiceHelper(String entityCode) {
        this.entityCode = entityCode;
    }

    public WriteServiceInfo getWriteServiceInfo() {
        DynamicObject config = MicConfigServiceHelper.getMicConfigByEntityCode(entityCode);
        if (Objects.isNull(config)) {
            config = MicConfigServiceHelper.getMicConfigByAppId((String) EntityMetadataCache.getDataEntityType(entityCode).getAppId());
        }
        if (Objects.isNull(config)) {
            // Neither an entity config nor an app config exists, so the entity code is reported
            // instead of returning empty info.
            throw new KDHricException(String.format("%s未配置微服务", entityCode));
        }
        WriteServiceInfo writeServiceInfo = new WriteServiceInfo();
        writeServiceInfo.setRegion(config.getString("region"));
        writeServiceInfo.setQueueName(config.getString("queuename"));
        writeServiceInfo.setHandleClassName(config.getString("handleclass"));
        return writeServiceInfo;
    }
}
