/*
 * Contract for rendering one LogInfo record as a formatted String.
 */
package fenlevex.log;

public interface LogFormat {
    public String formating(LogInfo info);
}
