/*
 * Abstract sink with one method per log level: info, warning, error and debug messages.
 */
package rdp.model;

public abstract class LogSink {
   public abstract void logInfo(String message);

   public abstract void logWarning(String message);

   public abstract void logError(String message);

   public abstract void logDebug(String message);
}
