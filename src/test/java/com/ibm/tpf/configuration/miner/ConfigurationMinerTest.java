/*
 * Checks the miner as the server loads it, through setDataStore() then handleCommand(). Loading
 * must add exactly one command under the config-root descriptor, tied to Cancellable. Running it
 * must answer config.folder, or the canonical path of ../configuration when that is empty. The
 * text of broadcast.txt must reach the miner data, with its modification time saved under
 * user.home. The tests change system properties and write files, which restore() undoes after each
 * one.
 */
package com.ibm.tpf.configuration.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.dstore.core.model.Client;
import org.eclipse.dstore.core.model.DataElement;
import org.eclipse.dstore.core.model.DataStore;
import org.eclipse.dstore.core.server.ServerLogger;
import org.eclipse.dstore.extra.IDataElement;
import org.junit.After;
import org.junit.Test;

/**
 * Tests the ConfigurationMiner as the dstore server joins it: setDataStore(), then handleCommand().
 */
public class ConfigurationMinerTest
{
	/**
	 * JUnit 4 makes a new instance per test method, so this snapshot is taken before that test's
	 * setProperty calls.
	 */
	private final Properties savedProperties = (Properties)System.getProperties().clone();
	/**
	 * A relative path, resolved against the working directory.
	 */
	private final File broadcastFile = new File("broadcast.txt");

	@After
	public void restore()
	{
		// Without this, user.home, enableBroadcast and config.folder would leak into later tests.
		System.setProperties(savedProperties);
		broadcastFile.delete();
	}

	@Test
	public void loadingExtendsTheSchema()
	{
		DataStore dataStore = new DataStore(new Client(new ServerLogger()));
		ConfigurationMiner miner = load(dataStore);

		DataElement getConfigFolder = commandDescriptor(dataStore);
		assertEquals(ConfigurationMiner.C_GET_CONFIG_FOLDER, getConfigFolder.getValue());
		// createReference() puts "abstracted by: Cancellable" here and the reverse entry on
		// Cancellable.
		assertEquals(List.of("abstracted by: Cancellable"), describe(getConfigFolder));
		assertTrue(describe(dataStore.findObjectDescriptor("Cancellable")).contains("abstracts: getConfigFolder"));
		assertNotNull(dataStore.findObjectDescriptor("configFolder"));
		assertEquals("1.0.0", miner.getVersion());
	}

	@Test
	public void getConfigurationFolderAnswersTheFolder() throws Exception
	{
		DataStore dataStore = new DataStore(new Client(new ServerLogger()));
		ConfigurationMiner miner = load(dataStore);

		System.setProperty("config.folder", "/opt/tpf/config");
		DataElement status = miner.handleCommand(getConfigurationFolder(dataStore));
		assertEquals("done", status.getName());
		assertEquals(List.of("configFolder: /opt/tpf/config"), describe(status));

		// An empty value counts as unset, so the answer falls back to ../configuration, resolved
		// from the working directory.
		System.setProperty("config.folder", "");
		status = miner.handleCommand(getConfigurationFolder(dataStore));
		assertEquals(List.of("configFolder: " + new File("../configuration").getCanonicalPath()), describe(status));
	}

	@Test
	public void broadcastIsSentWhenTheFileChanges() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("enableBroadcast", "true");
		// At a 500 ms poll, waitFor's limit of 100 × 100 ms = 10 s leaves room for many polls.
		System.setProperty("broadcastPollTime", "500");
		Files.writeString(broadcastFile.toPath(), "System down at 22:00\nfor an hour\n");
		ConfigurationMiner miner = load(new DataStore(new Client(new ServerLogger())));

		List<String> expected = List.of("broadcast: System down at 22:00\nfor an hour\n");
		waitFor(miner, expected);
		File lastSent = new File(home, ".eclipse/RSE/lastBroadcastTS.txt");
		assertEquals(broadcastFile.lastModified(), Long.parseLong(Files.readString(lastSent.toPath()).trim()));

		// Moving the time 5 s ahead makes the rewrite count as newer even where the file system's
		// clock would give both writes the same time.
		long modified = broadcastFile.lastModified() + 5000;
		Files.writeString(broadcastFile.toPath(), "Cancelled\n");
		broadcastFile.setLastModified(modified);
		waitFor(miner, List.of("broadcast: Cancelled\n"));
		assertEquals(modified, Long.parseLong(Files.readString(lastSent.toPath()).trim()));

		// a miner loaded again knows the broadcast was sent already
		ConfigurationMiner reloaded = load(new DataStore(new Client(new ServerLogger())));
		// 1500 ms covers about three polls; empty miner data shows the saved timestamp stopped a
		// resend.
		Thread.sleep(1500);
		assertEquals(List.of(), describe(reloaded.getMinerData()));
	}

	private static ConfigurationMiner load(DataStore dataStore)
	{
		ConfigurationMiner miner = new ConfigurationMiner();
		miner.setDataStore(dataStore);
		return miner;
	}

	private static DataElement commandDescriptor(DataStore dataStore)
	{
		DataElement configRoot = dataStore.findObjectDescriptor(ConfigurationMiner.T_CONFIGROOT_DESCRIPTOR);
		// Fails if loading added more or fewer than one command.
		assertEquals(1, configRoot.getNestedData().size());
		return (DataElement)configRoot.getNestedData().get(0);
	}

	private static DataElement getConfigurationFolder(DataStore dataStore)
	{
		// The command's nested data holds this subject first and then the "start" status.
		return dataStore.command(commandDescriptor(dataStore), dataStore.findObjectDescriptor(ConfigurationMiner.T_CONFIGROOT_DESCRIPTOR));
	}

	private static List<String> describe(DataElement element)
	{
		List<String> children = new ArrayList<String>();
		for (IDataElement child : element.getNestedData())
		{
			// The cast is needed because IDataElement exposes only getType().
			children.add(child.getType() + ": " + ((DataElement)child).getName());
		}
		return children;
	}

	private static void waitFor(ConfigurationMiner miner, List<String> expected) throws InterruptedException
	{
		// The loop stops as soon as the lists match; otherwise the assert below reports the last
		// mismatch.
		for (int i = 0; i < 100 && !expected.equals(describe(miner.getMinerData())); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(expected, describe(miner.getMinerData()));
	}
}
