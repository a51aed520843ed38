/*
 * Stand-in for the host platform's message queue, inside this JVM. A message goes to the consumer
 * registered for its queue; one published in a DB transaction goes only after that transaction
 * commits and is dropped on rollback. Messages for a queue with no consumer wait until one is
 * registered. Delivery runs on the publishing thread, one message at a time per queue.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {

    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> waiting = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public synchronized void registerConsumer(String region, String queue, MessageConsumer consumer) {
        consumers.put(region + "/" + queue, consumer);
        List<Object> pending = waiting.remove(region + "/" + queue);
        if (pending != null) {
            pending.forEach(message -> deliver(region + "/" + queue, message));
        }
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = region + "/" + queue;
        return new MessagePublisher() {
            public void publish(Object message) {
                deliver(key, message);
            }

            public void publishInDbTranscation(String dbRoute, Object message) {
                TX.afterCommit(() -> deliver(key, message));
            }

            public void close() {
            }
        };
    }

    private void deliver(String key, Object message) {
        MessageConsumer consumer;
        synchronized (this) {
            consumer = consumers.get(key);
            if (consumer == null) {
                waiting.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
                return;
            }
        }
        String messageId = UUID.randomUUID().toString();
        synchronized (consumer) {
            try {
                consumer.onMessage(message, messageId, false, new MessageAcker() {
                    public void ack(String id) {
                    }

                    public void discard(String id) {
                        LOG.warn("message {} on {} discarded", id, key);
                    }
                });
            } catch (RuntimeException e) {
                LOG.error("consumer of {} failed on message {}", key, messageId, e);
            }
        }
    }
}
