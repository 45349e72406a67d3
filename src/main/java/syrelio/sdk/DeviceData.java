/*
 * Downloads the data files for the request's serial number on a background task and checks whether
 * they are complete on external storage. IsDataAvailable reads the folder's manifest
 * (FilesList.json, or Data.json when that is the only one), compares each listed file's presence
 * and length, and records mismatches in hsMissingFiles. StartDownload hands a copy of that set to
 * DownloadTask so only those entries are fetched, and after the task ends it runs IsDataAvailable
 * again to choose between the finished callback and an error. The notify methods use the callback
 * that StartDownload stores, so they rely on StartDownload having run first.
 */
package syrelio.sdk;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceData 
{
	/**
	 * Set only by StartDownload; every notify method dereferences it.
	 */
	private DeviceData_Callback processedCallback;	
	private ClientRequest mClientRequest = null;
	/**
	 * Names of files that the latest IsDataAvailable call found absent or of the wrong length;
	 * cleared at the start of each call.
	 */
	private HashSet<String> hsMissingFiles = new HashSet<String>();
	
	private DownloadTask downloadTask;
	private int mProgress;
	
	public DeviceData(ClientRequest InClientRequest)
	{
		mClientRequest = InClientRequest;
	}
	
	private void notifyDownloadFinished()
	{
		processedCallback.OnDownloadFinished();
	}
	
	private void notifyError(String ErrString)
	{
		processedCallback.OnError(ErrString);
	}
	
	private void notifyUpdateProgress(String FileName, int Progress)
	{
		processedCallback.OnUpdateProgress(FileName ,Progress);
	}
	
    /**
     * With no request or no serial number this returns without starting a task, so no callback
     * fires.
     */
    public void StartDownload(DeviceData_Callback callbackFunctions)
    {
    	processedCallback = callbackFunctions;
    	
    	if(mClientRequest != null)
        {
     	   	if(mClientRequest.serialNumber != null)
    	   	{
     	   			// Generate a copy of the ClientRequest object for the download task
     	   			ClientRequest newClientRequest = ClientRequest.GetNewClientRequest(mClientRequest);
     	   			
     	   			// The clone gives the task its own set, so a later IsDataAvailable call that
     	   			// clears this one does not change what the task downloads; an empty set means
     	   			// the task fetches the server's whole list.
     	   			downloadTask = new DownloadTask(newClientRequest, hsMissingFiles.clone(), SyreLioAPI.mSyrelioPath+"/"+mClientRequest.serialNumber+"/")
     	   			{
     	    			boolean ErrorDetected = false;
     	    		
     	    			@Override
     	           	 	protected void onPreExecute()
     	    			{
     	                	super.onPreExecute();
     	           	 	}
     	            
     	           	 	@Override
     	           	 	protected void onProgressUpdate(String... progress) 
     	           	 	{
     	                  	 // Progress arrives as {"Integer", percent, file name} or, for an
     	                  	 // error, {"String", message}; an error recorded here stops
     	                  	 // onPostExecute from reporting success even when the result is
     	                  	 // "DownloadOK".
     	                  	 if(progress[0] == "Integer")
     	                  	 {
     	                  		 mProgress = Integer.parseInt(progress[1]);
     	               			 String FileName = progress[2];
     	                  		 
     	               			 notifyUpdateProgress(FileName ,mProgress);
     	               			 
     	                  		 super.onProgressUpdate(progress);
     	                  	 }
     	                  	 else if(progress[0] == "String") 
     	                  	 {
     	                  		 ErrorDetected = true;
     	                  		 notifyError(progress[1]);
     	                  	 }
     	           	 	}
     	            
     	           	 	@Override
     	           	 	protected void onPostExecute(String result)
     	           	 	{
     	        		   		// Any result other than "DownloadOK", such as
     	        		   		// "DownloadFailedBadSN", is passed on as the error text.
     	        		   		if(result.compareTo("DownloadOK") != 0)
     	        		   		{
     	        		   			ErrorDetected = true;
     	        		   			notifyError(result);
     	        		   		}
     	        		   		
     	        		   		if(!ErrorDetected)
     	        		   		{
     	        		   			// Re-checking the disk also refills hsMissingFiles, so a
     	        		   			// following StartDownload asks only for what is still wrong.
     	        		   			if(IsDataAvailable())
     	        		   			{
     	        		   				notifyDownloadFinished();
     	        		   			}
     	        		   			else
     	        		   			{
     	        		   				notifyError("Download failed, Please try again.");
     	        		   			}
     	        		   		}
     	        		  
     	            	 	super.onPostExecute(result);   
     	           	 	}
     	  
     	    		};
     	    		
     	    		downloadTask.execute();
    	   	}
        }
    }
    
    /**
     * True only when a manifest exists and every entry has a file of exactly the listed length; no
     * manifest, or any read or JSON exception (printed), gives false. Example: an entry
     * {"name":"a.bin","length":100} with a 90-byte a.bin adds "a.bin" and returns false.
     */
    public boolean IsDataAvailable()
	{
		boolean Downloaded = false;
		boolean bAllFilesExists = true;
		hsMissingFiles.clear();
		
		try
		{
			String path = Environment.getExternalStorageDirectory() + "/SyreLio/" + mClientRequest.serialNumber+ "/";
			String FileName;

			File DataJsonFile = new File(path, "Data.json");
			File FilesJsonFile = new File(path, "FilesList.json");
			
			// FilesList.json is preferred; with only Data.json its "data" array is checked and
			// FilesList.json is marked missing so the next download fetches it.
			if(DataJsonFile.exists() || FilesJsonFile.exists())	
			{
				JSONArray JsonFilesList = null;
				
				if(FilesJsonFile.exists())
				{
					String jContent = readFileAsString(FilesJsonFile);
					JSONObject obj = new JSONObject(jContent);
					JsonFilesList = obj.getJSONArray("files");
				}
				else
				{
					String jContent = readFileAsString(DataJsonFile);
					
					JSONObject obj = new JSONObject(jContent);
					JsonFilesList = obj.getJSONArray("data");
					
					hsMissingFiles.add("FilesList.json");
				}
				
				for(int i = 0; i < JsonFilesList.length(); i++) 
				{
						
					JSONObject o = JsonFilesList.getJSONObject(i);
					FileName = o.getString("name");
					// Going through toString accepts the length whether the JSON holds it as a
					// number or a string.
					long FileLength = Long.valueOf(o.get("length").toString());
					
					File f= new File(path,FileName);
					if(!f.exists())
					{
						hsMissingFiles.add(FileName);
						bAllFilesExists = false;
					}
					
					// A missing file reports length 0, so it usually lands here too; the set keeps
					// a single entry for it.
					if(!(f.length()==FileLength))
					{
						hsMissingFiles.add(FileName);
						bAllFilesExists = false;
					}
				}
				
				if(bAllFilesExists)
				{
					Downloaded = true;
				}
				else
				{
					Downloaded = false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return Downloaded;
	}
	
	/**
	 * Line terminators are dropped, so the text comes back as the file's lines joined together.
	 */
	private String readFileAsString(File DataJsonFile)  throws IOException
    {
		StringBuilder fileData = new StringBuilder();
	    BufferedReader reader = new BufferedReader(new FileReader(DataJsonFile));
	    String line = null;
	    
	    while((line = reader.readLine()) != null)
	    {
	        fileData.append(line);
	    }
	    reader.close();
	    
	    return fileData.toString();
    }
	
	/**
	 * Returns the 16-byte MD5 digest of the file, read in 1024-byte chunks.
	 */
	public byte[] createChecksum(File CheckSumFile) throws Exception 
	{
	       InputStream fis =  new FileInputStream(CheckSumFile);
	    
	       byte[] buffer = new byte[1024];
	       MessageDigest complete = MessageDigest.getInstance("MD5");
	       int numRead;
	    
	       do 
	       {
	        	// read returns -1 at end of file, which ends the loop; reads of zero bytes add
	        	// nothing to the digest.
	        	numRead = fis.read(buffer);
	        	if (numRead > 0) 
	        	{
	        		complete.update(buffer, 0, numRead);
	        	}
	       } 
	       while (numRead != -1);
	    
	       fis.close();
	       return complete.digest();
	}
}
