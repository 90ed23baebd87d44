import java.util.Hashtable;
import java.util.Vector;

/**
 * Takes the page's cmd:// commands and calls the service each one names. Parameters are
 * Strings: lists are comma separated, flags are "true" or "false", numbers are decimal.
 */
public final class CommandDispatcher {

	private MediaSession session = null;
	private PlatformBridge platform = null;
	private boolean schedulerStopped = false;

	public final void attach(MediaSession session, PlatformBridge platform) {
		this.session = session;
		this.platform = platform;
	}

	/**
	 * True when the command is one of the page commands; a command whose service fails is
	 * still taken.
	 */
	public final boolean handleCommand(String name, Hashtable params) {
		// A null name, a bad number or a failing service all land in this catch, and the command
		// still counts as taken. Only an unknown name gives false.
		try {
			if (name.equals("download")) {
				// A new browser for each download, given the session before DownloadTask receives
				// it.
				FileBrowser browser = new FileBrowser();
				this.session.initBrowserTool(browser);
				// Absent numbers reach the service as -1; a download without "ttl" gets a ttl of
				// -1.
				DownloadTask.getInstance(this.session).start(arg(params, "url"),
						number(arg(params, "length")), arg(params, "type"),
						number(arg(params, "target")), arg(params, "path"), arg(params, "file"),
						list(arg(params, "messages")), list(arg(params, "targets")),
						arg(params, "status"), on(arg(params, "cache")),
						number(arg(params, "ttl")), browser);
			} else if (name.equals("canceldownload")) {
				DownloadTask.getInstance(this.session).cancel();
			} else if (name.equals("upload")) {
				FileUploader.getInstance(this.session, this.platform).startUpload(arg(params, "file"),
						arg(params, "type"), arg(params, "url"), list(arg(params, "callbacks")));
			} else if (name.equals("cancelupload")) {
				FileUploader.getInstance(this.session, this.platform).abort();
			} else if (name.equals("prefetch")) {
				RequestScheduler.getInstance().enqueue(arg(params, "url"), arg(params, "key"),
						number(arg(params, "timeout")), on(arg(params, "ready")),
						on(arg(params, "cacheable")), number(arg(params, "group")),
						number(arg(params, "priority")));
			} else if (name.equals("prefetchmode")) {
				RequestScheduler.getInstance().configure(arg(params, "strategy"), arg(params, "persistence"));
			} else if (name.equals("prefetchremove")) {
				// key wins over prefix; with neither present, removeByPrefix gets null.
				if (arg(params, "key") != null)
					RequestScheduler.getInstance().remove(arg(params, "key"));
				else
					RequestScheduler.getInstance().removeByPrefix(arg(params, "prefix"));
			} else if (name.equals("onerror")) {
				ErrorMapper.register(arg(params, "event"), arg(params, "node"));
			} else if (name.equals("offerror")) {
				ErrorMapper.unregister(arg(params, "event"), arg(params, "node"));
			} else if (name.equals("listen")) {
				// An absent source becomes "" here and in unlisten alike, so both build entries
				// from the same fields.
				PendingRegistry.getInstance().register(new MediaEntry(arg(params, "event"),
						arg(params, "source") == null ? "" : arg(params, "source"), arg(params, "node")));
			} else if (name.equals("unlisten")) {
				PendingRegistry.getInstance().unregister(new MediaEntry(arg(params, "event"),
						arg(params, "source") == null ? "" : arg(params, "source"), arg(params, "node")));
			} else if (name.equals("setsource")) {
				this.session.setSourceMedia(arg(params, "node"), arg(params, "src"));
			} else if (name.equals("settext")) {
				this.session.setTextContent(arg(params, "node"), arg(params, "text"));
			} else if (name.equals("start")) {
				this.session.startNode(arg(params, "node"));
			} else if (name.equals("activate")) {
				this.session.setNodeActivity(arg(params, "node"), on(arg(params, "on")));
			} else if (name.equals("setvar")) {
				// An absent or non-decimal value throws NumberFormatException and leaves the
				// variable unchanged.
				this.session.setVariable(arg(params, "name"), Integer.valueOf(arg(params, "value")));
			} else if (name.equals("progressbar")) {
				// max and mode are cut to a byte, so 200 becomes -56; when absent they stay -1.
				this.session.setProgressBar(arg(params, "node"), arg(params, "color"),
						(byte) number(arg(params, "max")), number(arg(params, "interval")),
						number(arg(params, "yield")), (byte) number(arg(params, "mode")));
			} else if (name.equals("filequery")) {
				ResourceFilter.getInstance(this.platform, this.session).runQuery(arg(params, "id"),
						arg(params, "query"));
			} else if (name.equals("fileresults")) {
				// offset is null when absent, unlike the -1 from number.
				ResourceFilter.getInstance(this.platform, this.session).updateAttributes(arg(params, "id"),
						arg(params, "index"), arg(params, "anchor"), integer(arg(params, "offset")),
						list(arg(params, "targets")), list(arg(params, "found")),
						list(arg(params, "missing")));
			} else if (name.equals("fileattribute")) {
				ResourceFilter.getInstance(this.platform, this.session).setAttribute(arg(params, "path"),
						arg(params, "attribute"), arg(params, "node"), arg(params, "type"),
						arg(params, "found"), arg(params, "missing"));
			} else if (name.equals("contactquery")) {
				SqlRecordSet.getInstance(this.platform, this.session).runQuery(arg(params, "id"),
						arg(params, "query"));
			} else if (name.equals("contactresults")) {
				SqlRecordSet.getInstance(this.platform, this.session).applyValues(arg(params, "id"),
						arg(params, "index"), arg(params, "anchor"), integer(arg(params, "offset")),
						list(arg(params, "targets")), list(arg(params, "found")),
						list(arg(params, "missing")));
			} else if (name.equals("eventquery")) {
				QueryCache.getInstance(this.platform, this.session).runQuery(arg(params, "id"),
						arg(params, "query"));
			} else if (name.equals("eventresults")) {
				QueryCache.getInstance(this.platform, this.session).applyValues(arg(params, "id"),
						arg(params, "index"), arg(params, "anchor"), integer(arg(params, "offset")),
						list(arg(params, "targets")), list(arg(params, "found")),
						list(arg(params, "missing")));
			} else if (name.equals("pickcontact")) {
				ResourceLookup lookup = new ResourceLookup();
				this.session.initBrowserTool(lookup);
				Object answer = lookup.lookup(arg(params, "prompt"), true);
				// Only a String answer is written; any other answer leaves the node as it was.
				if (answer instanceof String)
					this.session.setTextContent(arg(params, "node"), (String) answer);
			} else if (name.equals("pickfolder")) {
				FileBrowser browser = new FileBrowser();
				this.session.initBrowserTool(browser);
				this.session.setTextContent(arg(params, "node"), browser.getSelectedPath());
			} else if (name.equals("volume")) {
				// An absent level sets the volume to -1.
				this.platform.player.volume = number(arg(params, "level"));
			} else if (name.equals("mute")) {
				this.platform.player.muted = on(arg(params, "on"));
			} else if (name.equals("fullscreen")) {
				this.platform.player.setFullScreen(on(arg(params, "on")));
			} else if (name.equals("language")) {
				this.session.setLanguageCode(arg(params, "code"));
			} else if (name.equals("bidi")) {
				this.session.setRightToLeft(on(arg(params, "on")));
			} else if (name.equals("memstats")) {
				this.session.setMemStats(on(arg(params, "on")));
			} else if (name.equals("cachestats")) {
				this.session.setCacheStats(on(arg(params, "on")));
			} else if (name.equals("display")) {
				this.session.setRichMediaActive(on(arg(params, "on")));
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/** Each frame: drop the kept pages whose time has passed. */
	public final void refreshTimedItems(long now) {
		// Only pages can expire; notes are kept with no expiry.
		CacheManager.getInstance().expire(now);
	}

	/** A new page: drop the old page's error handlers, listeners and query results. */
	public final void reset() {
		ErrorMapper.clear();
		PendingRegistry.getInstance().clear();
		ResourceFilter.clearCache();
		SqlRecordSet.clearCache();
		QueryCache.clearCache();
	}

	/** The MIDlet stops: cancel the transfers and stop the prefetch scheduler. */
	public final void stopActivities() {
		DownloadTask.getInstance(this.session).cancel();
		FileUploader.getInstance(this.session, this.platform).abort();
		MediaController.getInstance().cancel();
		RequestScheduler.getInstance().setRunning(false);
		// The flag makes resumeScheduler restart only a scheduler that was stopped here.
		this.schedulerStopped = true;
	}

	/** A page's stream has ended: run the prefetch scheduler again if it was stopped. */
	public final void resumeScheduler() {
		if (this.schedulerStopped) {
			this.schedulerStopped = false;
			RequestScheduler.getInstance().setRunning(true);
		}
	}

	private static String arg(Hashtable params, String name) {
		return (String) params.get(name);
	}

	private static boolean on(String value) {
		return "true".equals(value);
	}

	/** -1 when the parameter is absent. */
	private static int number(String value) {
		// A value that is not decimal throws NumberFormatException into handleCommand's catch.
		return value == null ? -1 : Integer.parseInt(value);
	}

	private static Integer integer(String value) {
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * Empty items are kept: "a,,b" gives {"a", "", "b"}, "" gives {""}, and a trailing comma gives
	 * a trailing "".
	 */
	private static String[] list(String value) {
		if (value == null)
			return null;
		Vector items = new Vector();
		int start = 0;
		int comma;
		while ((comma = value.indexOf(',', start)) != -1) {
			items.addElement(value.substring(start, comma));
			start = comma + 1;
		}
		items.addElement(value.substring(start));
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}
}
