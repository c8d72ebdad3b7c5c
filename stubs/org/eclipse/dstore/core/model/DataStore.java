// Stand-in for Eclipse TM dstore: only what ConfigurationMiner, its start and its tests call.
package org.eclipse.dstore.core.model;

import java.io.File;

import org.eclipse.dstore.extra.IDataElement;

/**
 * The store of the dstore tree: the schema, the commands and the objects that miners make.
 * Its client is standard output, to which refresh() sends elements.
 */
public class DataStore
{
	private final Client client;
	private final DataElement descriptorRoot;

	public DataStore(Client client)
	{
		this.client = client;
		descriptorRoot = new DataElement(this, "schema", "root", null);
		createObjectDescriptor(descriptorRoot, "Cancellable");
	}

	public Client getClient()
	{
		return client;
	}

	public DataElement getDescriptorRoot()
	{
		return descriptorRoot;
	}

	/**
	 * findObjectDescriptor() returns the object descriptor of that name in the schema, or null.
	 */
	public DataElement findObjectDescriptor(String name)
	{
		for (IDataElement child : descriptorRoot.getNestedData())
		{
			DataElement descriptor = (DataElement)child;
			if (descriptor.getType().equals("object descriptor") && descriptor.getName().equals(name))
			{
				return descriptor;
			}
		}
		return null;
	}

	public DataElement createObjectDescriptor(DataElement parent, String name)
	{
		return createObject(parent, "object descriptor", name);
	}

	public DataElement createObject(DataElement parent, String type, String name)
	{
		DataElement child = new DataElement(this, type, name, null);
		parent.getNestedData().add(child);
		return child;
	}

	/**
	 * createReference() links two elements both ways: each gets an element of the relation naming the other.
	 */
	public void createReference(DataElement from, DataElement to, String relation, String reverseRelation)
	{
		createObject(from, relation, to.getName());
		createObject(to, reverseRelation, from.getName());
	}

	/**
	 * command() makes a command element from a command descriptor and a subject: its name is the
	 * descriptor's value, and its nested data holds the subject and then its status, named "start".
	 */
	public DataElement command(DataElement commandDescriptor, DataElement subject)
	{
		DataElement command = new DataElement(this, "command", commandDescriptor.getValue(), null);
		command.getNestedData().add(subject);
		createObject(command, "status", "start");
		return command;
	}

	/**
	 * getUserPreferencesDirectory() returns .eclipse/RSE/ under user.home, made if missing, ending with a separator.
	 */
	public String getUserPreferencesDirectory()
	{
		File directory = new File(System.getProperty("user.home"), ".eclipse" + File.separator + "RSE");
		directory.mkdirs();
		return directory.getPath() + File.separator;
	}

	/**
	 * refresh() sends an element to the client: its type and name, then those of its nested elements.
	 */
	public void refresh(DataElement element)
	{
		StringBuilder text = new StringBuilder(element.getType() + ": " + element.getName() + "\n");
		for (IDataElement child : element.getNestedData())
		{
			text.append("  " + child.getType() + ": " + ((DataElement)child).getName() + "\n");
		}
		// Prints at once, unlike dstore, which queues the element for its update handler to send
		// to the client.
		System.out.print(text);
	}
}
