/*
 * Tracks two kinds of MediaEntry registration and acts on them when matching events are queued.
 * Kind 0 entries live in byKey, a Hashtable from event name to a Vector of entries, and flushing
 * one starts the session nodes whose source matches. Kind 1 entries live in listenTable, one
 * growing array per event code, and link a primary source to a secondary one. queueIfRegistered()
 * and collectMatching() add entries to queue, and flushQueue() later sends kind 0 entries to
 * flushPending() and kind 1 entries to cancelMatching(). When setRepeatEvent() accepts an entry,
 * its event and node are recorded so that the next flush starts only those recorded nodes.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PendingRegistry
{
	private static PendingRegistry instance	= null;
	
	// Messaging Vars
	public MediaSession listener         = null;
	
	/**
	 * Created on the first kind 0 registration; until then it is null, which each lookup treats as
	 * empty.
	 */
	private Hashtable byKey				= null;
	/**
	 * While true, flushPending() starts only the nodes listed in pendingKeys and pendingValues,
	 * which are parallel vectors.
	 */
	private boolean hasPending				= false;
	private Vector pendingKeys				= null;
	private Vector pendingValues			= null;
	
	// Threaded listener vars
	private MediaEntry listenTable[][]	= null;
	/**
	 * Entries waiting for flushQueue(), appended by queueIfRegistered() and collectMatching().
	 */
	private Vector queue					= null;
	
	public PendingRegistry()
	{
		queue	= new Vector();
		// Event codes index this table, so they must be below 32; each slot grows by one copy per
		// registration.
		listenTable = new MediaEntry[32][];
		pendingKeys = new Vector();
		pendingValues = new Vector();
	}
	
	static public PendingRegistry getInstance()
	{
		if (instance == null)
		{
			instance		= new PendingRegistry();
		}
		return instance;
	}
	
	// Register a pending query
	public final void register(MediaEntry newEntry)
	{
		if (newEntry.kind == 0)
		{
			if (byKey == null)
			{
				byKey								= new Hashtable(10);
			}
			
			// Store entries by event
			String key								= newEntry.eventName;
			Vector dataList							= null;
			
			if ((dataList = (Vector)byKey.get( key )) == null)
			{
				dataList							= new Vector();
			}
			// A duplicate has the same event name, source and node, and is dropped without notice.
			if (isDuplicate(newEntry) == false)
			{	
				dataList.addElement(newEntry);
				byKey.put(key, dataList);
				try
				{
					// Exceptions from setRepeatEvent() are ignored, leaving the entry registered
					// but not pending.
					if (listener.setRepeatEvent(newEntry.source))
					{
						pendingKeys.addElement(key);
						pendingValues.addElement(newEntry.node);
						hasPending					= true;
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		else if (newEntry.kind == 1)
		{
			// Group request entries by event code
			synchronized(listenTable)
			{
				if (	(newEntry.eventCode == 11) ||
						(newEntry.eventCode == 12) ||
						(newEntry.eventCode == 13) ||
						(newEntry.eventCode == 14)			)
				{
					// Codes 11 through 14 share the slot of code 7, so findResults() and
					// collectMatching() see them under 7.
					newEntry.eventCode		= 7;
				}
				if (this.listenTable[newEntry.eventCode] == null)
				{
					this.listenTable[newEntry.eventCode]			= new MediaEntry[1];
					this.listenTable[newEntry.eventCode][0]		= newEntry;
				}
				else
				{
					MediaEntry[] oldListenTable		= this.listenTable[newEntry.eventCode];
					// Each append copies the slot into an array one element longer.
					this.listenTable[newEntry.eventCode]			= new MediaEntry[oldListenTable.length+1];
					System.arraycopy(oldListenTable, 0, this.listenTable[newEntry.eventCode], 0, oldListenTable.length);
					this.listenTable[newEntry.eventCode][oldListenTable.length]	= newEntry;
				}
			}
		}
	}
	
	// Remove a registered query entry
	public final void unregister(MediaEntry mediaEntry)
	{
		// Test if entry has been registered
		if (mediaEntry.kind != 0 || byKey == null)
		{
			return;
		}
		
		// Delete selected entry
		Vector dataList							= null;
		
		if ((dataList = (Vector)byKey.get( mediaEntry.eventName )) != null)
		{
			// Only the first entry with an equal node and source is removed; emptied lists stay in
			// byKey.
			for (int i=0; i < dataList.size(); i++)
			{
				MediaEntry dataEntry				= (MediaEntry)dataList.elementAt(i);
				if ((dataEntry.node.equals(mediaEntry.node)) && (dataEntry.source.equals(mediaEntry.source)))
				{
					// Delete matching entry
					dataList.removeElementAt(i);
					
					if (dataList != null)
					{
						byKey.put(mediaEntry.eventName, dataList);
						return;
					}
				}
			}
		}
		
		// Remove the key if no entry list was found
		if (dataList == null)
		{
			byKey.remove(mediaEntry.eventName);
		}
	}
	
	// Remove matching entries under every key
	public final void unregisterAll(String mediaType, String lastUrl)
	{
		// Test if data list is empty
		if (byKey == null)
		{
			return;
		}
		
		// Delete all entries matching url/type
		Enumeration keys						= null;
		
		if ((keys = byKey.keys()) != null)
		{
			while (keys.hasMoreElements())
			{
				String key							= (String)keys.nextElement();
				// Each key gets a probe built from the media type and URL, and unregister()
				// removes at most one matching entry per key.
				unregister(new MediaEntry(key, mediaType, lastUrl));
			}
		}
	}
	
	// Clear all registered queries
	public final void clear()
	{
		if (byKey != null)
		{
			byKey.clear();
		}
	}
	
	// Check if the given request is already registered
	private boolean isDuplicate(MediaEntry newEntry)
	{
		if (newEntry.kind != 0 || byKey == null)
		{
			return false;
		}
		
		Vector match									= null;
		
		
		if ((match = (Vector)byKey.get( newEntry.eventName )) != null)
		{
			for (int i=0; i < match.size(); i++)
			{
				MediaEntry prefixEntry				= (MediaEntry)match.elementAt(i);
				// A null node in the probe matches any node with the same event and source.
				if (	(prefixEntry.source.equals(newEntry.source)) &&
						((prefixEntry.node.equals(newEntry.node)) || (newEntry.node == null))	)
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}
		
		return false;
	}
	
	// Find all pending calls matching given key and content type
	private Vector findByKey(String prefix, String href)
	{
		Vector match							= null;
		
		if (byKey != null)
		{
			match									= new Vector();
			Vector entries							= null;
			
			if ((entries = (Vector)byKey.get( prefix )) != null)
			{
				for (int i=0; i < entries.size(); i++)
				{
					MediaEntry entry					= (MediaEntry)entries.elementAt(i);
					if (entry.source.equals(href))
					{
						match.addElement(entry);
					}
				}
				
				// Returns an empty Vector when the key exists but no source matches, and null when
				// the key or byKey is missing.
				return match;
			}
			
			return null;
		}
		else
		{
			return null;
		}
	}

	// Queue a registered request to be flushed
	public final boolean queueIfRegistered(String prefix, String href)
	{
		if ((isDuplicate(new MediaEntry(prefix, href, null))) == true)
		{
			queue.addElement(new MediaEntry(prefix, href, null));
			return true;
		}
		return false;
	}
	
	public final MediaSource[] findResults(MediaSource mediaSource, byte mediaType)
	{
		MediaEntry[] pathTable		= null;
		MediaSource[] results		= null;
		
		if (listenTable != null)
		{
			synchronized(listenTable)
			{
				if (((pathTable=listenTable[mediaType]) == null) || (mediaSource == null))
				{
					return null;
				}
				
				// With no match, the caller gets a one-element array holding null rather than
				// null; each further match copies the array one element longer.
				results	= new MediaSource[1];
				for (int i=0; i < pathTable.length; i++)
				{
					// Sources are compared by their toString() text, not by identity.
					if (mediaSource.toString().equals(pathTable[i].primarySource.toString()) == true)
					{
						if (results[0] == null)
						{
							results[0]			= pathTable[i].secondarySource;
						}
						else
						{
							MediaSource[] temp	= results;
							results		= new MediaSource[results.length+1];
							System.arraycopy(temp, 0, results, 0, temp.length);
							results[temp.length]	= pathTable[i].secondarySource;
						}
					}
				}
			}
		}
		else
		{
			return null;
		}
		
		return results;
	}
	
	// Start the handlers of matching queries
	private void flushPending(String prefix, String href)
	{
		Vector match									= null;
		
		if ((match = findByKey( prefix, href )) != null)
		{
			for (int i=0; i < match.size(); i++)
			{
				try
				{
					if (hasPending == true)
					{
						// With pending entries, a match starts its node only if register()
						// recorded the same event name and node pair.
						for (int j=0; j < pendingKeys.size(); j++)
						{
							if (	(((MediaEntry)match.elementAt(i)).eventName.equals(pendingKeys.elementAt(j))) &&
									(((MediaEntry)match.elementAt(i)).node.equals(pendingValues.elementAt(j)))	)
							{
								this.listener.startNode(((MediaEntry)match.elementAt(i)).node);
							}
						}
					}
					else
					{
						// Start all query handlers
						this.listener.startNode(((MediaEntry)match.elementAt(i)).node);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		// Pending records are dropped after every flush, even when no entry matched.
		hasPending		= false;
		pendingKeys		= new Vector();
		pendingValues	= new Vector();
	}
	
	// Reset visible widgets still waiting on the given source
	private void cancelMatching(byte key, MediaSource match)
	{
		MediaEntry[] addresses		= null;
		
		if (listenTable != null)
		{
			synchronized(listenTable)
			{
				Object target			= null;
				if (((addresses=listenTable[key]) != null))
				{
					for (int i=0; i < addresses.length; i++)
					{
						if ((match.toString().equals(addresses[i].primarySource.toString())) == true)
						{
							// Only a visible Widget tagged on the secondary source is moved, to
							// position -17.
							if (	(((target=addresses[i].secondarySource.tag) != null)) &&
									(	(target instanceof Widget) &&
										(((Widget)target).visible))										)
							{
								((Widget)target).setPosition(-17);
							}
						}
					}
				}
			}
		}
	}
	
	// Queue the owners of widgets bound to the given source
	public final void collectMatching(byte key, MediaSource address)
	{
		synchronized(listenTable)
		{
			MediaEntry[] addresses				= null;
			MediaSource watched				= null;
			ProcessTask task				= null;
			PlaybackSession playback				= null;
			ImageSprite sprite				= null;
			
			if (((addresses=listenTable[key]) != null))
			{
				for (int i=0; i < addresses.length; i++)
				{
					// The primary source's tag decides which watched source is compared: a
					// ProcessTask's clipActions, a PlaybackSession's source, or an ImageSprite's
					// target. A match queues an entry for the tag's owner.
					if ((watched=addresses[i].primarySource).tag instanceof ProcessTask) 
					{
						task=(ProcessTask)watched.tag;
						if (task.clipActions.equals(address))
						{
							queue.addElement(new MediaEntry(key, task.getOwner(), null));
						}
					}
					else if (watched.tag instanceof PlaybackSession) 
					{
						playback=(PlaybackSession)watched.tag;
						if (playback.source.equals(address))
						{
							queue.addElement(new MediaEntry(key, playback.getOwner(), null));
						}
					}
					else if (watched.tag instanceof ImageSprite) 
					{
						sprite=(ImageSprite)watched.tag;
						if (sprite.target.equals(address))
						{
							queue.addElement(new MediaEntry(key, sprite.getOwner(), null));
						}
					}
				}
			}
		}
	}
	
	// Process the queued entries
	public final void flushQueue()
	{
		int i;
		// The size is read on every pass, so entries appended while dispatching are handled in
		// this loop as well, and i ends as their count.
		for (i=0; i < queue.size(); i++)
		{
			MediaEntry waiting									= (MediaEntry)queue.elementAt(i);
			if (waiting.kind == 0)
			{
				flushPending(waiting.eventName, waiting.source);
			}
			else if (waiting.kind == 1)
			{
				cancelMatching(waiting.eventCode, waiting.primarySource);
			}
		}
		
		// Only the entries taken above go; those another thread queued meanwhile wait for the next flush.
		while (i-- > 0)
		{
			queue.removeElementAt(0);
		}
	}
}
