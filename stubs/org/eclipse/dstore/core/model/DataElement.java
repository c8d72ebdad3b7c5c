// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.core.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.dstore.extra.IDataElement;

/**
 * One element of the dstore tree: a type, a name, a value and its nested elements.
 */
public class DataElement implements IDataElement
{
	/** The index of the name among the attributes. */
	public static final int A_NAME = 2;

	private final DataStore dataStore;
	private final String type;
	private volatile String name;
	private final String value;
	private final List<IDataElement> nested = new CopyOnWriteArrayList<IDataElement>();

	public DataElement(DataStore dataStore, String type, String name, String value)
	{
		this.dataStore = dataStore;
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * getNestedData() returns the live list of the nested elements.
	 */
	public List<IDataElement> getNestedData()
	{
		return nested;
	}

	public DataStore getDataStore()
	{
		return dataStore;
	}

	/**
	 * setAttribute() sets an attribute; only the name is kept here.
	 */
	public void setAttribute(int index, String attribute)
	{
		// Other indexes throw here, unlike dstore, whose DataElement keeps and sets every
		// attribute.
		if (index != A_NAME)
		{
			throw new UnsupportedOperationException("Only the name attribute is kept: " + index);
		}
		name = attribute;
	}
}
