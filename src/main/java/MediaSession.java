import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MediaSession implements Runnable {

	private MediaController controller = null;
	public PlatformBridge platform;
	private RichMedia richMediaSink = null;
	/**
	 * Key action for the current frame. 5 is the resting value that run restores after every tick,
	 * and setKeyAction writes it under lock so it cannot change in the middle of a tick.
	 */
	public int keyAction = 5;
	/**
	 * Lasts one frame only: run clears it after each tick.
	 */
	public IntPair viewState = null;
	public StopList stopList;
	/**
	 * Held by setKeyAction and by the per-frame tick in run, so input set from another thread is
	 * either wholly before or wholly after a tick.
	 */
	private Object lock = new Object();
	/**
	 * Fixed-point screen size, viewport size and screen centre, filled by setMode and read by the
	 * map methods.
	 */
	private int widthCode, heightCode, fullWidthCode, fullHeightCode,
			centreX, centreY;
	public int scale;
	private int mode;
	/**
	 * Current length of both coordinate arrays. ensureCapacity keeps the arrays and this count in
	 * step.
	 */
	private int capacity = 128;
	/**
	 * Shared point buffers filled by callers through the map methods and passed as is to the
	 * platform's polygon calls together with a point count.
	 */
	public int xCoords[] = new int[capacity];
	public int yCoords[] = new int[capacity];
	public boolean memStats = false;
	public boolean cacheStats = false;
	/**
	 * Bytes found here are copied by urlEncode unchanged. Bytes in reservedChars are copied
	 * unchanged only when its flag is 0.
	 */
	private static String unreservedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$-_.!*'(),";
	private static String reservedChars = ";/?:@=&";
	/**
	 * Reused by handleCommand: parseCommand clears it on each call, so its contents belong only to
	 * the latest command.
	 */
	private Hashtable commandParams = new Hashtable(4);
	private CommandDispatcher dispatcher = null;
	private String userAgent = null;
	private byte versionBytes[] = null;
	/**
	 * Created on the first addUrlMapping. While it is null, rewriteUrl returns its input
	 * unchanged.
	 */
	private Vector urlMappings = null;
	/**
	 * Serializes loadRecord and saveRecord so one never reads a record the other is halfway
	 * through replacing.
	 */
	private Object recordLock = new Object();
	/**
	 * URL pieces split out by parseUrl: scheme keeps its "://", path ends at the last '/', params
	 * starts with ';', and query starts with '?'. port is -1 when the URL has none.
	 */
	private static final class UrlMapping {
		String scheme;
		String host;
		int port;
		String path;
		String file;
		String params;
		String query;
	}
	/**
	 * Target frame length in milliseconds. It is static, so it is shared by every session, and
	 * resetFrameInterval sets it back to 40.
	 */
	private static int frameIntervalMs = 40;
	private boolean running, suspended;
	private ScenePlayer documentModel;
    private ControlManager nodeTable;
	/**
	 * Reused each frame to pass a copy of the platform's video rectangle to the sink.
	 */
	private int boundsBuffer[] = { 0, 0, 0, 0 };
	public long lastTickTime = 0;
	private Hashtable variables = new Hashtable();
	private String encoding = null;
	public Object currentSource = null;
	public Object pendingResource = null;
	private String contentBase = "";
	public String languageCode = "";

	/**
	 * The constructor runs to completion on the caller's thread before the frame loop starts, so
	 * run sees the cache, document and dispatcher already set up.
	 */
	public static MediaSession create(PlatformBridge platform) {
		MediaSession session = new MediaSession(platform);
		Thread playerThread = new Thread(session);
		playerThread.start();
		return session;
	}

	/**
	 * The node table and the scene player point at each other, so both are linked before the
	 * controller, the cache and the default document use them. A non-zero return from cache init
	 * clears the cache, and a cache status of 3 resets it. Both happen before the version bytes
	 * and the default URL are read.
	 */
	private MediaSession(PlatformBridge bridge) {
		this.platform = bridge;
		this.nodeTable = new ControlManager();
		this.nodeTable.currentControl = this;
		this.nodeTable.owner = bridge;
		this.documentModel = new ScenePlayer(this.nodeTable);
		this.nodeTable.decoder = this.documentModel;
		this.controller = MediaController.getInstance();
		this.controller.setup(this, this.platform);
		PendingRegistry.getInstance().listener = this;
		if (CacheManager.getInstance().init(this.platform,
				this.documentModel) != 0)
			CacheManager.getInstance().clear();
		this.loadVersionBytes();
		if (CacheManager.getInstance().getStatus() == 3)
			CacheManager.getInstance().reset();
		String url;
		if ((url = bridge.getDefaultUrl()) != null)
			this.initDocument(url);
		// Calling initDocument can reach code that sets the dispatcher, so the platform notifier
		// is attached only if none is set yet.
		if (this.dispatcher == null) {
			this.dispatcher = this.platform.getNotifier();
			this.dispatcher.attach(this, this.platform);
		}
		contentBase = this.platform.getLocale();
		if (contentBase == null)
			contentBase = "";
	}

	public final void setKeyAction(int action) {
		synchronized (this.lock) {
			this.keyAction = action;
		}
	}

	public final void setDocumentUrl(String url) {
		this.documentModel.setSource(url);
	}

	public final void setRichMediaSink(RichMedia display) {
		this.richMediaSink = display;
	}

	private void clearKeyAction() {
		this.keyAction = 5;
	}

	private void clearViewState() {
		this.viewState = null;
	}

	/**
	 * Mode 0 fits the whole viewport on the screen around its centre. Mode 2 only centres, without
	 * scaling. Mode 1 and unknown modes leave the stored fields as they are. Call this after the
	 * viewport size is known and before mapping any points.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		switch (mode) {
		case 0:
			this.widthCode = FixedMath.fromInt(this.platform.getWidth());
			this.heightCode = FixedMath.fromInt(this.platform.getHeight());
			this.fullWidthCode = FixedMath
					.fromInt(this.documentModel.viewportWidth);
			this.fullHeightCode = FixedMath
					.fromInt(this.documentModel.viewportHeight);
			// An unsigned shift right by one halves the fixed-point width, e.g. a 240 pixel wide
			// screen gives a centre of 120.
			this.centreX = FixedMath.unsignedShiftRight(this.widthCode, 1);
			this.centreY = FixedMath.unsignedShiftRight(this.heightCode, 1);
			// scale is the smaller of the two axis ratios, so the whole viewport fits, e.g.
			// 240x320 over 480x480 gives 0.5.
			this.scale = FixedMath.divide(this.widthCode, this.fullWidthCode);
			int z = FixedMath.divide(this.heightCode, this.fullHeightCode);
			if (this.scale > z)
				this.scale = z;
			return;
		case 1:
			return;
		case 2:
			this.widthCode = FixedMath.fromInt(this.platform.getWidth());
			this.heightCode = FixedMath.fromInt(this.platform.getHeight());
			this.centreX = FixedMath.unsignedShiftRight(this.widthCode, 1);
			this.centreY = FixedMath.unsignedShiftRight(this.heightCode, 1);
			return;
		default:
			return;
		}
	}

	/**
	 * Mode 0 multiplies by scale. Modes 1 and 2 pass the fixed-point value through. An unknown mode
	 * gives 0.
	 */
	public final int mapLength(int coord) {
		switch (this.mode) {
		case 0:
			return FixedMath.round(FixedMath.multiply(coord, this.scale));
		case 1:
		case 2:
			return FixedMath.round(coord);
		default:
			return 0;
		}
	}

	/**
	 * Mode 0 scales and then shifts to the screen centre. With scale 0.5 and centreX 120, a
	 * document x of 100 maps to 170. Mode 2 only shifts, mode 1 just rounds, and an unknown mode
	 * gives 0.
	 */
	public final int mapX(int coord) {
		switch (this.mode) {
		case 0:
			return FixedMath.round(FixedMath.add(FixedMath.multiply(coord,
					this.scale), this.centreX));
		case 1:
			return FixedMath.round(coord);
		case 2:
			return FixedMath.round(FixedMath.add(coord, this.centreX));
		default:
			return 0;
		}
	}

	/**
	 * The y axis is flipped, so positive document y goes up the screen. With scale 0.5 and centreY
	 * 160, a y of 100 maps to 110 in mode 0, and in mode 2 it maps to 60.
	 */
	public final int mapY(int coord) {
		switch (this.mode) {
		case 0:
			return FixedMath.round(FixedMath.add(FixedMath
					.negate(FixedMath.multiply(coord, this.scale)),
					this.centreY));
		case 1:
			return FixedMath.round(coord);
		case 2:
			return FixedMath.round(FixedMath.add(-coord,
					this.centreY));
		default:
			return 0;
		}
	}

	/**
	 * Grows both coordinate arrays to exactly size and keeps their old contents. Asking for a size
	 * that fits returns true at once.
	 */
	public final boolean ensureCapacity(int size) {
		if (size <= this.capacity) {
			return true;
		}
		try {
			int[] temp = new int[size];
			System.arraycopy(this.xCoords, 0, temp, 0, this.capacity);
			this.xCoords = temp;
			temp = new int[size];
			System.arraycopy(this.yCoords, 0, temp, 0, this.capacity);
			this.yCoords = temp;
			this.capacity = size;
			return true;
		} catch (OutOfMemoryError e) {
			// If memory runs out, both arrays go back to 128 empty entries and false is returned,
			// so earlier points are lost and the caller must not draw size points.
			this.capacity = 128;
			this.xCoords = new int[this.capacity];
			this.yCoords = new int[this.capacity];
		}
		return false;
	}

	public final void renderPoints(int count) {
		this.platform.fillPolygon(this.xCoords, this.yCoords, count);
	}

	public final void submitPoints(int count) {
		this.platform.drawPolyline(this.xCoords, this.yCoords, count);
	}

	public final void submitPointsFrom(int count) {
		this.platform.drawPolyline(this.xCoords, this.yCoords, count);
	}

	public final void setMemStats(boolean on) {
		this.memStats = on;
	}

	public final void setCacheStats(boolean on) {
		this.cacheStats = on;
	}

	/**
	 * Encodes the text's UTF-8 bytes. With bExcludeReservedChars non-zero, "a b/" gives "a+b%2f".
	 * With it set to 0, the '/' is kept and the result is "a+b/". Hex digits come out in lower
	 * case.
	 */
	public static String urlEncode(String sText, int bExcludeReservedChars) {
		String sEncoded = new String();
		byte[] bytes = null;
		try {
			bytes = sText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = sText.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// A byte above 0x7F turns into a char outside both sets here, so every non-ASCII byte
			// falls to the percent branch.
			char c = (char) bytes[i];
			if (-1 != unreservedChars.indexOf(c)
					|| 0 == bExcludeReservedChars && -1 != reservedChars.indexOf(c)) {
				sEncoded = sEncoded + c;
			}

			else if (' ' == c) {
				sEncoded = sEncoded + '+';
			} else {
				// Masking with 0xFF makes a negative byte give two hex digits, and a single digit
				// is padded, e.g. a byte of 10 gives "%0a".
				String s = Integer.toHexString(0xFF & (int) bytes[i]);
				if (1 == s.length())
					s = '0' + s;
				sEncoded = sEncoded + '%' + s;
			}
		}
		return sEncoded;
	}

	public final void handleCommand(String sCommand) {
		if (!sCommand.startsWith("cmd://"))
			return;
		MediaSession.parseCommand(sCommand, this.commandParams);
		String sCmd = (String) this.commandParams.get("cmd://");
		if (this.dispatcher == null
				|| !this.dispatcher.handleCommand(sCmd.toLowerCase(),
						this.commandParams))
			this.richMediaSink.handleMessage(1, sCommand);
	}

	private static void parseCommand(String sCmd, Hashtable params) {
		String sParamName;
		params.clear();
		if (!sCmd.startsWith("cmd://"))
			return;
		int queryStart = sCmd.indexOf('?');
		params.put("cmd://", sCmd.substring(6, queryStart == -1 ? sCmd.length() : queryStart));
		if (queryStart == -1)
			return;
		int nameStart = queryStart + 1;
		int pos = nameStart;
		String sParamValue = null;
		while (nameStart < sCmd.length()) {
			while (pos < sCmd.length() && sCmd.charAt(pos) != '=')
				pos++;
			if (pos < sCmd.length() && sCmd.charAt(pos) == '=') {
				sParamName = sCmd.substring(nameStart, pos);
				int valueStart = ++pos;
				do {
					// A value runs to the next '&' unless that '&' starts "&amp;" or "&#61;", so
					// escaped ampersands and equals signs stay inside the value. A bare '&' with
					// fewer than 5 chars left also ends the value.
					while (pos < sCmd.length() && sCmd.charAt(pos) != '&')
						pos++;
					if (pos >= sCmd.length() || sCmd.length() - pos < 5
							|| sCmd.substring(pos, pos + 5).compareTo("&amp;") != 0
							&& sCmd.substring(pos, pos + 5).compareTo("&#61;") != 0)
						break;
					pos++;
				} while (true);
				sParamValue = sCmd.substring(valueStart, pos);
				sParamValue = unescapeParam(sParamValue);
				params.put(sParamName, sParamValue);
			}
			// Skips the '&' that ended the value (or the end of the string), so the next name
			// starts right after it.
			pos++;
			nameStart = pos;
		}
	}

	/**
	 * Reverses the two escapes the parser lets through: "&amp;" becomes '&' and "&#61;" becomes
	 * '='. Any other '&' is copied as is, e.g. "a&amp;b&c" gives "a&b&c".
	 */
	private static String unescapeParam(String sParam) {
		int pos = 0;
		String ret = "";
		while (true) {
			for (; pos < sParam.length() && sParam.charAt(pos) != '&'; ret += sParam
					.charAt(pos++))
				;
			if (pos >= sParam.length())
				return ret;
			if (sParam.length() - pos >= 5
					&& (sParam.substring(pos, pos + 5).compareTo("&amp;") == 0 || sParam
							.substring(pos, pos + 5).compareTo("&#61;") == 0)) {
				if (sParam.substring(pos, pos + 5).compareTo("&amp;") == 0)
					ret += '&';
				else if (sParam.substring(pos, pos + 5).compareTo("&#61;") == 0)
					ret += '=';
				pos += 5;
			} else {
				ret += sParam.charAt(pos++);
			}
		}
	}

	/**
	 * Builds the agent string only when the platform reports exactly 11 device fields. Otherwise
	 * it returns "" and leaves the stored agent as it was. A null platform version falls back to a
	 * fixed default, and the version bytes from the cache end the string.
	 */
	public final String buildUserAgent(String snz) {
		String params[] = this.platform.getDeviceInfo();
		if (params.length != 11)
			return "";
		String stz = this.platform.getVersion();
		if (stz == null)
			stz = "4.22.21";
		this.userAgent = "STZ/" + stz + " (p=" + params[0] + " m="
				+ params[1] + " w=" + params[2] + " h=" + params[3] + " c="
				+ params[4] + " d=[" + params[5] + "]" + " os=[" + params[6]
				+ "]" + " l=" + params[7] + " ram=" + params[8] + " rms="
				+ params[9] + " SES=" + params[10];
		if (snz != null)
			this.userAgent += " snz=" + snz;
		this.userAgent = this.userAgent + " kbz="
				+ new String(getVersionBytes()) + ')';
		return this.userAgent;
	}

	/**
	 * Prefers version bytes stored in the cache and falls back to a fixed default. The static
	 * getVersionBytes below does the same lookup without storing the result.
	 */
	private void loadVersionBytes() {
		byte bytes[];
		if ((bytes = CacheManager.getInstance().getVersionBytes()) != null) {
			this.versionBytes = bytes;
		} else
			this.versionBytes = "52".getBytes();
	}

	public static byte[] getVersionBytes() {
		byte bytes[];
		if ((bytes = CacheManager.getInstance().getVersionBytes()) != null) {
			return bytes;
		}
		return "52".getBytes();
	}

	/**
	 * Keeps the bytes both here and in the cache manager, so later getVersionBytes calls and
	 * buildUserAgent return them.
	 */
	public final void setVersionBytes(byte bytes[]) {
		this.versionBytes = bytes;
		CacheManager.getInstance().setVersionBytes(this.versionBytes);
	}

	private UrlMapping createUrlMapping(String scheme, String host, int port,
			String path, String file, String params, String query) {
		UrlMapping hostNfo;
		(hostNfo = new UrlMapping()).scheme = scheme;
		hostNfo.host = host;
		hostNfo.port = port;
		hostNfo.path = path;
		hostNfo.file = file;
		hostNfo.params = params;
		hostNfo.query = query;
		return hostNfo;
	}

	private UrlMapping parseUrl(String sUrl) {
		UrlMapping hostNfo;
		(hostNfo = new UrlMapping()).port = -1;
		int pos = 0;
		String sContextual = sUrl;
		if (-1 != (pos = sContextual.indexOf("://"))) {
			hostNfo.scheme = sUrl.substring(0, pos + 3);
			sContextual = sContextual.substring(pos + 3);
			if (-1 != (pos = sContextual.indexOf('/'))) {
				hostNfo.host = sContextual.substring(0, pos);
				sContextual = sContextual.substring(pos);
			} else {
				hostNfo.host = sContextual;
				sContextual = sContextual.substring(sContextual.length());
			}
			// A port that is not a number makes Integer.parseInt throw NumberFormatException,
			// which reaches the caller.
			if (-1 != (pos = hostNfo.host.indexOf(':'))) {
				hostNfo.port = Integer.parseInt(hostNfo.host
						.substring(pos + 1));
				hostNfo.host = hostNfo.host.substring(0, pos);
			}
			if (0 == sContextual.length())
				return hostNfo;
			if (-1 != (pos = sContextual.indexOf('?'))) {
				hostNfo.query = sContextual.substring(pos);
				hostNfo.path = sContextual.substring(0, pos);
			} else {
				hostNfo.path = sContextual;
			}
			if (-1 != (pos = hostNfo.path.indexOf(';'))) {
				hostNfo.params = hostNfo.path.substring(pos);
				hostNfo.path = hostNfo.path.substring(0, pos);
			}
			if (-1 != (pos = hostNfo.path.lastIndexOf('/'))) {
				hostNfo.file = hostNfo.path.substring(pos + 1);
				hostNfo.path = hostNfo.path.substring(0, pos + 1);
			}
			return hostNfo;
		}
		return null;
	}

	/**
	 * Registers params to add to URLs whose path starts with sFullPath, on the host and port of
	 * the current document. The document must be an http URL, and its port defaults to 80.
	 */
	public final boolean addUrlMapping(String sFullPath, String params) {
		int first = 0, last = 0;
		if (-1 != (first = sFullPath.indexOf('/'))
				&& -1 != (last = sFullPath.lastIndexOf('/'))) {
			// The first '/' must be at index 0 and the last at the final index, so "/a/b/" is
			// accepted and "/a" or "a/" are refused.
			if (1 + last - first != sFullPath.length())
				return false;
		} else {
			return false;
		}
		UrlMapping hostNfo = this.parseUrl(this.documentModel.currentSource);
		if (null == hostNfo)
			return false;
		if (!hostNfo.scheme.equals("http://"))
			return false;
		if (-1 == hostNfo.port)
			hostNfo.port = 80;
		UrlMapping mapping = createUrlMapping(hostNfo.scheme, hostNfo.host,
				hostNfo.port, sFullPath, null, params, null);
		if (null == mapping)
			return false;
		if (null == this.urlMappings)
			this.urlMappings = new Vector(1);
		Enumeration it = this.urlMappings.elements();
		// An earlier mapping with the same host, port and path is removed, so the new params
		// replace it rather than sitting next to it.
		while (it.hasMoreElements()) {
			UrlMapping p = (UrlMapping) it.nextElement();
			if (mapping.host.equals(p.host) && mapping.port == p.port
					&& mapping.path.equals(p.path))
				this.urlMappings.removeElement(p);
		}
		this.urlMappings.addElement(mapping);
		return true;
	}

	/**
	 * Only http URLs that have a path and no params of their own are rewritten. Every other URL,
	 * and any URL with no matching mapping, is returned unchanged.
	 */
	public final String rewriteUrl(String sUrl) {
		if (null == this.urlMappings)
			return sUrl;
		UrlMapping hostNfo = this.parseUrl(sUrl);
		if (null == hostNfo)
			return sUrl;
		if (!hostNfo.scheme.equals("http://") || null != hostNfo.params || null == hostNfo.path)
			return sUrl;
		UrlMapping foundMap = null;
		Enumeration it = this.urlMappings.elements();
		while (it.hasMoreElements()) {
			UrlMapping p = (UrlMapping) it.nextElement();
			// A URL with no port matches a mapping on port 80. Among all matches, the mapping with
			// the longest path prefix wins.
			if (hostNfo.host.equals(p.host)
					&& (hostNfo.port == -1 && 80 == p.port || hostNfo.port == p.port)
					&& hostNfo.path.startsWith(p.path)) {
				if (null == foundMap) {
					foundMap = p;
				} else if (p.path.length() > foundMap.path.length())
					foundMap = p;
			}
		}
		if (null != foundMap) {
			String s = "http://" + foundMap.host;
			if (80 != foundMap.port)
				s = s + ":" + foundMap.port;
			s = s + hostNfo.path;
			s = s + hostNfo.file;
			s = s + foundMap.params;
			if (null != hostNfo.query)
				s = s + hostNfo.query;
			return s;
		}
		return sUrl;
	}

	/**
	 * Record layout: a marker byte of 173, a short entry count, then for each entry an int key
	 * length, the key bytes and a short data size, and after all of these, every data block in the
	 * same order. A missing record or a wrong marker returns without changing anything.
	 */
	public final void loadRecord(int type, int id) {
		synchronized (this.recordLock) {
			DataInputStream dis = null;
			byte[] bytes;
			try {
				if ((bytes = CacheManager.getInstance()
						.loadRecord(type, id)) == null)
					return;
				dis = new DataInputStream(new ByteArrayInputStream(bytes));
				int marker = dis.readByte() & 0xff;
				if (173 != marker) {
					try {
						dis.close();
					} catch (Exception e) {
					}
					return;
				}
				// Every header is read before any data, because the data blocks only start after
				// the last header.
				int count = dis.readShort();
				MediaSource sks[] = new MediaSource[count];
				int sizes[] = new int[count];
				byte ka[] = null;
				for (int i = 0; i < count; i++) {
					int keyLength = dis.readInt();
					ka = new byte[keyLength];
					dis.read(ka);
					sks[i] = new MediaSource(ka);
					sizes[i] = dis.readShort();
				}
				// Each key is matched to a live node, and that node rebuilds its state from its
				// block. Any exception, for example from a key with no node, ends the load
				// quietly, and nodes restored before it keep their data.
				for (int i = 0; i < sks.length; i++) {
					Widget node = ControlManager.nodeOf(this.documentModel
							.getMatchingRef(sks[i]));
					ka = new byte[sizes[i]];
					dis.readFully(ka);
					node.deserialize(ka);
				}
			} catch (Exception e) {
			} finally {
				if (dis != null)
					try {
						dis.close();
					} catch (Exception e) {
					}
			}
		}
	}

	/**
	 * Merges sks into the stored record. Keys already stored are kept. New keys are added only
	 * when their widget exists and is persistent. Then every node is rewritten from its current
	 * state. The old record is deleted before the new one is saved, so a failure in between loses
	 * it.
	 */
	public final void saveRecord(int type, int id, MediaSource sks[]) {
		synchronized (this.recordLock) {
			try {
				DataInputStream dis = null;
				MediaSource sksOv[] = null;
				int rowInserted = 0;
				int sizeInserted = 0;
				byte bytes[];
				if ((bytes = CacheManager.getInstance()
						.loadRecord(type, id)) != null) {
					// An existing record with a wrong marker stops the save, leaving that record
					// as it is.
					if (((dis = new DataInputStream(new ByteArrayInputStream(
							bytes))).readByte() & 0xff) != 173)
						return;
					sizeInserted = dis.readShort();
					// This exception, like every other in this method, is caught below, so the
					// save just does not happen.
					if (sizeInserted <= 0)
						throw new Exception(
								"Record is not empty but number node is wrong : "
										+ sizeInserted);
					if (sks != null)
						sksOv = new MediaSource[sizeInserted + sks.length];
					else
						sksOv = new MediaSource[sizeInserted];
					byte ka[] = null;
					for (int i = 0; i < sizeInserted; i++) {
						int keyLength = dis.readInt();
						ka = new byte[keyLength];
						dis.read(ka);
						// Only the stored keys are needed here. Their sizes are skipped, because
						// every node is serialized again.
						dis.readShort();
						sksOv[i] = new MediaSource(ka);
					}
				} else { // No Record
					if (sks == null)
						throw new Exception("No Record and parameter is null");
					else
						sksOv = new MediaSource[sks.length];
				}
				if (CacheManager.getInstance().loadRecord(type, id) != null)
					CacheManager.getInstance().deleteRecord(type, id);
				// New keys are appended after the stored ones, so rowInserted counts the used
				// slots in sksOv.
				rowInserted = sizeInserted;
				if (sks != null) { // update or add only
					int testNull = 0;
					for (int i = 0; i < sks.length; i++) {
						testNull = 1;
						for (int j = 0; j < sizeInserted; j++) {
							if (sks[i].equals(sksOv[j]))
								testNull = 0;
						}
						if (testNull == 1) { // Not equal with before
							Widget saveNode = Widget
									.getWidget(sks[i]);
							if (saveNode != null && saveNode.persistent)
								// Is persistent
								sksOv[rowInserted++] = sks[i];
						}
					}
				}
				// Headers and data are built in separate streams and joined afterwards, because
				// the file layout puts every header before any data.
				ByteArrayOutputStream bosSt = new ByteArrayOutputStream();
				DataOutputStream dosSt = new DataOutputStream(bosSt);
				ByteArrayOutputStream bosData = new ByteArrayOutputStream();
				DataOutputStream dosData = new DataOutputStream(bosData);
				dosSt.writeByte(173);
				dosSt.writeShort(rowInserted);
				int written = 0;
				byte ky[] = null, dta[] = null;
				// Keys that no longer resolve to a node are skipped, which is why written can be
				// smaller than rowInserted.
				for (int i = 0; i < rowInserted; i++) {
					Widget node;
					if ((node = ControlManager.nodeOf(this.documentModel
							.getMatchingRef(sksOv[i]))) != null) {
						dta = node.serialize();
						ky = sksOv[i].toBytes();
						dosSt.writeInt(ky.length);
						dosSt.write(ky);
						dosSt.writeShort((short) dta.length);
						dosData.write(dta);
						written++;
					}
				}
				dosSt.write(bosData.toByteArray());
				byte out[] = bosSt.toByteArray();
				// Keys whose node no longer resolves were skipped, so the count after the marker
				// becomes the number of entries written.
				out[1] = (byte) (written >> 8);
				out[2] = (byte) written;
				dosSt.close();
				dosData.close();
				CacheManager.getInstance().saveRecord(type, id, out);
			} catch (Exception e) {
			}
		}
	}

	public static void deleteRecord(int type, int id) {
		CacheManager.getInstance().deleteRecord(type, id);
	}

	/**
	 * Asks the sink to prompt for a value. With no sink, the default is returned unchanged.
	 */
	public final String resolveMediaParam(String sKey, String dflt) {
		if (this.richMediaSink != null) {
			return this.richMediaSink.promptText(sKey, dflt);
		}
		return dflt;
	}

	private void initDocument(String sSmilUrl) {
		this.documentModel.play(sSmilUrl);
	}

	public final Object getMediaObject() {
		if (this.richMediaSink != null)
			return this.richMediaSink.getCanvas();
		return null;
	}

	/**
	 * Gives ErrorMapper the first chance to handle the code. Only codes it does not handle reach
	 * the sink as message 2.
	 */
	public final void reportError(int code) {
		if (!ErrorMapper.getInstance(this).dispatch(code))
			this.richMediaSink.handleMessage(2, new Integer(code));
	}

	public final void notifyStatus(int event) {
		this.richMediaSink.handleMessage(event, null);
	}

	/**
	 * Frame loop: tick the document under lock, update the media nodes, flush queued events and
	 * graphics, send the frame to the sink, then sleep out the rest of the frame interval. It runs
	 * until stop clears running.
	 */
	public final void run() {
		this.lastTickTime = 0;
		long actualRenderTime = 0;
		this.running = true;
		this.suspended = false;
		while (this.running) {
			try {
				// While suspended, the loop only yields and loops again, without ticking or
				// drawing.
				if (this.suspended) {
					try {
						Thread.yield();
					} catch (Exception e) {
					}
					continue;
				}
				this.lastTickTime = MediaSession.currentTime();
				// Timed items are refreshed before the tick, so the tick sees them up to date for
				// this frame's time.
				synchronized (this.lock) {
					if (this.dispatcher != null)
						this.dispatcher
								.refreshTimedItems(this.lastTickTime);
					this.documentModel.tick();
					// The key action and view state last only one frame. They are reset after each tick.
					this.clearKeyAction();
					this.clearViewState();
				}
				this.updatePendingNodes();
				PendingRegistry.getInstance().flushQueue();
				this.platform.flushGraphics();
				// A frame is sent only when a sink is set and the platform is not in the middle of
				// rendering. The video rectangle (message 3) is sent before the frame buffer
				// (message 0).
				if (this.richMediaSink != null
						&& !this.platform.isRendering()) {
					int videoRect[];
					if ((videoRect = this.platform.getVideoRect()) != null) {
						System.arraycopy(videoRect, 0, this.boundsBuffer, 0,
								4);
						this.richMediaSink.handleMessage(3, this.boundsBuffer);
					}
					this.richMediaSink.handleMessage(0,
							this.platform.getBuffer());
				}
				// Work time is measured from the start of the tick. With the 40 ms interval, a 15
				// ms frame sleeps 25 ms, and a frame of 40 ms or more does not sleep at all.
				actualRenderTime = MediaSession.currentTime()
						- this.lastTickTime;
				if (actualRenderTime < MediaSession.frameIntervalMs) {
					try {
						Thread.sleep(MediaSession.frameIntervalMs
								- actualRenderTime);
					} catch (InterruptedException e) {
					}
				}
			} catch (Throwable t) {
				// Any failure in a frame is reported as error 1 and the loop goes on with the next
				// frame, so one bad frame does not end the session.
				this.reportError(1);
			}
		}
		// Reached only after stop, once the current frame has finished. The sink gets event 5.
		this.notifyStatus(5);
	}

	/**
	 * Because the interval is static, this reset affects every session.
	 */
	public final void resetFrameInterval() {
		if (this.dispatcher != null)
			this.dispatcher.reset();
		MediaSession.frameIntervalMs = 40;
	}

	public final String getUserAgent() {
		return this.userAgent;
	}

	/**
	 * Clearing running lets the frame loop end after its current frame. The dispatcher activities,
	 * the cache and the platform state are shut down at once.
	 */
	public final void stop() {
		this.running = false;
		if (this.dispatcher != null)
			this.dispatcher.stopActivities();
		CacheManager.getInstance().close();
		this.platform.resetState();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public final Hashtable parseQuery(String sQuery) {
		Hashtable result = new Hashtable(4);
		MediaSession.parseCommand(sQuery, result);
		return result;
	}

	/**
	 * Returns the widget tagged on the key found for the ID, or null when no key is found or it
	 * has no tag. The lookup runs under frameLock so it does not race the frame loop.
	 */
	public final Widget findNode(String sNodeID) {
		synchronized (this.documentModel.frameLock) {
			MediaSource sKey;
			if ((sKey = this.documentModel.findByBytes(sNodeID
					.getBytes())) != null
					&& sKey.tag != null)
				return (Widget) sKey.tag;
			else
				return null;
		}
	}

	private MediaSource findRecordId(String sNodeID) {
		if (sNodeID != null)
			synchronized (this.documentModel.frameLock) {
				return this.documentModel.lookupByBytes(sNodeID.getBytes());
			}
		else {
			return null;
		}
	}

	public final void setRightToLeft(boolean rightToLeft) {
		this.platform.setRightToLeft(rightToLeft);
	}

	/**
	 * Returns null for a name that was never set. A null name throws instead of being looked up.
	 */
	public final Integer getVariable(String sVariableName) throws Exception {
		if (sVariableName != null)
			return (Integer) this.variables.get(sVariableName);
		else
			throw new Exception("Variable name is null");
	}

	public final void setVariable(String sVariableName, Integer value)
			throws Exception {
		if (sVariableName != null) {
			this.variables.put(sVariableName, value);
		} else
			throw new Exception("Variable name is null");
	}

	/**
	 * Attaches a new progress collector to an animatable node. A negative interval or yield leaves
	 * the collector's own value in place.
	 */
	public final void setProgressBar(String sNodeID, String sColor,
			byte max, int iProgressInterval, int iProgressYield,
			byte progressMode) throws Exception {

		if (sNodeID == null)
			throw new Exception("setProgressBar(): sNodeID cannot be null");

		Widget node = this.findNode(sNodeID);

		MetricCollector prg = new MetricCollector(this, max, null,
				sColor);
		if (iProgressInterval >= 0) {
			prg.limit = iProgressInterval;
		}

		if (iProgressYield >= 0) {
			prg.interval = iProgressYield;
		}

		prg.mode = progressMode;
		// A node that cannot be found is null, so it fails every instanceof check and ends in the
		// "not animatable" exception.
		if (node instanceof ItemSwitcher) {
			((ItemSwitcher) node).timer = prg;
		} else if (node instanceof TimerNode) {
			((TimerNode) node).timeline = prg;
		} else if (node instanceof ColorTween) {
			((ColorTween) node).timer = prg;
		} else
			throw new Exception(
					"setProgressBar(): sNodeID is not an animatable node");
	}

	/**
	 * Loads new content from sSource into a node, by node type: images, audio/video nodes or text.
	 * Every failure is turned into one of three exceptions: null input, wrong content or memory.
	 */
	public final void setSourceMedia(String sNodeID, String sSource)
			throws NullPointerException, IllegalArgumentException,
			OutOfMemoryError {

		boolean isNull = false;
		boolean isWrongContent = false;
		boolean isOutOfMem = false;

		Widget node = this.findNode(sNodeID);
		if (node == null || sSource == null)
			isNull = true;
		else
			try {
				if (node instanceof ImageSprite)
					this.setBitmapMedia(node, sSource);

				else if (node instanceof PlaybackSession
						|| node instanceof ProcessTask)
					this.setAVMedia(node, sSource);

				else if (node instanceof TextBox)
					this.setTextNode(node, sSource);

				else
					isWrongContent = true;
			} catch (Exception e) {
				isWrongContent = true;
			} catch (OutOfMemoryError e) {
				isOutOfMem = true;
			}

		// The flags are checked in order after the work is done, so the exception type depends
		// only on which failure happened.
		if (isNull)
			throw new NullPointerException(
					"setSourceMedia(): Node or Source cannot be null");

		if (isWrongContent)
			throw new IllegalArgumentException(
					"setSourceMedia(): content error (wrong node or wrong media)");

		if (isOutOfMem)
			throw new OutOfMemoryError("setSourceMedia(): Not enough memory");

	}

	/**
	 * Reads up to four bytes, sets encoding from any byte order mark, and returns the bytes read
	 * that are not part of the mark, because the stream cannot be rewound. For example, EF BB BF
	 * 41 sets UTF-8 and returns one byte, 41.
	 */
	private byte[] detectEncoding(InputStream in) throws IOException {
		byte bom[] = new byte[4];

		// Check the BOM
		// An empty source reads -1, which counts as no bytes.
		int n = Math.max(in.read(bom, 0, bom.length), 0);
		int unread;
		int nBytesToRemove;

		// Determine the encoding
		if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB)
				&& (bom[2] == (byte) 0xBF)) {
			// UTF-8
			encoding = "UTF-8";
			unread = n - 3;
			nBytesToRemove = 3;
		} else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
			// UTF-16, big-endian
			encoding = "UTF-16BE";
			unread = n - 2;
			nBytesToRemove = 2;
		} else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)
				&& (n < 4 || bom[2] != (byte) 0x00 || bom[3] != (byte) 0x00)) {
			// UTF-16, little-endian, unless two zero bytes follow as in UTF-32
			encoding = "UTF-16LE";
			unread = n - 2;
			nBytesToRemove = 2;
		} else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00)
				&& (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
			// UTF-32, big-endian
			encoding = "UTF-32BE";
			unread = n - 4;
			nBytesToRemove = 4;
		} else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)
				&& (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
			// UTF-32, little-endian
			encoding = "UTF-32LE";
			unread = n - 4;
			nBytesToRemove = 4;
		} else {
			// Unicode BOM mark not found, use the default encoding
			encoding = null;
			unread = n - 0;
			nBytesToRemove = 0;
		}

		// Move the remaining bytes in the buffer to the beginning of the
		// buffer.
		byte remainder[] = new byte[unread];
		if (unread > 0) {
			System.arraycopy(bom, nBytesToRemove, remainder, 0, unread);
		}
		return remainder;
	}

	private InputStream openSource(String sSource) {
		InputStream is = null;
		if (sSource.startsWith("lres://")) {
			is = getClass().getResourceAsStream(sSource.substring(6, sSource.length()));
		} else {
			// Open a connection
			currentSource = this.platform.openFile(sSource, 0);
			// Open an input stream
			is = this.platform.openInputStream(currentSource);
		}
		return is;
	}

	/**
	 * Closes whatever platform file or HTTP connection the last load left open.
	 */
	private void releaseSource() {
		if (currentSource != null)
			this.platform.closeFile(currentSource);
		if (pendingResource != null)
			this.platform.closeHttpConnection(pendingResource);
	}

	/**
	 * Replaces a text box's text with the decoded content of sSource. If openSource returns null,
	 * the text is left as it is but true is still returned.
	 */
	private boolean setTextNode(Widget node, String sSource) throws Exception,
			OutOfMemoryError {
		if (node != null && node instanceof TextBox) {

			InputStream is = null;
			try {

				// Create input stream

				if ((is = this.openSource(sSource)) != null) {

					byte remainder[] = this.detectEncoding(is);

					// Create reader
					InputStreamReader reader = null;
					if (encoding != null)
						reader = new InputStreamReader(is, encoding);
					else
						reader = new InputStreamReader(is);

					// Read file, turning CR LF into LF
					StringBuffer sb = new StringBuffer(encoding != null ? new String(remainder, encoding) : new String(remainder));
					int c = 0;
					while (c != -1) {
						if ((c = reader.read()) != -1) {
							// A CR LF pair becomes LF, while a lone CR is kept with the character
							// after it, so "a\r\nb\rc" becomes "a\nb\rc".
							if (c == '\r') {
								if ((c = reader.read()) != '\n') {
									sb.append('\r');
									if (c != -1)
										sb.append((char) c);
								} else if (c == '\n') {
									sb.append('\n');
								}
							} else
								sb.append((char) c);
						}
					}
					((TextBox) node).setText(sb.toString());

					is.close();
					reader.close();
					releaseSource();
				}
			} catch (Exception e) {
				// Any failure while reading or decoding, including a bad encoding name, becomes
				// this one generic exception.
				throw new Exception("setTextNode(): Content error!");

			} catch (OutOfMemoryError ee) {
				throw new OutOfMemoryError("setTextNode(): Memory error!");
			}
			return true;
		} else
			throw new Exception("setTextNode(): Text node does not exist");

	}

	/**
	 * Reads the whole source into memory in 1 KB chunks and, if the platform can build an image
	 * from it, puts the bytes on the key for sSource and sets that key as the sprite's source.
	 */
	private boolean setBitmapMedia(Widget node, String sSource)
			throws Exception, OutOfMemoryError {

		if (node == null || !(node instanceof ImageSprite))
			throw new Exception(
					"setBitmapMedia(): Bitmap node does not exist or Content error!");
		else {
			try {
				InputStream fin = this.openSource(sSource);
				byte[] data = null;
				byte[] buffer = new byte[1024];
				int bytesRead = 0;

				if (fin != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((bytesRead = fin.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, bytesRead);
					}

					data = bos.toByteArray();
					try {
						// The image built here is not kept. Only whether this call throws decides
						// if the bytes are used.
						this.platform.createImage(data, 0, data.length);
					} catch (Exception e) {
						throw new Exception("setBitmapMedia() : Content error");
					} catch (OutOfMemoryError e) {
						throw new OutOfMemoryError(
								"setBitmapMedia() : Memory error");
					} finally {
						bos.close();
						if (fin != null)
							fin.close();
						releaseSource();
					}

					if (data != null) {
						// The raw bytes, not a decoded image, are stored on the key as a
						// DataChunk, and the sprite then reads them through that key.
						MediaSource key = this.findRecordId(sSource);
						DataChunk binData = new DataChunk();
						key.tag = binData;
						binData.data = data;
						System.gc(); // Free buffer and bos
						((ImageSprite) node).setSource(key);

						return true;
					}
				}

			} catch (Exception ee) {
				throw new Exception("setBitmapMedia() : Content error");
			}
		}
		throw new Exception(
				"setBitmapMedia(): Bitmap node does not exist or Content error!");
	}

	/**
	 * Points an audio/video node at a new URL. It reuses the node's key when that key already has
	 * a player, and otherwise looks the key up by source. Any old player is stopped before the new
	 * request is set.
	 */
	private void setAVMedia(Widget node, String sSource) throws Exception {
		if (node == null
				|| !(node instanceof ProcessTask)
				&& !(node instanceof PlaybackSession))
			throw new Exception("setAVMeida(): AV node does not exist!");
		else {

			MediaSource key = null;
			if (node instanceof ProcessTask)
				key = ((ProcessTask) node).clipActions;
			else
				key = ((PlaybackSession) node).source;
			if (key.tag == null)
				key = this.findRecordId(sSource);

			// if Source is not lres or http or rtsp
			if (!sSource.startsWith("lres://")
					&& !sSource.startsWith("http://")
					&& !sSource.startsWith("rtsp://"))
				sSource = "file:///" + sSource;

			// if Media was loaded before
			AbstractMediaPlayerListener wnd;
			// A player already on the key is sent action 3 with -1 before its source changes.
			if ((wnd = (AbstractMediaPlayerListener) key.tag) != null) {
				// unloadWindow
				this.platform.controlPlayback(wnd, ((byte) 3), -1L);
			}

			// An existing URL request only has its url replaced. Any other player, or none, is
			// replaced by a new request bound to the key.
			if (wnd instanceof UrlMediaRequest) {
				((UrlMediaRequest) wnd).url = sSource;
			} else
				key.tag = new UrlMediaRequest(sSource, key);

			if (node instanceof ProcessTask)
				((ProcessTask) node).setClipActions(key);
			else
				((PlaybackSession) node).setSource(key);

			((AbstractMediaPlayerListener) key.tag).markComplete();

		}
	}

	/**
	 * Starts the tool against the current sink and platform. Any exception from its init is
	 * rethrown with the cause's text added.
	 */
	public final void initBrowserTool(MediaBase ext)
			throws Exception {
		if (ext == null)
			throw new Exception(
					"initBrowserToolInstance(): tool can't be null!");

		try {
			ext.init(this.richMediaSink, this.platform);
		} catch (Exception e) {
			throw new Exception(
					"createBrowserToolInstance(): the requested tool does not exist! : "
							+ e.toString());
		}
	}

	/**
	 * Finds the node under frameLock and sets its position to -17. An unknown ID throws rather
	 * than returning.
	 */
	public final void startNode(String sNodeID) throws Exception {

		if (sNodeID == null)
			throw new Exception("startNode(): sNodeID can't be null!");
		else {

			Widget node = null;
			synchronized (this.documentModel.frameLock) {
				if (sNodeID == null || (node = this.findNode(sNodeID)) == null) // Can not find "node"
					throw new Exception(
							"startNode(): the requested node ID does not exist!");
				else
					node.setPosition(-17);
			}
		}
	}

	/**
	 * Shows or hides a node. The lookup and the change both happen under frameLock, so a frame
	 * never sees the node halfway through the change.
	 */
	public final void setNodeActivity(String sNodeID, boolean bPlay)
			throws Exception {
		if (sNodeID == null)
			throw new Exception("setNodeActivity(): sNodeID can't be null!");
		else {
			synchronized (this.documentModel.frameLock) {
				MediaSource key;
				Widget node = null;
				if ((key = this.documentModel.findByBytes(sNodeID
						.getBytes())) == null
						|| key.tag == null
						|| (node = (Widget) key.tag) == null) // Can not find "node"
					throw new Exception(
							"setNodeActivity(): the requested node ID does not exist!");
				node.setVisible(bPlay);
			}

		}

	}

	/**
	 * Returns the text of a text node, read under frameLock. An unknown ID or a node of another
	 * type throws.
	 */
	public final String getTextContent(String sNodeID) throws Exception {

		if (sNodeID == null)
			throw new Exception("getTextContent(): sNodeID can't be null!");
		else {
			synchronized (this.documentModel.frameLock) {
				MediaSource key;
				Widget node = null;
				if ((key = this.documentModel.findByBytes(sNodeID
						.getBytes())) == null
						|| key.tag == null
						|| (node = (Widget) key.tag) == null) // Can not find "node"
					throw new Exception(
							"getTextContent(): the requested node ID does not exist!");

				if (node instanceof TextBox) // Node exist && Node is TextNode
					return ((TextBox) node).text;
				else
					throw new Exception(
							"getTextContent(): the targeted node is not a Text node!");
			}
		}

	}

	/**
	 * Both arguments must be non-null. The text is set under frameLock, so the frame loop never
	 * draws a half-changed node.
	 */
	public final void setTextContent(String sNodeID, String sContent)
			throws Exception {

		if (sNodeID == null || sContent == null)
			throw new Exception(
					"setTextContent: sNodeID and sContent can't be null!");
		else {
			synchronized (this.documentModel.frameLock) {
				MediaSource key;
				Widget node = null;
				if ((key = this.documentModel.findByBytes(sNodeID
						.getBytes())) == null
						|| key.tag == null
						|| (node = (Widget) key.tag) == null) // Can not find "node"
					throw new Exception(
							"setTextContent(): the requested node ID does not exist!");

				if (node instanceof TextBox) // Node exist && Node is TextNode
					((TextBox) node).setText(sContent);
				else
					throw new Exception(
							"setTextContent(): the targeted node is not a Text node!");
			}
		}
	}

	/**
	 * An unknown ID returns false, while a null ID throws. A node that is found is marked for
	 * repaint.
	 */
	public final boolean setRepeatEvent(String sNodeID) throws Exception {
		if (sNodeID != null) {
			Widget node;
			if ((node = this.findNode(sNodeID)) == null)
				return false;
			node.markRepaint();
		} else
			throw new Exception(
					"setRepeatEvent(): the requested node ID does not exist!");
		return true;
	}

	/**
	 * Calls the dispatcher without a null check, so it needs a dispatcher to be attached.
	 */
	public final void notifyListenerResume() {
		this.dispatcher.resumeScheduler();
	}

	public final void setRichMediaActive(boolean active) {
		if (this.richMediaSink != null)
			this.richMediaSink.setDisplayActive(active);
	}

	public final String getContentBase() {
		return this.contentBase;
	}

	public final String getLanguageCode() {
		return this.languageCode;
	}

	public final void setLanguageCode(String value) {
		this.languageCode = value;
	}

	/**
	 * Queues a focus-in event if one is registered and returns whether it was queued. isFocusOut
	 * does the same for focus-out.
	 */
	public final boolean isFocusIn() {
		return PendingRegistry.getInstance()
				.queueIfRegistered("app.status.focusin", "");
	}

	public final boolean isFocusOut() {
		return PendingRegistry.getInstance().queueIfRegistered("app.status.focusout",
				"");
	}

	/**
	 * Runs once per frame after the tick, on every node in the node table's active list that has a
	 * media player attached.
	 */
	private void updatePendingNodes() {
		if (this.nodeTable.activeNodes != null) {
			Vector tray = this.nodeTable.activeNodes;
			for (int i = 0; i < tray.size(); i++) {
				Widget node = (Widget) tray.elementAt(i);

				// Only playback and process nodes carry a media key. Any other node has none, so
				// the null check skips it.
				MediaSource key = null;
				if (node instanceof PlaybackSession)
					key = ((PlaybackSession) node).source;
				else if (node instanceof ProcessTask)
					key = ((ProcessTask) node).clipActions;
				if (key == null || key.tag == null)
					continue;
				AbstractMediaPlayerListener wnd = (AbstractMediaPlayerListener) key.tag;

				// Only ProcessTask nodes pass their shown flag to the platform, but the flag is
				// cleared for both kinds on every frame.
				if (node instanceof ProcessTask)
					this.platform.setClipVisible(wnd, wnd.shown);
				wnd.shown = false;
			}
		}
	}
}
