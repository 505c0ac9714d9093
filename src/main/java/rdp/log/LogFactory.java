package rdp.log;

import rdp.model.LogSink;

/** Hands out sinks that forward to the sink set for the process (ConnectionSettings.defaultLogSink). */
public final class LogFactory
{
	/** The process-wide target; null drops the messages. */
	public static LogSink target;

	private static final LogSink FORWARDER = new LogSink()
	{
		@Override
		public void logInfo(String m) { if(target != null) target.logInfo(m); }
		@Override
		public void logWarning(String m) { if(target != null) target.logWarning(m); }
		@Override
		public void logError(String m) { if(target != null) target.logError(m); }
		@Override
		public void logDebug(String m) { if(target != null) target.logDebug(m); }
	};

	public static LogSink getLogger(Class<?> c) { return FORWARDER; }
}
