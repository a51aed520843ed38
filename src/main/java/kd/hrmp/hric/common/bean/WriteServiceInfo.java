/*
 * Plain bean with no logic that names a business write service by its message region, queue name
 * and handle class name; all three stay null until set.
 */
package kd.hrmp.hric.common.bean;

/**
 * 业务写入服务信息：消息区域、队列与处理类
 */
public class WriteServiceInfo {

    private String region;

    private String queueName;

    private String handleClassName;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getHandleClassName() {
        return handleClassName;
    }

    public void setHandleClassName(String handleClassName) {
        this.handleClassName = handleClassName;
    }
}
