import org.eclipse.dstore.core.model.Client;
import org.eclipse.dstore.core.model.DataElement;
import org.eclipse.dstore.core.model.DataStore;
import org.eclipse.dstore.core.server.ServerLogger;

import com.ibm.tpf.configuration.miner.ConfigurationMiner;

/**
 * Does the dstore server's part: loads the ConfigurationMiner and hands it Get.Configuration.Folder.
 * The answer, and each broadcast while the miner's broadcast thread runs, reach standard output.
 */
public class ConfigurationMinerExample
{
	public static void main(String[] args) throws Exception
	{
		DataStore dataStore = new DataStore(new Client(new ServerLogger()));
		ConfigurationMiner miner = new ConfigurationMiner();
		miner.setDataStore(dataStore);

		DataElement configRoot = dataStore.findObjectDescriptor(ConfigurationMiner.T_CONFIGROOT_DESCRIPTOR);
		// get(0) takes the first command under the configuration root, which the miner's
		// extendSchema() adds; the test checks that it is the only one.
		DataElement getConfigFolder = (DataElement)configRoot.getNestedData().get(0);
		miner.handleCommand(dataStore.command(getConfigFolder, configRoot));
	}
}
