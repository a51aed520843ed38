/* Stand-in for the host platform's queue publisher: see MQFactory. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void publishInDbTranscation(String dbRoute, Object message);

    void close();
}
