// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.core.model;

import org.eclipse.dstore.core.server.IServerLogger;

/**
 * The connected client, carrying the logger that the server hands in.
 */
public class Client
{
	private final IServerLogger logger;

	public Client(IServerLogger logger)
	{
		this.logger = logger;
	}

	public IServerLogger getLogger()
	{
		return logger;
	}
}
