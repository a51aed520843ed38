/* Stand-in for the host platform's logger interface: only the members this project calls. */
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable e);

    boolean isInfoEnabled();
}
