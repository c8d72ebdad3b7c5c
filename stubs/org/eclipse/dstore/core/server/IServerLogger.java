// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.core.server;

/**
 * The logger of the connected client, through which miners log.
 */
public interface IServerLogger
{
	void logInfo(String minerName, String message);

	void logWarning(String minerName, String message);

	void logError(String minerName, String message, Throwable exception);
}
