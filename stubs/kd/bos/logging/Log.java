/*
 * Stand-in for the host platform's log: messages take {} arguments and may end with a throwable.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... arguments);

    void warn(String format, Object... arguments);

    void error(String format, Object... arguments);
}
