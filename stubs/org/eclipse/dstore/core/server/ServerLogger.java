// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.core.server;

/**
 * The logger that the server hands in: each message goes to standard error with its kind and class.
 */
public class ServerLogger implements IServerLogger
{
	public void logInfo(String minerName, String message)
	{
		log("INFO", minerName, message);
	}

	public void logWarning(String minerName, String message)
	{
		log("WARNING", minerName, message);
	}

	public void logError(String minerName, String message, Throwable exception)
	{
		log("ERROR", minerName, message);
	}

	private void log(String kind, String minerName, String message)
	{
		System.err.println(kind + " " + minerName + ": " + message);
	}
}
