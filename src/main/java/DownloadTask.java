/*
 * Downloads one URL at a time into a temporary file through a platform storage bridge, then
 * renames it to a unique final name and posts a status report. start() stores the parameters,
 * raises the scheduler hold and connects through startTransfer(), which may continue a cached
 * partial download with an HTTP Range header. If that succeeds, a worker thread runs run() to copy
 * the stream in chunks, while notifyState() pushes progress text to the media session. Failures go
 * through setErrorState(), which, like a completed copy, calls finishTransfer() to close streams,
 * save or clear the resume entry, post the status and lower the hold. Progress counters, state and
 * the error index are static and shared with getProgressPercent().
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class DownloadTask
implements Runnable
{
	/**
	 * Single shared instance, created lazily by getInstance().
	 */
	static private DownloadTask instance			= null;
	/**
	 * Set by startTransfer() when a cached partial download is being continued, and cleared by
	 * finishTransfer().
	 */
	static public boolean resumed					= false;
	
	/**
	 * Directory that the temporary and final files are written to; it is shared statically and can
	 * also be restored from a resume entry.
	 */
	static private String basePath					= "";
	/**
	 * Default folders, replaced in the constructor by the device's file connection properties when
	 * those are available.
	 */
	static public String musicDir						= "c:/music/";
	static public String picturesDir					= "c:/pictures/";
	static public String videosDir					= "c:/videos/";
	static public String tonesDir						= "c:/music/";
	static public String otherDir						= "c:/other/";
	
	// Parameters
	private String url								= null;
	/**
	 * Expected byte count from the caller; -1 means unknown and disables the length check in
	 * isEntryValid().
	 */
	private long contentLength						= 0l;
	private String contentType						= null;
	/**
	 * Chooses how resolveBasePath() picks the folder: 0 by MIME type, 1 by user selection, 2 by
	 * the caller's path. createTempEntry() may change it.
	 */
	private int transferType							= 0;
	private String fileName							= "";
	/**
	 * Time-based name of the file being written; it is stored in the resume entry so that a later
	 * start can reopen the same file.
	 */
	private String tempName							= "";
	/**
	 * Node ids indexed by the notifyState() code: 0 started, 1 completed, 2 total size, 3 bytes
	 * done, 4 resumed, 5 final name, 6 full path.
	 */
	private String[] progressMessages				= null;
	/**
	 * Node ids indexed by the setErrorState() error index; the matching node is started when that
	 * error occurs.
	 */
	private String[] progressTargets				= null;
	/**
	 * When null, no status report is posted and postStatus() reports success.
	 */
	private String statusUrl							= null;
	private boolean useCache							= false;
	/**
	 * Milliseconds that a saved resume entry stays usable, checked in loadResumeState().
	 */
	private long cacheTtl							= 0l;
	private FileBrowser callback					= null;
	
	// Headers
	private String userAgent						= "";
	
	// Temporary variables
	private Object bufferLock						= new Object();
	/**
	 * Current chunk, guarded by bufferLock because finishTransfer() may run on another thread and
	 * write out whatever is still held here.
	 */
	private byte[] buffer							= null;
	/**
	 * Temporary file handle from storage.createFile(); an Integer here is a failure code.
	 */
	private Object entry								= null;
	private OutputStream output						= null;
	private InputStream input						= null;
	/**
	 * Static so getProgressPercent() can read progress without an instance; -1 means the length is
	 * unknown.
	 */
	private static int totalSize					= 0;
	/**
	 * Total size recorded in the resume entry, compared with the server's answer to decide whether
	 * the resumed range fits.
	 */
	private int cachedTotalSize						= 0;
	private static int bytesDone					= 0;
	
	// State machine
	private boolean started							= false;
	/**
	 * Media session that supplies the user agent and receives node starts and text updates.
	 */
	private MediaSession listener				= null;
	/**
	 * Byte offset to resume from; it is sent in the Range header and subtracted from contentLength
	 * during validation.
	 */
	private int resumeOffset						= 0;
	
	// Status
	private static int errorIndex					= -1;
	/**
	 * Parallel to statusMessages: entry 0 is reported on success, entry 2 on cancel, and entry
	 * errorIndex on failure.
	 */
	static private final int statusCodes[]		=   {900, 901, 902, 903, 905, 952, 953, 954}	;
	static private final String statusMessages[]= {"Success", "Insufficient memory", "User Cancelled", "Loss of Service", "Attribute mismatch", "Device Aborted", "Non-Acceptable Content", "Loader Error"};
	/**
	 * -1 idle, 0 starting, 1 transferring, 2 cancelled, 3 completed, 4 failed; the worker thread
	 * reads it to stop early.
	 */
	private static int state						= -1;
	
	private Thread worker							= null;
	private PlatformBridge storage				= null;
	/**
	 * Platform HTTP handle; requestHttp() returns an Integer instead when the request fails.
	 */
	private Object connection						= null;
	
	private DownloadTask(MediaSession caller)
	{
		listener							= caller;
		
		String musicPath					= System.getProperty("fileconn.dir.music");
		String picturesPath					= System.getProperty("fileconn.dir.graphics");
		String videosPath					= System.getProperty("fileconn.dir.videos");
		String tonesPath					= System.getProperty("fileconn.dir.tones");
		String otherPath					= System.getProperty("fileconn.dir.other");
		
		if (musicPath != null && musicPath.startsWith("file:///"))
		{
			DownloadTask.musicDir			= musicPath.substring("file:///".length());
		}
		if (picturesPath != null && picturesPath.startsWith("file:///"))
		{
			DownloadTask.picturesDir		= picturesPath.substring("file:///".length());
		}
		if (videosPath != null && videosPath.startsWith("file:///"))
		{
			DownloadTask.videosDir			= videosPath.substring("file:///".length());
		}
		if (tonesPath != null && tonesPath.startsWith("file:///"))
		{
			DownloadTask.tonesDir			= tonesPath.substring("file:///".length());
		}
		if (otherPath != null && otherPath.startsWith("file:///"))
		{
			DownloadTask.otherDir			= otherPath.substring("file:///".length());
		}
	}
	
	// --------------------------------------------------------------------------------------------------------------------
	//  Singleton Methods
	// --------------------------------------------------------------------------------------------------------------------
	
	static synchronized public DownloadTask getInstance(MediaSession caller)
	{
		// The caller passed on later calls is ignored; the session from the first call remains the
		// listener.
		if (instance == null)
		{
			instance					= new DownloadTask(caller);
		}
		return instance;
	}
	
	// --------------------------------------------------------------------------------------------------------------------
	//  Transfer Methods
	// --------------------------------------------------------------------------------------------------------------------
	
	private boolean loadResumeState()
	{
		byte[] retrieved				= null;
		int index						= 0;
		
		boolean status					= false;
		
		// Returns true only when caching is on, a saved entry names the same URL, its temporary
		// file still opens, the entry is within its TTL, and its byte count is not negative. An
		// entry that fails any of these is removed together with its file.
		if (useCache)
		{
			if ((retrieved = CacheManager.getInstance().loadEntry(this.url)) != null)
			{
				// Check if this cache entry applies
				String xmlEntry			= new String(retrieved);
				
				// Fields are read as "key:value;" pairs in the format that finishTransfer()
				// writes; each key is expected to be present.
				index					= xmlEntry.indexOf("url:") + "url:".length();
				String cachedUrl			= xmlEntry.substring(index, xmlEntry.indexOf(';', index));
				
				if (cachedUrl.compareTo(this.url) == 0)
				{
					// Check device fileSystem
					index				= xmlEntry.indexOf("tmpname:") + "tmpname:".length();
					tempName			= xmlEntry.substring(index, xmlEntry.indexOf(';', index));
					
					index				= xmlEntry.indexOf("path:") + "path:".length();
					DownloadTask.basePath			= xmlEntry.substring(index, xmlEntry.indexOf(';', index));				

					index				= xmlEntry.indexOf("filename:") + "filename:".length();
					fileName				= xmlEntry.substring(index, xmlEntry.indexOf(';', index));

					// Restoring basePath, tempName and fileName here lets the resumed transfer
					// continue in the same file and rename it to the same name.
					entry				= storage.openFile(DownloadTask.basePath + tempName, 0);
					if (entry != null)
					{
						index				= xmlEntry.indexOf("ttl:") + "ttl:".length();
						long cachedCacheTtl = Long.parseLong(xmlEntry.substring(index, xmlEntry.indexOf(';', index)));
						
						index				= xmlEntry.indexOf("time:") + "time:".length();
						long cachedDate		= Long.parseLong(xmlEntry.substring(index, xmlEntry.indexOf(';', index)));
						
						long currentTime		= System.currentTimeMillis();
						
						// The entry is fresh while its save time plus the TTL has not passed. With
						// ttl 60000 saved at 1000, a check at 50000 passes (-10000 <= 1000), while
						// one at 70000 fails (10000 > 1000).
						if ((currentTime-cachedCacheTtl) <= cachedDate)
						{
							index				= xmlEntry.indexOf("nbbytes:") + "nbbytes:".length();
							resumeOffset		= Integer.parseInt(xmlEntry.substring(index, xmlEntry.indexOf(';', index)));
							if (this.resumeOffset >= 0)
							{
								status			= true;
								
								index				= xmlEntry.indexOf("totalsize:") + "totalsize:".length();
								cachedTotalSize	= Integer.parseInt(xmlEntry.substring(index, xmlEntry.indexOf(';', index)));
							}
						}
					}
					// Any failed check discards both the cache entry and the partial file, so the
					// next download starts from zero.
					if (status == false)
					{
						CacheManager.getInstance().removeEntry(this.url);
						if (entry != null)
						{
							storage.deleteFile(entry);
						}
					}
				}
			}
		}
		
		return status;
	}
	
	// Attempt to connect to the server
	private synchronized void startTransfer()
	{
		// Runs on the caller's thread under the instance lock. On failure it leaves input or
		// basePath null, or state at 4, and start() checks all three before launching the worker.
		try
		{			
			// Try to resume an earlier failed download
			this.resumed				= loadResumeState();
			
			// Try to make contact with server
			if (this.resumed)
			{
				String[] headers			= new String[1];
				String[] values		= new String[1];
				headers[0]			= "Range";
				// Asks the server for everything from the saved offset onward, e.g. "bytes=2000-"
				// after 2000 bytes were kept.
				values[0]			= "bytes=" + Integer.toString(this.resumeOffset) + "-";
				
				this.connection			= this.storage.requestHttp(this.url,
					this.userAgent, (byte) 0, headers, values);
			}
			else
			{
				this.connection			= this.storage.requestHttp(this.url, this.userAgent, (byte) 0, null, null);
			}
			// An Integer in place of a connection is a failure code from the platform.
			if ((this.connection == null) || ( this.connection instanceof Integer ) )
			{
				setErrorState(7);
				this.input					= null;
				// A null basePath tells start() not to launch the worker.
				basePath					= null;
			}
			else
			{
				Object object		= null;
				
				if ((object  = this.storage.openHttpInputStream(this.connection)) != null && object instanceof InputStream)
				{
					this.input				= (InputStream)object;
				}
				else if (object == null)
				{
					setErrorState(7);
					this.input				= null;
					basePath				= null;
					return;
				}
				
				// Check resource
				if (isEntryValid())
				{
					// A resumed transfer already has its folder and temporary file from the resume
					// entry, so it skips folder choice and file creation.
					if (resumed == false)
					{
						resolveBasePath();
						
						// Pick another temporary name while the file already exists
						try
						{
							// Each false return has changed transferType, so the folder is chosen
							// again before retrying; with type 1 this asks the user again.
							while (createTempEntry() == false)
							{
								// Resolve the path again for the changed transfer type
								resolveBasePath();
							}
						}catch(SecurityException se){
							// No folder chosen: failed as for the first path
							throw se;
						}catch(Exception e){
							// When createTempEntry() throws for failure code 2, it has already set
							// error state 5.
							return;
						}
					}
				}
				else
				{
					// No resource matching the requested parameters
					setErrorState(4);
				}
			}
		}
		catch (IllegalArgumentException iae)
		{
			this.input				= null;
			// Index 7 reports "954 Loader Error". Index 5 below reports "952 Device Aborted",
			// which also covers a user who cancels folder selection.
			setErrorState(7);
		}
		catch (SecurityException se)
		{
			this.input				= null;
			setErrorState(5);
		}
	}
	
	public final synchronized void start(	final String urlValue, final int lengthValue, final String typeValue,
									final int targetValue, final String pathValue, final String fileValue,
									final String[] messageValue, final String[] targetPages, final String statusValue,
									final boolean cacheValue, final long ttlValue, final FileBrowser callbackValue)
	{
		// Calls are ignored while a transfer is running; finishTransfer() clears started when the
		// transfer ends.
		if (this.started == false)
		{
			state				= 0;
			this.started			= true;
			
			this.url					= urlValue;
			this.contentLength		= lengthValue;
			this.contentType		= typeValue;
			this.transferType		= targetValue;
			this.fileName			= fileValue;
			// Only transfer type 2 uses the caller's path; other types keep the current value
			// until resolveBasePath() or a resume entry sets it.
			DownloadTask.basePath	= (this.transferType == 2) ? pathValue : DownloadTask.basePath;
			this.progressMessages	= messageValue;
			this.progressTargets	= targetPages;
			this.statusUrl			= statusValue;
			this.useCache			= cacheValue;
			this.cacheTtl			= ttlValue;
			this.callback			= callbackValue;
			// The file browser's handler serves as the storage bridge for every file and HTTP
			// call.
			this.storage			= this.callback.handler;
			
			this.userAgent			= listener.getUserAgent();
			
			// Inhibitor
			RequestScheduler.getInstance().incrementHold();
			
			// The hold raised above is lowered in finishTransfer(), which failure paths reach
			// through setErrorState().
			startTransfer();
			
			// The worker starts only when a stream is open, a folder is known and no failure was
			// recorded.
			if ((this.input != null) && (basePath != null) && (state != 4))
			{
				this.worker				= new Thread(this);
				this.worker.start();
			}
		}
	}
	
	public final synchronized void cancel()
	{
		// Setting state 2 first makes setErrorState() keep it, so the report reads "902 User
		// Cancelled" and, with caching on, a resume entry is saved. The worker then sees state 2
		// and stops.
		if (this.started == true)
		{
			// Change internal state
			state			= 2;
			setErrorState(2);
		}
	}
	
	//Transfer Thread
    public final void run()
    {
    	// Runs on the worker thread. Each failure found here sets an error through setErrorState()
    	// and returns.
    	Object object								= null;
		try
		{
			if (this.input != null)
			{
				// Retrieve the stream length
				if (((object=storage.getHttpInfo(this.connection,
					1)) != null) && (object instanceof Long))
				{
					// Info code 1 is the content length, also checked in isEntryValid(); a server
					// value of -1 falls back to the caller's expected length.
					DownloadTask.totalSize			= (int)(((Long)object).longValue());
					DownloadTask.totalSize			= (DownloadTask.totalSize == -1) ? ((int)this.contentLength) : (DownloadTask.totalSize);
					// Check storage availability
					if (storage.getAvailableSize(this.entry) < DownloadTask.totalSize)
					{
						// Error index 1 reports "901 Insufficient memory" when the target lacks
						// room for the whole file.
						setErrorState(1);
						// Kill me!
						return;
					}
					else
					{
						// Check memory availability - Allocate transfer buffer
						int bufferSize				= 1000;
						// Chunks are 1000 bytes, shrunk to the free heap when less than that
						// remains after collection.
						System.gc();
						if (Runtime.getRuntime().freeMemory() < 1000)
						{
							bufferSize				= (int)Runtime.getRuntime().freeMemory();
						}
						
						// Passes for any known length and for -1; only lengths below -1 fail.
						if (DownloadTask.totalSize >= -1)
						{
							// Transfer started
							notifyState(0, 15, null);
							// Check if a valid partial/end has been received
							if (this.resumed)
							{
								// Resumed as expected
								notifyState(4, 15, null);
								// The resumed range fits when the saved total equals the server's
								// remaining length plus the offset. A saved total of 5000, an
								// offset of 2000 and a reported 3000 keep bytesDone at 2000 and
								// set totalSize to 5000; otherwise the copy restarts at byte 0.
								if ((this.cachedTotalSize == (DownloadTask.totalSize+this.resumeOffset)) || (DownloadTask.totalSize == -1))
								{	
									DownloadTask.bytesDone		= this.resumeOffset;
									DownloadTask.totalSize		= (DownloadTask.totalSize != -1) ? (DownloadTask.totalSize+DownloadTask.bytesDone) : -1;
								}
								else
								{
									DownloadTask.bytesDone		= 0;
								}
							}
							else
							{
								DownloadTask.bytesDone			= 0;
							}
							// The stream opens at offset bytesDone, so a resume continues after
							// the kept bytes.
							this.output			= storage.openOutputStream(this.entry, DownloadTask.bytesDone);
							if (this.output == null)
							{
								// Output could not be opened
								setErrorState(5);
								// Kill me!
								return;
							}
							
							// Begin transfer
							notifyState(3, 240, new Integer(DownloadTask.bytesDone));
							// Set the max value of the downloaded media
							notifyState(2, 240, new Integer(DownloadTask.totalSize));
							
							// Starts at 0 so that the loop runs at least once; -1 from read()
							// marks the end of the stream.
							int nbBytes		= 0;
							// Main loop
							while ((nbBytes != -1))
							{
								// Transfer buffered bytes
								int readBytes			= 0;
								synchronized(this.bufferLock)
								{
									// A fresh buffer is made for each chunk, under the lock,
									// because finishTransfer() may write the buffer from another
									// thread.
									this.buffer			= new byte[bufferSize];
								}
								while ((readBytes < bufferSize) && (nbBytes != -1))
								{
									// Read the rest of the chunk
									synchronized(this.bufferLock)
									{
										// Each read fills the rest of the chunk, so the inner loop
										// ends when the chunk is full or the stream ends.
										nbBytes			= this.input.read(this.buffer, readBytes, bufferSize-readBytes);
									}
									if (nbBytes > 0)
									{
										readBytes			= readBytes + nbBytes;
										DownloadTask.bytesDone		= DownloadTask.bytesDone + nbBytes;
									}
									if (this.state == 2)
									{
										// We're done before the end of the file; cancel has released the hold
										break;
									}
									else
									{
										// Display progress
										notifyState(3, 240, new Integer(DownloadTask.bytesDone));
									}
								}
								
								synchronized(this.bufferLock)
								{
									// Flush buffered bytes if any
									if (this.state != 2)
									{
										// Write to output stream
										this.output.write(this.buffer, 0, readBytes);
										// Nulled after writing so that finishTransfer() does not
										// write the same bytes again.
										this.buffer			= null;
									}
								}
								System.gc();
								
								if (this.state == 2)
								{
									// We're done before the end of the file
									break;
								}
							}
							
							// Reached at end of stream or on cancel; only a completed copy is
							// renamed and finished.
							if (this.state != 2)
							{
								// Rename the temporary file to its final name
								fileName		= makeUniqueName(this.entry, fileName);
								
								// Names conflicts resolved
								notifyState(5, 240, fileName);
								// Code 5 receives the final name and code 6 the full path, both
								// set as text because 240 selects only the high bits.
								notifyState(6, 240, DownloadTask.basePath + fileName);
								
								// Transfer completed
								notifyState(1, 15, null);
								
								// notifyState(1) has set state 3, so finishTransfer() clears the
								// resume entry and posts "900 Success".
								finishTransfer();
							}
							else
							{
								// User requested cancel
								// Kill me
								return;
							}
						}
						else
						{
							// Invalid content length
							setErrorState(7);
							// Kill me
							return;
						}
					}
				}
				else
				{
					// Resource-Not-Found
					setErrorState(5);
					// Kill me
					return;
				}
			}
			else
			{
				// Connection seems dead
				setErrorState(3);
				// Kill me
				return;
			}
		}
		catch (IllegalArgumentException iae)
		{
			// Invalid argument
			setErrorState(7);
			// Kill me
			return;
		}
		catch (SecurityException se)
		{
			// Resource-Not-Found
			setErrorState(5);
			// Kill me
			return;
		}
		catch (IOException ioe)
		{
			// A failure before any byte arrived reports "952 Device Aborted"; after bytes arrived
			// it reports "903 Loss of Service".
			if (DownloadTask.bytesDone != 0)
			{
				// Connection lost
				setErrorState(3);
			}
			else
			{
				// Resource-Not-Found
				setErrorState(5);
			}
			// Kill me
			return;
		}
		catch (Exception e)
		{
			// Resource-Not-Found
			setErrorState(5);
			// Kill me
			return;
		}
	}
	
	private String makeUniqueName(Object attempt, String targetName) throws Exception
    {
		// Probes the temporary file's folder by creating files. An Integer result of 2 is a
		// platform failure and aborts. Any other Integer means the name is taken, so a counter
		// goes before the extension: "song.mp3" becomes "song1.mp3", then "song2.mp3".
		Object file				= null;
		String basePath			= null;
    	
    	try
    	{
    		// Save parent dir path
    		basePath					= this.storage.getFilePath(attempt);
    		
    		if ((file=this.storage.createFile(basePath + targetName)) instanceof Integer)
			{
				if (((Integer)file).intValue() == 2)
				{
					// Platform exception
					throw new SecurityException();
				}
			}
		
			int index				= 1;
			
			// A name without a dot gets the counter at its end, so "readme" becomes "readme1".
			int dot					= targetName.lastIndexOf('.');
			String nameWithoutExt	= (dot != -1) ? targetName.substring(0, dot) : targetName;
			String extension		= (dot != -1) ? targetName.substring(dot) : "";
			
			while (file instanceof Integer)
			{
				targetName		= nameWithoutExt + index++ + extension;
				
				if ((file=this.storage.createFile(basePath + targetName)) instanceof Integer)
				{
					if (((Integer)file).intValue() == 2)
					{
						// Platform exception
						throw new SecurityException();
					}
				}
			}
			
			// The created probe only reserved the name; it is deleted and closed so the temporary
			// file can be renamed onto it.
			if (this.storage.deleteFile(file) == false)
			{
				throw new SecurityException();
			}
			
			if (this.storage.closeFile(file) == false)
			{
				throw new SecurityException();
			}
			
			if (this.storage.renameFile(attempt, targetName) == false)
			{
				throw new SecurityException();
			}
	        
	        return targetName;
		}
		catch (SecurityException se)
		{
			throw se;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	private void finishTransfer()
	{
		try
		{
			// Lets other threads, such as the worker, run before the buffer lock is taken.
			Thread.yield();
			
			// Holding bufferLock keeps the worker from replacing or writing the buffer during
			// cleanup.
			synchronized(this.bufferLock)
			{
				// Flush buffered bytes if any
				if (buffer != null)
				{
					// Write to output stream
					try
					{
						output.write(buffer);
					}
					catch (IOException ioe)
					{
						// OutputStream.write failed, but keep going
					}
					buffer				= null;
				}
				
				// Finalize the temporary entry state
				if ((entry != null) || resumed)
				{
					// Cancelled or failed download
					if((state == 2) || (state == 4))
					{
						// The old entry is replaced. With caching on, a new one records the bytes
						// kept and the total size in the format loadResumeState() parses, so a
						// later start can resume; otherwise the partial file is deleted.
						CacheManager.getInstance().removeEntry(url);
						if (this.useCache)
						{
							// Make cache entry
							String xmlEntry		= new String("url:" + this.url + ";" + "path:" + DownloadTask.basePath + ";" +"tmpname:" + this.tempName + ";" + "filename:" + this.fileName + ";" + "ttl:" + this.cacheTtl + ";" + "time:" + System.currentTimeMillis() + ";" + "nbbytes:" + Integer.toString(DownloadTask.bytesDone) + ";" + "totalsize:" + Integer.toString(DownloadTask.totalSize) + ";");
							CacheManager.getInstance().saveEntry(this.url, xmlEntry.getBytes()); 
						}
						else
						{
							// Not cacheable, not needed anymore
							storage.deleteFile(entry);
						}
					}
				}
				
				// Completed download, the resume entry is not needed anymore
				if (state == 3)
				{
					// On completion, the offset and the resume entry are cleared.
					resumeOffset		= 0;
					CacheManager.getInstance().removeEntry(url);
				}
				
				// Closing fileconnection
				if (output != null)
				{
					output.close();
				}
				if (this.input != null)
				{
					input.close();
				}
				storage.closeHttpConnection(this.connection);
				
				// Build the status report
				String postData				= "";
			  	// The report is a status code and message, e.g. "902 User Cancelled" for state 2;
			  	// states other than 2, 3 and 4 send an empty report.
			  	switch (state)
			  	{
			  		case 2:
			  			postData		+= statusCodes[2] + " " + statusMessages[2];
			  			break;
			  			
			  		case 3:
			  			postData		+= statusCodes[0] + " " + statusMessages[0];
			  			break;
			  			
			  		case 4:
			  			postData		+= statusCodes[errorIndex] + " " + statusMessages[errorIndex];
			  			break;
			  	}
			  	
			  	// Post transfer status
			  	int statusError		= postStatus(postData);
			  	
			  	// Status could not be posted
			  	if (statusError != 0 && entry != null)
			  	{
			  		// If the report could not be delivered, the downloaded file is deleted
			  		// whatever the state.
			  		storage.deleteFile(entry);
			  	}
			  	
			  	if (this.entry != null)
			  	{
			  		storage.closeFile(this.entry);
			  	}
			  	
				// Reset variables
				started				= false;
				resumed				= false;
				// With entry and resumed both cleared, a repeated call skips the resume and delete
				// steps.
				entry				= null;
			}
		}
		catch (Exception e)
		{
			// A later step failed; the hold is still released
		}
		// Release hold API
		RequestScheduler.getInstance().decrementHold();
	}
	
	private int postStatus(String postData)
	{
		Object postedConnection			= null;
		DataOutputStream outputStream	= null;
		// Returns 0 when there is no status URL or when the server answers 200 to the report.
		// Returns 1 when the request, stream, write or response check fails. Info code 2 is read
		// as the response code.
		if (statusUrl != null)
		{
			if(	((postedConnection = storage.requestHttp(this.statusUrl, this.userAgent, (byte) 1, null, null)) != null) && ((postedConnection instanceof Integer) == false) &&
				((outputStream = storage.openHttpOutputStream(postedConnection)) != null)
			)
			{
				try
				{
					OutputStreamWriter writer	= new OutputStreamWriter(outputStream);
					writer.write(postData, 0, postData.length());
					writer.flush();
					// Does the server received the transfer info ?
					
					Object returnObject			= storage.getHttpInfo(postedConnection, 2); 
					
					storage.closeHttpConnection(postedConnection);
					
					return (((returnObject instanceof Integer) && (((Integer)returnObject).intValue() == 200))) ? (0) : (1);
				}
				catch (Exception e)
				{
					return 1;
				}
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return 0;
		}
	}
	
	private boolean createTempEntry() throws Exception
	{
		// Name the temporary file after the current time
		DateFormatter timeFormatter			= new DateFormatter("MMddyy_hh'h'mm'm'");
		// The name comes from the current month, day, year, hour and minute, so two starts in the
		// same minute collide and fall into the retry below.
		tempName								= timeFormatter.format() + ".tmp";
		entry									= storage.createFile(DownloadTask.basePath + tempName);
		if (entry instanceof Integer)
		{
			// Result 1 switches the folder rule: types 0 and 3 move to a user-chosen folder, type
			// 2 moves to the MIME-based folder, and type 1 stays, so the caller asks the user
			// again.
			if (((Integer)entry).intValue() == 1)
			{
				// File already exists: change the transfer type and retry
				if (transferType == 0 || transferType == 3)
				{
					transferType	= 1;
				}
				else if (transferType == 2)
				{
					transferType	= 0;
				}
				return false;
			}
			else if (((Integer)entry).intValue() == 2)
			{
				// Result 2 is reported as "952 Device Aborted", and the throw stops the caller's
				// retry loop.
				setErrorState(5);
				// Raise error code
				throw new Exception("deviceAborted");
			}
		}
		return true;
	}
	
	private boolean isEntryValid()
	{
		Object object								= null;
		
		try
		{
			// If a content-length is returned, compare with the expected length
			if (((object=storage.getHttpInfo(this.connection, 1)) != null) && (object instanceof Long))
			{
				// The server should send only what remains after the offset: an expected length of
				// 5000 with 2000 already kept expects 3000. A -1 on either side skips the check.
				long remoteSize						= (this.contentLength != -1) ? (this.contentLength-this.resumeOffset) : (-1);
				
				if ((remoteSize != -1) && (((Long)object).longValue() != -1))
				{
					if (remoteSize != ((Long)object).longValue())
					{
						return false;
					}
				}
			}
			
			// If a content-type is returned, compare with the expected type
			if (	((object=storage.getHttpInfo(this.connection, 0)) != null) &&
					(object instanceof String) &&
					(this.contentType != null)  )
			{
				// A prefix match accepts a header that continues with parameters after the
				// expected type.
				if (((String)object).startsWith(this.contentType) == false)
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure reading the headers counts as a mismatch, which startTransfer() reports
			// as "905 Attribute mismatch".
			return false;
		}
		
		return true;
	}
	
	private void setErrorState(int errorCode)
	{
		// A cancel keeps state 2, so the report says the user cancelled instead of quoting
		// errorIndex.
		this.state					= (this.state != 2) ? 4 : state;
		
		DownloadTask.errorIndex		= errorCode;
		
		// Release resources and post the status
		finishTransfer();
		
		try
		{
			// After cleanup, the error's own node from progressTargets is started if one is set; a
			// missing array or index is ignored.
			if ((DownloadTask.errorIndex >= 0) && (DownloadTask.errorIndex < this.progressTargets.length))
			{
				if (this.progressTargets[DownloadTask.errorIndex] != null)
				{
					listener.startNode(this.progressTargets[DownloadTask.errorIndex]);
				}
			}
		}
		catch (Exception e)
		{
			// No error to display
		}
	}
	
	private void notifyState(int downloadState, int targetId, Object argument)
	{
		// Update the transfer state
		switch (downloadState)
		{		
			// Code 0 marks the transfer as running and code 1 marks it complete; other codes only
			// update nodes.
			case 0:
				state					= 1;
				break;
			case 1:
				state					= 3;
				break;
			default:
				break;
		}
		
		try
		{
			// targetId is a bit mask: 15 only starts the node, and 240 only sets its text to the
			// argument, such as the byte count.
			if ((downloadState < progressMessages.length) && (progressMessages[downloadState] != null))
			{
				// Low bits: start the progress node
				if ((targetId & 0x000F) > 0)
				{
					this.listener.startNode(this.progressMessages[downloadState]);
				}
				// High bits: set the progress node's text
				if ((targetId & 0x00F0) > 0)
				{
					this.listener.setTextContent(this.progressMessages[downloadState], argument.toString());
				}
			}
		}
		catch (Exception e)
		{
			// No node to update
		}
	}
	
	private void resolveBasePath() throws SecurityException
	{
		switch (this.transferType)
		{
			case 1:
				try
				{
					DownloadTask.basePath				= this.callback.getSelectedPath();
					if (DownloadTask.basePath == null)
					{
						// A null choice counts as a user cancel. It reaches startTransfer() as a
						// SecurityException and is reported as "952 Device Aborted".
						throw new SecurityException("User Cancelled");
					}
				}
				catch (SecurityException se)
				{
					throw se;
				}
				break;
			
			case 2:
				// Callers append file names directly, so the path must end with a slash.
				if (DownloadTask.basePath.endsWith("/") == false)
				{
					DownloadTask.basePath			+= "/";
				}
				break;
				
			case 0:
				// Info code 0 is the content type, and its top-level kind picks the folder:
				// "image/png" goes to picturesDir, and unknown kinds go to otherDir.
				Object object			= storage.getHttpInfo(this.connection, 0);
				if (object != null && (object instanceof String))
				{
					DownloadTask.basePath			= "";
					String mimetype	= ((String) object).toLowerCase();
					if (mimetype.startsWith("image"))
					{
						DownloadTask.basePath			= DownloadTask.basePath + DownloadTask.picturesDir;
					}
					else if (mimetype.startsWith("video"))
					{
						DownloadTask.basePath			= DownloadTask.basePath + DownloadTask.videosDir;
					}
					else if (mimetype.startsWith("audio"))
					{
						DownloadTask.basePath			= DownloadTask.basePath + DownloadTask.musicDir;
					}
					else if (mimetype.startsWith("tone"))
					{
						DownloadTask.basePath			= DownloadTask.basePath + DownloadTask.tonesDir;
					}
					else
					{
						DownloadTask.basePath			= DownloadTask.basePath + DownloadTask.otherDir;
					}
					break;
				}
				else
				{
					// Without a content type there is no folder, and start() does not launch the
					// worker.
					DownloadTask.basePath	= null;
					break;
				}
			// Other types, such as 3, leave basePath unchanged.
			default:
				break;
		}
	}
	
	public static int getProgressPercent()
	{
		// Multiplying as a long keeps 100 times a large byte count from overflowing: 1500 of 6000
		// bytes gives 25, and a zero total gives 0.
		return (DownloadTask.totalSize != 0) ? (int) ((100L*DownloadTask.bytesDone)/DownloadTask.totalSize) : (0);
	}
}
