package syrelio.sdk;

import android.os.AsyncTask;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress is published as String arrays. The result is one of "DownloadOK", "DownloadFailed" or
 * "DownloadFailedBadSN".
 */
class DownloadTask extends AsyncTask<String, String, String>  
{
		private ClientRequest mClientRequest;
		private String path;
	    
		private java.io.File folder;
		private HashSet<String> hsMissingFiles = null;
		
		/**
		 * inMissingFiles must be a HashSet<String>. Only the last folder level is created.
		 */
		public DownloadTask(ClientRequest InClientRequest, Object inMissingFiles, String InPath)
		{
			this.mClientRequest = InClientRequest;
			this.path = InPath;
			
			folder = new java.io.File(path);
			
			hsMissingFiles = (HashSet<String>)inMissingFiles;
			
			if(!folder.exists())
			{
				folder.mkdir();
			}			
		}
		
		@Override
       	 protected String doInBackground(String... data) 
       	 {
			// Step 1, Start the session, get new session ID
			ServiceClient serviceclient = new ServiceClient();
			
			// The session is opened with no payload. An error response here is not fatal, only an
			// exception is.
			mClientRequest.data = null;
			serviceclient.setRequest(mClientRequest);
				
			try 
			{
				// Send the message
				ApiResponse apiResponse = serviceclient.startSession();

				if(!apiResponse.hasError)
				{
					// Update the new SessionID
					mClientRequest.sessionID = apiResponse.sessionId;
				}
			}
			catch (Exception e) 
			{
				// Exception occured
				return "DownloadFailed";
			} 
			
			// Step 2, get the files list
			JSONObject element = new JSONObject();
			try 
			{
				element.put("folder",mClientRequest.serialNumber);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				return "DownloadFailed";
			}
			
			mClientRequest.data = element;
			File[] FilesList = null;
			
			try 
			{
				// Send the message
				ApiResponse apiResponse = serviceclient.getFilesList();
				
				if(!apiResponse.hasError)
				{	
					mClientRequest.sessionID = apiResponse.sessionId;
					FilesList = apiResponse.files;
				}
				else
				{
					// Any error response to the file-list request is reported as a bad serial
					// number.
					return "DownloadFailedBadSN";
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return "DownloadFailed";
			}
			
			if(FilesList.length != 0)
			{
				FilesList = GenerateSerialsDownloadList(FilesList);
				
				// Get the entire file sizes to download
				serviceclient.sumFileSizes(FilesList);
				
				boolean FilesListDownloaded = false;
				boolean FileDownloadFailed = false;
				
				// Go through the files list, find "FilesList.json" filename so we could download it first
				for(File f :FilesList) 
				{
					if(f.name.equals("FilesList.json"))
					{
						// Download "FilesList.json"
						try 
						{
							element = new JSONObject();
							element.put("token",f.token);
							
							mClientRequest.data = element;
							
							serviceclient.downloadFile(f, path, DownloadTask.this);
							FilesListDownloaded = true;
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}	
				}
				
				
				for(File f :FilesList) 
				{
					
					try 
					{
						if(FilesListDownloaded && f.name.equals("FilesList.json"))
						{
							continue;
						}
						element = new JSONObject();
						element.put("token",f.token);
						
						mClientRequest.data = element;
						
						serviceclient.downloadFile(f, path, DownloadTask.this);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						FileDownloadFailed = true;
					}
				}
				
				// Failures while ending the session are ignored and do not change the result.
				mClientRequest.data = "";
			
				try 
				{
					// Send the message
					serviceclient.endSession();
				}
				catch(Exception e)
				{
					
				}
				
				if(FileDownloadFailed)
				{
					return "DownloadFailed";
				}
			}
			else
			{
				return "DownloadFailed";
			}
			
			return "DownloadOK";
		}
		
		/**
		 * Public bridge so the service client can call the protected publishProgress.
		 */
		public void doProgress(String[] values) 
		{
			publishProgress(values);
		}
		
		/**
		 * With a non-empty missing set, returns only the server entries whose names are in it, one
		 * element a match. With an empty set, the full list is returned.
		 */
		private File[] GenerateSerialsDownloadList(File[] inFilesList)
		{
			File[] DownloadList;
			
			if(hsMissingFiles.size() > 0)
			{
				DownloadList = new File[hsMissingFiles.size()];
				
				int DownListPos = 0;

				for(File f :inFilesList) 
				{
					if(hsMissingFiles.contains(f.name))
					{
						DownloadList[DownListPos] = f;
						
						DownListPos++;
					}
				}

				return java.util.Arrays.copyOf(DownloadList, DownListPos);
			}
			
			return inFilesList;
		}
}
