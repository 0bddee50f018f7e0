/* Stand-in for the host business platform: a log. */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... arguments);
}
