// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.extra;

/**
 * An element of the dstore tree, as the client sees it.
 */
public interface IDataElement
{
	String getType();
}
