/*
 * Registers a command that reports the server's configuration folder and, when the enableBroadcast
 * system property is set, starts a background thread that polls the working directory for
 * broadcast.txt and pushes its text to the client. extendSchema adds the descriptors and starts
 * the thread. handleCommand routes the folder command to handleGetConfigFolder, which adds the
 * path as a child of the command status and marks it done. The thread keeps the last seen
 * modification time in memory and in a file under the user preferences directory, so an unchanged
 * notice is not sent again after a restart. All logging goes through internalLog, which stays
 * silent until extendSchema finds a client logger.
 */
package com.ibm.tpf.configuration.miner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.eclipse.dstore.core.miners.Miner;
import org.eclipse.dstore.core.model.DataElement;
import org.eclipse.dstore.core.server.IServerLogger;
import org.eclipse.dstore.extra.IDataElement;

/**
 * This ConfigurationMiner is used to get the value of the configuration folder.
 * 
 *
 */
public class ConfigurationMiner extends Miner
{
	/**
	 * Name of the object descriptor that parents the command descriptor; extendSchema reuses it if
	 * it already exists.
	 */
	public final static String T_CONFIGROOT_DESCRIPTOR = "Configuration.Miner.Root";
    /**
     * Command value that handleCommand compares against to choose handleGetConfigFolder.
     */
    public final static String C_GET_CONFIG_FOLDER = "Get.Configuration.Folder"; 
  
    /**
     * Severity codes read by the switch in internalLog.
     */
    private static final int I_INFO = 0;
    private static final int I_WARNING = 1;
    private static final int I_ERROR = 2;
    
    /**
     * Set only in extendSchema, and only when the data store has a client; while it is null every
     * internalLog call is dropped.
     */
    private IServerLogger logger;

 /**
  * extendSchema() extends the base schema to add the type descriptors that this miner supports.
  */
 public void extendSchema(DataElement schemaRoot)
 {
  if (_dataStore.getClient() != null)
		logger = _dataStore.getClient().getLogger();
  
  DataElement cancellable = _dataStore.findObjectDescriptor("Cancellable");
        
  // Note: it is important to abstract the root of the command as it will ensure proper cancellation
  DataElement configRoot = _dataStore.findObjectDescriptor(T_CONFIGROOT_DESCRIPTOR);
  // Reusing an existing root keeps repeated schema extension from creating a second descriptor
  // with the same name.
  if (configRoot == null)
   configRoot = _dataStore.createObjectDescriptor(schemaRoot, T_CONFIGROOT_DESCRIPTOR);
  
  DataElement getConfigFolderDescriptor = createCommandDescriptor(configRoot, "getConfigFolder", C_GET_CONFIG_FOLDER, false);
  
  _dataStore.createReference(cancellable, getConfigFolderDescriptor, "abstracts", "abstracted by");
  
        // Descriptor for the object type that handleGetConfigFolder creates under the command
        // status.
        createObjectDescriptor(schemaRoot, "configFolder");
        
  _dataStore.refresh(schemaRoot);
  
  try
  {
   String broadcastEnabled = System.getProperty("enableBroadcast");
   // Only the property's presence is checked, so any value, even an empty one, starts the thread.
   if (broadcastEnabled != null)
   {
    internalLog("About to start broadcast thread...", I_INFO);
    
    Thread checkBroadcastThread = new Thread()
    {
	 // Filled in by the setup part of run() and then used in every loop pass to store the
	 // timestamp.
	 private String lastBroadcastTimestampFileLocation = null;
     // -1 means no notice has been sent yet; a found file's lastModified never equals it, so the
     // first poll after a fresh start sends the notice.
     private long lastTimestamp = -1;
     
    public void run() 
     {
     	long pollDelay = -1;
      
     	try
     	{
      	String pollDelayValue = System.getProperty("broadcastPollTime");
       	if (pollDelayValue != null)
       	{
       		// A non-numeric value throws NumberFormatException, which the catch turns into 2000ms;
       		// "300" becomes 2000, while "500" is kept as is.
       		pollDelay = Long.parseLong(pollDelayValue);
      		if (pollDelay < 500)
       		{
       			internalLog("Poll delay specified was too short; setting to default of 2000ms. Actual broadcastPollTime: "+pollDelayValue,I_WARNING);
       			pollDelay = 2000;
       		}
       	}
        else if (pollDelayValue == null || pollDelayValue.length() == 0)
      	{
       		internalLog("Poll delay was not specified; setting to default of 2000ms.", I_WARNING);
       		pollDelay = 2000;
       	}
      	}
      	catch (Exception e1)
      	{
      		internalLog("Exception occurred while getting poll delay value, setting to default 2000ms: "+e1.getMessage(), I_ERROR);
      		pollDelay = 2000;
      	}
    	
      	internalLog("Poll delay set to: "+pollDelay, I_INFO);
      
      	try
      	{
      		// The file name is appended with no separator, so the directory string needs a
      		// trailing separator for the file to land inside it.
      		String userPrefDir = ConfigurationMiner.this.getDataStore().getUserPreferencesDirectory();
      		if (userPrefDir != null)
      		{
      			internalLog("Got userPrefDir location: "+userPrefDir, I_INFO);
      			
      			// the last sent broadcast timestamp is kept in a separate file in the user preferences directory
      			lastBroadcastTimestampFileLocation = userPrefDir + "lastBroadcastTS.txt";
      			if (lastBroadcastTimestampFileLocation != null)
      			{
      				internalLog("Last broadcast timestamp file location: "+lastBroadcastTimestampFileLocation, I_INFO);
      				File lastBroadcastFile = new File(lastBroadcastTimestampFileLocation);
      				if (lastBroadcastFile != null)
      				{
      					if (lastBroadcastFile.exists())
      					{
      						FileInputStream fis = new FileInputStream(lastBroadcastFile);
      						InputStreamReader isr = new InputStreamReader(fis);
      						BufferedReader br = new BufferedReader(isr);
      						// Only the first line is read; a value that does not parse leaves -1,
      						// so the current notice is sent again.
      						String inp = br.readLine();
      						if (inp != null)
      						{
      							inp = inp.trim();
      							internalLog("*** read inp from saved timestamp file as: "+inp, I_INFO);
      							try
      							{
      								lastTimestamp = Long.parseLong(inp);
      								internalLog("Read last sent broadcast timestamp as: "+lastTimestamp, I_INFO);
      							}
      							catch (Exception e)
      							{
      								internalLog("Exception occurred while reading last timestamp value, setting to -1: "+e.getMessage(), I_ERROR);
      								lastTimestamp = -1;
      							}
      						}
      						
      						fis.close();
      						isr.close();
      						br.close();
      					}
      					else
      					{
      						internalLog("Last broadcast timestamp file didn't exist in "+lastBroadcastTimestampFileLocation+"; setting to -1", I_INFO);
      						lastTimestamp = -1;
      					}
   					}
   				}
   			}
   		}
   		catch (Exception e)
   		{
   			internalLog("Exception occurred while getting last broadcast timestamp file location: "+e.getMessage(), I_ERROR);
   			// Fallback used only when this setup code throws.
   			lastBroadcastTimestampFileLocation = "~/.eclipse/RSE/lastBroadcastTS.txt";
   		}
    
   		// Runs for the life of the process; an exception skips the sleep, so after a failure the
   		// next poll starts at once.
   		while(true)
   		{
   			try
   			{
   				internalLog("[1] in run() method", I_INFO);
    			
   				// "." is the server process's working directory, so that is where the notice file
   				// has to be placed.
   				File curDir = new File(".");
          		File[] files = curDir.listFiles(new FilenameFilter()
          		{
        			public boolean accept(File dir, String name) 
    				{
       					internalLog("List files found name: "+name, I_INFO);
         				// Names are trimmed before matching, so a name with surrounding spaces
         				// also matches; only files[0] is used later.
         				if (name != null && "broadcast.txt".equals(name.trim()))
        				{
        					return true;
        				}
          				else
         				{
        					return false;
            			}
         			}
          		});
        
     			//NOTE: Do only one file for now
        
          		internalLog("[2] in run() method", I_INFO);
          		if (files != null && files.length > 0)
          		{
          			internalLog("[3] in run() method", I_INFO);
          			File broadcastFile = files[0];
          			if (broadcastFile != null)
          			{
          				long curLastModified = broadcastFile.lastModified();
          				// Any change in modification time, forward or back, counts as a new
          				// notice: stored 1000 and file now 2000 sends it, while equal values send
          				// nothing.
          				if (lastTimestamp != curLastModified)
          				{
          					// The new time is saved before sending, so if sending throws, the
          					// notice is not retried until the file changes again.
          					lastTimestamp = curLastModified;
          					internalLog("[4] in run() method; setting last timestamp value, "+lastTimestamp+", into last broadcast file: "+lastBroadcastTimestampFileLocation, I_INFO);
          					
          					File lastBroadcastFile = new File(lastBroadcastTimestampFileLocation);
          					if (!lastBroadcastFile.exists())
          					{
          						lastBroadcastFile.createNewFile();
          					}
          					if (lastBroadcastFile.exists())
          					{
          						// false means overwrite, so the file always holds a single number.
          						FileWriter fw = new FileWriter(lastBroadcastTimestampFileLocation, false);
      							BufferedWriter bw = new BufferedWriter(fw);
          						bw.write(""+lastTimestamp);
          						bw.close();
          						fw.close();
          					}
          					
          					sendBroadcastToClient(broadcastFile);
          				}
       				}
       			}
       		
        		Thread.sleep(pollDelay);
        	}
        	catch (Exception e2)
        	{
          		internalLog("Error in broadcast checker thread "+e2.getMessage(), I_ERROR);
        	}
        }
    }
    
     	/**
          * sendBroadcastToClient() reads the broadcast notice and sends it to the client.
      	* 
      	* @param broadcastFile - the file to convert to a string buffer for
      	*  transmittal to the client.
        */
      	private void sendBroadcastToClient(File broadcastFile) throws Exception
      	{
      		internalLog("[1] in sendBroadcastToClient() method", I_INFO);
      		
      		// Each line is appended with "\n", so a file with lines "a" and "b" gives "a\nb\n"; an
      		// empty file gives an empty buffer and nothing is sent.
      		StringBuffer buf = new StringBuffer("");
 	   		FileInputStream fis = new FileInputStream(broadcastFile);
  	 		InputStreamReader isr = new InputStreamReader(fis);
 	   		BufferedReader br = new BufferedReader(isr);
 	   		
  	  		String inp = br.readLine();
  	  		while(inp != null)
  	  		{
  	  			internalLog("*** read inp as: "+inp, I_INFO);
				buf.append(inp).append("\n");
  	  			inp = br.readLine();
			}
    	
      		fis.close();
      		isr.close();
			br.close();
 	   		
  	  		internalLog("buf set to: "+buf.toString(), I_INFO);
  	  		
  	  		internalLog("[2] in sendBroadcastToClient() method", I_INFO);
      		if (buf.length() > 0)
      		{
      			internalLog("[3] in sendBroadcastToClient() method", I_INFO);
      			boolean alreadySet = false;
     			// Existing broadcast children are updated in place rather than duplicated; the
     			// loop keeps going, so every matching child gets the new text.
     			List<IDataElement> children = _minerData.getNestedData();
     			if (children != null)
     			{
     				for (int i = 0; i < children.size(); i++)
     				{
         				IDataElement curChild = children.get(i);
         				if (curChild != null && curChild.getType().equals("broadcast"))
         				{
           					((DataElement)curChild).setAttribute(DataElement.A_NAME, buf.toString());
              				internalLog("Found existing broadcast child in sendBroadcastToClient() method", I_INFO);
               				alreadySet = true;
            			}
          			}
        		}
          	
      			if (!alreadySet)
     			{
					// The first notice creates a broadcast child of the miner's data element, with
					// the text as its name.
					_minerData.getDataStore().createObject(_minerData, "broadcast", buf.toString());
        		}
          	
     			internalLog("[4] in sendBroadcastToClient() method", I_INFO);
         		// Refreshing the miner element sends the new or changed broadcast child to the
         		// client.
         		_minerData.getDataStore().refresh(_minerData);
         		internalLog("[5] in sendBroadcastToClient() method", I_INFO);
        	}
          	
      		internalLog("[6] in sendBroadcastToClient() method", I_INFO);
		}
	};
	// A new polling thread is started on each call of extendSchema while the property is set.
	checkBroadcastThread.start();
    }
   }
   catch (Exception e)
   {
    // ignored
   }
 
  internalLog("Exiting extendSchema()", I_INFO);
 }
 
 /**
  * Maps kind to the logger's info, warning or error call and uses the class name as the source;
  * unknown kinds and a null logger drop the message.
  */
 private void internalLog(String msg, int kind)
 {
	if (logger != null)
	{
		switch (kind)
		{
		case I_INFO:
			logger.logInfo(this.getClass().toString(), msg);
			break;
		case I_WARNING:
			logger.logWarning(this.getClass().toString(), msg);
			break;
		case I_ERROR:
			logger.logError(this.getClass().toString(), msg, null);
			break;
		default:
			// do nothing (not supported)
			break;
		}
	}
}

 /**
  * handleCommand() handles the get configuration folder command.
  */
 public DataElement handleCommand(DataElement theCommand) throws Exception
 {
  internalLog("Entering handleCommand()", I_INFO);
  
  String name = getCommandName(theCommand);
  DataElement status = getCommandStatus(theCommand);
  getCommandArgument(theCommand,0);

  // Any other command name returns its status untouched, without the done marker.
  if (name.equals(C_GET_CONFIG_FOLDER))
  {
	  handleGetConfigFolder(status);
  }
  
  return status;
 }
 
 private void handleGetConfigFolder(DataElement status)
 {
	 internalLog("Entering handleGetConfigFolder()", I_INFO);
	 
	 // An explicit config.folder setting wins; otherwise ../configuration is resolved against the
	 // working directory, whether or not it exists.
	 String folder = System.getProperty("config.folder");
	 if (folder == null || folder.length() == 0)
	 {
		 internalLog("config.folder property was null or length() was 0", I_INFO);
		 try
		 {
			 folder = (new File("./../configuration")).getCanonicalPath();
		 }
		 catch (IOException e)
		 {
			 internalLog("./../configuration didn't exist? "+e.getMessage(), I_ERROR);
			 // getCanonicalPath can throw IOException; in that case the user's home directory is
			 // reported instead.
			 folder = System.getProperty("user.home");
		 }
	 }
	 
	 internalLog("folder = "+folder, I_INFO);
	 // The client reads the path from the name of this configFolder child, so it must be created
	 // before statusDone refreshes the status.
	 status.getDataStore().createObject(status, "configFolder", folder);
	 statusDone(status);
 }
 
 /**
  * getVersion() returns the version of this miner.
  */
 public String getVersion() 
 {  
  return "1.0.0";
 }
 
 //=====================================================================================
 // CONVIENCE & HELPER METHODS
 //=====================================================================================
 
 /**
  * statusDone() tells the client that a command has completed.
  * 
  * @param theStatus
  *            - the status object for a command
  * @return the status DataElement
  */
 public static DataElement statusDone(DataElement theStatus)
 {
  // A status name of "done" plus the refresh is how the client learns the command finished; the
  // same element is returned so the call can be chained.
  theStatus.setAttribute(DataElement.A_NAME, "done"); //$NON-NLS-1$
  theStatus.getDataStore().refresh(theStatus);
  return theStatus;
 }
}
