// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.core.miners;

import java.util.List;

import org.eclipse.dstore.core.model.DataElement;
import org.eclipse.dstore.core.model.DataStore;
import org.eclipse.dstore.extra.IDataElement;

/**
 * The base of a miner: the server loads it through setDataStore() and hands it commands through handleCommand().
 */
public abstract class Miner
{
	protected DataStore _dataStore;
	protected DataElement _minerData;

	/**
	 * setDataStore() loads the miner: it keeps the store, makes the miner's data and lets the miner extend the schema.
	 */
	public void setDataStore(DataStore dataStore)
	{
		_dataStore = dataStore;
		_minerData = new DataElement(dataStore, "miner", getClass().getName(), null);
		extendSchema(dataStore.getDescriptorRoot());
	}

	public DataStore getDataStore()
	{
		return _dataStore;
	}

	/**
	 * getMinerData() returns the element under which the miner puts what it sends to the client.
	 */
	public DataElement getMinerData()
	{
		return _minerData;
	}

	public abstract void extendSchema(DataElement schemaRoot);

	public abstract DataElement handleCommand(DataElement theCommand) throws Exception;

	public abstract String getVersion();

	/**
	 * createCommandDescriptor() adds a command to the schema; the client that would hide it is not here, so visible is not kept.
	 */
	public DataElement createCommandDescriptor(DataElement parent, String name, String value, boolean visible)
	{
		DataElement descriptor = new DataElement(_dataStore, "command descriptor", name, value);
		parent.getNestedData().add(descriptor);
		return descriptor;
	}

	public DataElement createObjectDescriptor(DataElement parent, String name)
	{
		return _dataStore.createObjectDescriptor(parent, name);
	}

	/**
	 * getCommandName() returns the value of the command's descriptor, which names the command.
	 */
	public String getCommandName(DataElement command)
	{
		return command.getName();
	}

	/**
	 * getCommandStatus() returns the status, the last of the command's nested elements.
	 */
	public DataElement getCommandStatus(DataElement command)
	{
		List<IDataElement> nested = command.getNestedData();
		return (DataElement)nested.get(nested.size() - 1);
	}

	/**
	 * getCommandArgument() returns the command's argument at that index.
	 */
	public DataElement getCommandArgument(DataElement command, int index)
	{
		return (DataElement)command.getNestedData().get(index);
	}
}
