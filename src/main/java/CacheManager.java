import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Persistent storage on two record stores: "pages" (kept pages) and "notes" (node records,
 * download notes, version bytes). Record 1 of each store is its index: entries of (UTF name,
 * int record id, long expiry time, 0 for none). Pages that are not cacheable are kept in
 * memory for this run only. Status: 0 closed, 1 open, 2 the stores failed to open, 3 open
 * but written by another MIDlet version (the kept pages are dropped by reset).
 */
public final class CacheManager {

	private static CacheManager instance = null;

	private PlatformBridge platform = null;
	private int status = 0;
	private RecordStore pages = null;
	private RecordStore notes = null;
	// name -> Object[] {Integer record id, or byte[] when kept in memory; Long expiry}
	private Hashtable pageIndex = new Hashtable();
	private Hashtable noteIndex = new Hashtable();

	public static CacheManager getInstance() {
		if (instance == null)
			instance = new CacheManager();
		return instance;
	}

	/**
	 * Returns 0 when both stores opened and 1 when they did not; getStatus then tells a matching
	 * version (1) from another one (3).
	 */
	public final synchronized int init(PlatformBridge platform, ScenePlayer scenePlayer) {
		this.platform = platform;
		return this.openStores();
	}

	public final synchronized int getStatus() {
		return this.status;
	}

	/** Deletes both stores and opens them empty. */
	public final synchronized void clear() {
		// An open record store cannot be deleted, so both are closed first; a failed delete is
		// ignored.
		this.closeStores();
		deleteStore("pages");
		deleteStore("notes");
		this.openStores();
	}

	/** Drops the kept pages and records this MIDlet version. */
	public final synchronized void reset() {
		try {
			// pages is closed and its index dropped before the delete, so pages kept only in
			// memory go too.
			if (this.pages != null)
				this.pages.closeRecordStore();
			this.pages = null;
			this.pageIndex = new Hashtable();
			deleteStore("pages");
			// readIndex gives the new store its empty index record.
			this.pages = RecordStore.openRecordStore("pages", true);
			this.pageIndex = readIndex(this.pages);
			// The "m" note lets the next openStores see this version and report 1. When notes is
			// not open or there is no version, this throws and status becomes 2.
			this.put(this.notes, this.noteIndex, "m", this.platform.getVersion().getBytes(), true, 0);
			this.status = 1;
		} catch (Exception e) {
			this.status = 2;
		}
	}

	public final synchronized void close() {
		this.closeStores();
		this.status = 0;
	}

	/** Keeps bytes under name for time ms (0 or less: no expiry); false when it cannot. */
	public final synchronized boolean addScene(String name, byte[] bytes, boolean cacheable,
			boolean ready, long time, int group) {
		try {
			// An absolute deadline: time 60000 at now 1000 gives expiry 61000. A time of 0 or less
			// never expires.
			long expiry = time > 0 ? System.currentTimeMillis() + time : 0;
			// A page that is not cacheable lives only in memory and is gone after close, clear or
			// reset.
			this.put(this.pages, this.pageIndex, name, bytes, cacheable, expiry);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The kept page, or null when there is none or its time has passed. */
	public final synchronized DataInputStream open(String url) {
		byte[] bytes = this.get(this.pages, this.pageIndex, url);
		if (bytes == null)
			return null;
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** Null or "" drops the kept page (one that failed to decode). */
	public final synchronized void updateEntry(String url, String value) {
		try {
			// Any other value leaves the page as it is.
			if (value == null || value.length() == 0)
				this.remove(this.pages, this.pageIndex, url);
		} catch (Exception e) {
		}
	}

	/** Drops the kept pages whose time has passed. */
	public final synchronized void expire(long now) {
		// Names are gathered first and removed afterwards, so the table is not changed while its
		// keys are enumerated.
		Vector old = new Vector();
		for (Enumeration e = this.pageIndex.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			long expiry = ((Long) ((Object[]) this.pageIndex.get(name))[1]).longValue();
			if (expiry != 0 && expiry <= now)
				old.addElement(name);
		}
		// A failed removal ends the loop; the remaining names wait for the next call.
		try {
			for (int i = 0; i < old.size(); i++)
				this.remove(this.pages, this.pageIndex, (String) old.elementAt(i));
		} catch (Exception e) {
		}
	}

	public final synchronized void saveRecord(int type, int id, byte[] bytes) {
		// The prefixes n, e, r, p, v and m keep the kinds of notes apart in one index; type 2 and
		// id 15 give "n2:15".
		this.saveNote("n" + type + ":" + id, bytes);
	}

	public final synchronized byte[] loadRecord(int type, int id) {
		return this.get(this.notes, this.noteIndex, "n" + type + ":" + id);
	}

	public final synchronized void deleteRecord(int type, int id) {
		this.removeNote("n" + type + ":" + id);
	}

	public final synchronized void saveEntry(String url, byte[] bytes) {
		this.saveNote("e" + url, bytes);
	}

	public final synchronized byte[] loadEntry(String url) {
		return this.get(this.notes, this.noteIndex, "e" + url);
	}

	public final synchronized void removeEntry(String url) {
		this.removeNote("e" + url);
	}

	public final synchronized void saveResumeInfo(String name, byte[] bytes) {
		this.saveNote("r" + name, bytes);
	}

	public final synchronized byte[] loadResumeInfo(String name) {
		return this.get(this.notes, this.noteIndex, "r" + name);
	}

	public final synchronized void removeResumeInfo(String name) {
		this.removeNote("r" + name);
	}

	public final synchronized void savePartialData(String name, byte[] bytes) {
		this.saveNote("p" + name, bytes);
	}

	public final synchronized byte[] loadPartialData(String name) {
		return this.get(this.notes, this.noteIndex, "p" + name);
	}

	public final synchronized void removePartialData(String name) {
		this.removeNote("p" + name);
	}

	public final synchronized byte[] getVersionBytes() {
		// "v" is a separate note from "m", the MIDlet version that openStores checks.
		return this.get(this.notes, this.noteIndex, "v");
	}

	public final synchronized void setVersionBytes(byte[] bytes) {
		this.saveNote("v", bytes);
	}

	/** Bytes used by both stores, or a String when the stores are not open. */
	public final synchronized Object getUsedSize() {
		try {
			// A store that is not open throws here, so the caller gets "UNKNOWN" instead of an
			// Integer.
			return new Integer(this.pages.getSize() + this.notes.getSize());
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	public final synchronized Object getFreeSize() {
		try {
			// Only the pages store is asked.
			return new Integer(this.pages.getSizeAvailable());
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	public final synchronized Object getTotalSize() {
		try {
			return new Integer(this.pages.getSize() + this.notes.getSize()
					+ this.pages.getSizeAvailable());
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	private int openStores() {
		this.closeStores();
		try {
			// If notes fails to open, pages stays open and status is 2.
			this.pages = RecordStore.openRecordStore("pages", true);
			this.notes = RecordStore.openRecordStore("notes", true);
			this.pageIndex = readIndex(this.pages);
			this.noteIndex = readIndex(this.notes);
			byte[] version = this.get(this.notes, this.noteIndex, "m");
			String current = this.platform.getVersion();
			// A first run has no "m" note and so also reports 3. With no version property the
			// check is skipped and status is 1.
			if (current != null && (version == null || !current.equals(new String(version))))
				this.status = 3;
			else
				this.status = 1;
			return 0;
		} catch (Exception e) {
			this.status = 2;
			return 1;
		}
	}

	private void closeStores() {
		// Each close has its own try, so a failing pages close still closes notes.
		try {
			if (this.pages != null)
				this.pages.closeRecordStore();
		} catch (Exception e) {
		}
		try {
			if (this.notes != null)
				this.notes.closeRecordStore();
		} catch (Exception e) {
		}
		this.pages = null;
		this.notes = null;
		// The fresh indexes also drop every page kept only in memory.
		this.pageIndex = new Hashtable();
		this.noteIndex = new Hashtable();
	}

	private static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private void saveNote(String key, byte[] bytes) {
		try {
			this.put(this.notes, this.noteIndex, key, bytes, true, 0);
		} catch (Exception e) {
		}
	}

	private void removeNote(String key) {
		try {
			this.remove(this.notes, this.noteIndex, key);
		} catch (Exception e) {
		}
	}

	/** Reads the index in record 1; a new store gets an empty one. */
	private static Hashtable readIndex(RecordStore store) throws Exception {
		Hashtable index = new Hashtable();
		// A new store's first record id is 1, so this empty record reserves record 1 for the
		// index.
		if (store.getNumRecords() == 0) {
			store.addRecord(null, 0, 0);
			return index;
		}
		byte[] bytes = store.getRecord(1);
		// getRecord gives null for the empty index record.
		if (bytes == null)
			return index;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// Each entry is a UTF name (two length bytes, then the text), a 4-byte id and an 8-byte
		// expiry, so name "ab" takes 16 bytes. A cut-off entry throws, and openStores then reports
		// 2.
		while (in.available() > 0) {
			String name = in.readUTF();
			Integer id = new Integer(in.readInt());
			index.put(name, new Object[] { id, new Long(in.readLong()) });
		}
		return index;
	}

	/** Writes the stored entries of index into record 1. */
	private static void writeIndex(RecordStore store, Hashtable index) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (Enumeration e = index.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Object[] entry = (Object[]) index.get(name);
			// Entries kept in memory are left out, so they never survive a reopen.
			if (entry[0] instanceof Integer) {
				out.writeUTF(name);
				out.writeInt(((Integer) entry[0]).intValue());
				out.writeLong(((Long) entry[1]).longValue());
			}
		}
		byte[] bytes = bos.toByteArray();
		// The whole index is rewritten on every change.
		store.setRecord(1, bytes, 0, bytes.length);
	}

	private void put(RecordStore store, Hashtable index, String name, byte[] bytes,
			boolean stored, long expiry) throws Exception {
		Object[] entry = (Object[]) index.get(name);
		Object where;
		if (stored) {
			// A stored entry reuses its record id; otherwise a new record is added.
			if (entry != null && entry[0] instanceof Integer) {
				where = entry[0];
				store.setRecord(((Integer) where).intValue(), bytes, 0, bytes.length);
			} else {
				where = new Integer(store.addRecord(bytes, 0, bytes.length));
			}
		} else {
			// Moving an entry into memory deletes its old record, so no unlisted record stays in
			// the store.
			if (entry != null && entry[0] instanceof Integer)
				store.deleteRecord(((Integer) entry[0]).intValue());
			where = bytes;
		}
		// The entry is always replaced, so this expiry overrides the old one. If the record write
		// above threw, the index is unchanged.
		index.put(name, new Object[] { where, new Long(expiry) });
		writeIndex(store, index);
	}

	/** The bytes kept under name, or null; a page whose time has passed is dropped. */
	private byte[] get(RecordStore store, Hashtable index, String name) {
		Object[] entry = (Object[]) index.get(name);
		if (entry == null)
			return null;
		try {
			long expiry = ((Long) entry[1]).longValue();
			// Notes are saved with expiry 0, so they never end here.
			if (expiry != 0 && expiry <= System.currentTimeMillis()) {
				this.remove(store, index, name);
				return null;
			}
			if (entry[0] instanceof byte[])
				return (byte[]) entry[0];
			return store.getRecord(((Integer) entry[0]).intValue());
		} catch (Exception e) {
			return null;
		}
	}

	private void remove(RecordStore store, Hashtable index, String name) throws Exception {
		// The entry leaves the index before the delete. If deleteRecord throws, record 1 still
		// lists it.
		Object[] entry = (Object[]) index.remove(name);
		if (entry != null && entry[0] instanceof Integer) {
			store.deleteRecord(((Integer) entry[0]).intValue());
			writeIndex(store, index);
		}
	}
}
