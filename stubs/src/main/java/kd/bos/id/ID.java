/* Stand-in for the host platform's id generator: increasing longs seeded from the clock. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }
}
