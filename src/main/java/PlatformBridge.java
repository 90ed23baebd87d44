import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * The device layer: draws into an off-screen image, reaches pages, HTTP, files, the phone book
 * and the media player. Error results are Integer codes from ErrorMapper's table.
 */
public final class PlatformBridge {

	private RichMedia midlet;
	private int width, height;
	// The scene draws into back; flushGraphics copies it into front, the image the canvas shows.
	private Image back, front;
	private Graphics g, frontGraphics;
	/**
	 * Set by isRendering and cleared by renderDone once the display has run its pending repaints.
	 * While it is set, front is left alone, so the canvas never paints a half-copied image.
	 */
	private boolean rendering = false;
	private Runnable renderDone = new Runnable() {
		public void run() {
			rendering = false;
		}
	};
	private boolean rightToLeft = false;
	private int capabilities;
	private String session;
	private Connection pageConnection = null;
	private int[] videoRect = new int[4];
	private CommandDispatcher notifier = null;
	public PlaybackController player;

	public PlatformBridge(RichMedia midlet, int width, int height) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		this.back = Image.createImage(width, height);
		this.g = this.back.getGraphics();
		this.front = Image.createImage(width, height);
		this.frontGraphics = this.front.getGraphics();
		this.player = new PlaybackController(midlet);
		// The start time in ms as a decimal String; it is the last item of getDeviceInfo.
		this.session = String.valueOf(System.currentTimeMillis());
		// Hex bits from the JAD, e.g. "F0"; none by default.
		String caps = midlet.getAppProperty("stz-capabilities");
		// "F0" gives 240. trim drops surrounding spaces; a value that is not hex throws
		// NumberFormatException from the constructor.
		this.capabilities = caps == null ? 0 : Integer.parseInt(caps.trim(), 16);
	}

	// ---- Frame

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/** The image handed to the canvas each frame. */
	public final Image getBuffer() {
		return this.front;
	}

	/** Copies what was drawn into the shown image, unless the canvas is still painting it. */
	public final void flushGraphics() {
		// A skipped copy loses nothing: the frame stays in back and the next flush copies it.
		if (!this.rendering)
			this.frontGraphics.drawImage(this.back, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * True while the canvas is still busy with the last frame. When it is not, the frame about
	 * to be handed over is counted as busy until the display has run its repaints.
	 */
	public final boolean isRendering() {
		if (this.rendering)
			return true;
		// Asking has a side effect: a false answer marks the frame busy. Two calls in a row give
		// false, then true until renderDone runs.
		this.rendering = true;
		// callSerially runs renderDone after the repaints already requested have been served.
		Display.getDisplay(this.midlet).callSerially(this.renderDone);
		return false;
	}

	/**
	 * Moves the player on; the video rectangle {x, y, w, h} while a video is shown, else null.
	 * The canvas is taken from the MIDlet each time, since it may have been rebuilt.
	 */
	public final int[] getVideoRect() {
		// The same array is filled every time, so callers must copy it to keep it.
		if (this.player.getVideoRect((Canvas) this.midlet.getCanvas(), this.videoRect))
			return this.videoRect;
		return null;
	}

	public final void resetState() {
		this.player.stop();
	}

	// ---- Drawing

	public final void setColor(int rgb) {
		this.g.setColor(rgb);
	}

	public final void fillRect(int x, int y, int w, int h) {
		this.g.fillRect(x, y, w, h);
	}

	public final void clearScreen() {
		// The clip is reset first so an earlier setClip cannot narrow the fill; it stays reset
		// afterwards.
		this.g.setClip(0, 0, this.width, this.height);
		this.g.setColor(0xFFFFFF);
		this.g.fillRect(0, 0, this.width, this.height);
	}

	public final void drawImage(Object img, int x, int y) {
		this.g.drawImage((Image) img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Lines from each point to the next. */
	public final void drawPolyline(int[] xs, int[] ys, int n) {
		// n points give n - 1 lines and the shape is not closed. Fewer than 2 points draw nothing.
		for (int i = 1; i < n; i++)
			this.g.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
	}

	/** Fills the polygon through the n points, one scan line at a time (even-odd rule). */
	public final void fillPolygon(int[] xs, int[] ys, int n) {
		// n must be at least 1.
		int top = ys[0], bottom = ys[0];
		for (int i = 1; i < n; i++) {
			if (ys[i] < top)
				top = ys[i];
			if (ys[i] > bottom)
				bottom = ys[i];
		}
		// Only rows inside the image are scanned; x is left to the Graphics clip.
		if (top < 0)
			top = 0;
		if (bottom > this.height - 1)
			bottom = this.height - 1;
		int[] cross = new int[n];
		for (int y = top; y <= bottom; y++) {
			int k = 0;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				// Each edge counts over [lower y, upper y). A shared vertex is counted once and a
				// horizontal edge never, which also keeps the division below from dividing by
				// zero. As a result the bottom-most row gets no fill.
				if ((ys[j] <= y && ys[i] > y) || (ys[i] <= y && ys[j] > y))
					cross[k++] = xs[j] + (y - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
			}
			for (int a = 1; a < k; a++) {
				int v = cross[a];
				int b = a - 1;
				for (; b >= 0 && cross[b] > v; b--)
					cross[b + 1] = cross[b];
				cross[b + 1] = v;
			}
			// Sorted crossings pair up from left to right, and each span includes both ends, hence
			// the +1.
			for (int a = 0; a + 1 < k; a += 2)
				this.g.fillRect(cross[a], y, cross[a + 1] - cross[a] + 1, 1);
		}
	}

	/** pos x,y and size w,h; null, null is the whole image. */
	public final void setClip(IntPair pos, IntPair size) {
		// Either one being null resets the clip to the whole image.
		if (pos == null || size == null)
			this.g.setClip(0, 0, this.width, this.height);
		else
			this.g.setClip(pos.first, pos.second, size.first, size.second);
	}

	/** Saves the current clip's x, y. */
	public final void saveAnchor(IntPair p) {
		p.first = this.g.getClipX();
		p.second = this.g.getClipY();
	}

	/** Saves the current clip's width, height. */
	public final void saveBounds(IntPair p) {
		p.first = this.g.getClipWidth();
		p.second = this.g.getClipHeight();
	}

	// ---- Text

	public final Object createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	public final void setFont(Object font) {
		this.g.setFont((Font) font);
	}

	public final int measureString(Object font, String s) {
		return ((Font) font).stringWidth(s);
	}

	public final int getLineHeight(Object font) {
		return ((Font) font).getHeight();
	}

	public final void drawString(String s, int x, int y) {
		this.g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final boolean getDirection() {
		return this.rightToLeft;
	}

	public final void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
	}

	/** Each line in display order, from its bidi levels; a paragraph with no strong type is right to left. */
	public final Vector reorderLines(Vector lines) {
		Vector shown = new Vector(lines.size());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int n = line.length();
			// BidiAlgorithm does not take an empty line.
			if (n == 0) {
				shown.addElement(line);
				continue;
			}
			BidiAlgorithm bidi = new BidiAlgorithm(line, -1);
			byte[] levels = new byte[n];
			// Characters are boxed because reorder moves Objects in place, following the levels.
			Object[] chars = new Object[n];
			for (int j = 0; j < n; j++) {
				levels[j] = (byte) bidi.getLevel(j);
				chars[j] = new Character(line.charAt(j));
			}
			BidiAlgorithm.reorder(levels, 0, chars, 0, n);
			StringBuffer sb = new StringBuffer(n);
			for (int j = 0; j < n; j++)
				sb.append(((Character) chars[j]).charValue());
			shown.addElement(sb.toString());
		}
		return shown;
	}

	// ---- Images

	/** Throws IllegalArgumentException when the bytes are no image. */
	public final Object createImage(byte[] data, int off, int len) {
		return Image.createImage(data, off, len);
	}

	public final int getImageWidth(Object img) {
		return img == null ? 0 : ((Image) img).getWidth();
	}

	public final int getImageHeight(Object img) {
		return img == null ? 0 : ((Image) img).getHeight();
	}

	private static int[] pixels(Image img) {
		int[] argb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return argb;
	}

	/** Nearest-neighbour scaling to w x h, keeping transparency. */
	public final Object scaleImage(Object img, int w, int h) {
		Image src = (Image) img;
		int sw = src.getWidth(), sh = src.getHeight();
		int[] in = pixels(src);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
		return Image.createRGBImage(out, w, h, true);
	}

	/**
	 * The image scaled to w x h and turned by angle (fixed point degrees, 4096 a degree,
	 * counter-clockwise on screen), in a bounding box with transparent corners.
	 */
	public final Object rotateImage(Object img, int w, int h, int angle) {
		Image src = (Image) img;
		int sw = src.getWidth(), sh = src.getHeight();
		int[] in = pixels(src);
		// 90 degrees is 368640.
		double a = Math.toRadians(angle / 4096.0);
		double cos = Math.cos(a), sin = Math.sin(a);
		// The box fits the turned rectangle: w 40 and h 20 at 90 degrees give bw 20 and bh 40.
		int bw = (int) (Math.abs(w * cos) + Math.abs(h * sin) + 0.5);
		int bh = (int) (Math.abs(w * sin) + Math.abs(h * cos) + 0.5);
		int[] out = new int[bw * bh];
		for (int y = 0; y < bh; y++) {
			double dy = y + 0.5 - bh / 2.0;
			for (int x = 0; x < bw; x++) {
				double dx = x + 0.5 - bw / 2.0;
				// Each output pixel centre is mapped back into the unturned w x h image, so the
				// result has no holes.
				double u = dx * cos - dy * sin + w / 2.0;
				double v = dx * sin + dy * cos + h / 2.0;
				// Pixels outside it stay 0, which is fully transparent with alpha processing on.
				if (u >= 0 && u < w && v >= 0 && v < h)
					out[y * bw + x] = in[(int) (v * sh / h) * sw + (int) (u * sw / w)];
			}
		}
		return Image.createRGBImage(out, bw, bh, true);
	}

	/** 0x0F: keep stream data in place; 0xF0: decode images as their data arrives. */
	public final int getCapabilities() {
		return this.capabilities;
	}

	// ---- Pages

	/**
	 * A DataInputStream of the page, or an Integer error code: 4 not found, 18 a bad HTTP
	 * answer, 19 a redirect, or the code requestHttp gives.
	 */
	public final Object openConnection(String url, String userAgent) {
		if (url.startsWith("lres://")) {
			InputStream in = findResource(url.substring(7));
			if (in == null)
				return new Integer(4);
			return new DataInputStream(in);
		}
		Object conn = requestHttp(url, userAgent, (byte) 0, null, null);
		if (conn instanceof Integer) {
			int code = ((Integer) conn).intValue();
			// Order matters: 404 first, then any redirect, then any other HTTP status. Codes below
			// 100 are errorCode's 11 to 15 and pass through unchanged.
			if (code == HttpConnection.HTTP_NOT_FOUND)
				return new Integer(4);
			if (code >= 300 && code < 400)
				return new Integer(19);
			if (code >= 100)
				return new Integer(18);
			return conn;
		}
		try {
			DataInputStream in = ((HttpConnection) conn).openDataInputStream();
			// Only an HTTP page's connection is remembered, so canClose is false for lres pages.
			this.pageConnection = (Connection) conn;
			return in;
		} catch (Exception e) {
			closeFile(conn);
			return errorCode(e);
		}
	}

	/** True while a page connection is open that closeConnection can close. */
	public final boolean canClose() {
		return this.pageConnection != null;
	}

	public final void closeConnection() {
		Connection c = this.pageConnection;
		// The field is cleared before closing, so a failing close still leaves canClose false.
		// With nothing open, closeFile just returns false.
		this.pageConnection = null;
		closeFile(c);
	}

	public final InputStream findResource(String name) {
		// The leading "/" makes the name absolute from the JAR root.
		return getClass().getResourceAsStream("/" + name);
	}

	/** Text the JAD gives for the first screen, shown until the first page is in; or null. */
	public final String getDefaultUrl() {
		return this.midlet.getAppProperty("stz-default");
	}

	// ---- HTTP

	/**
	 * An open HttpConnection with the user agent and headers set, or an Integer error code. A GET
	 * is sent at once and an answer other than 200 or 206 gives its HTTP status as the code.
	 */
	public final Object requestHttp(String url, String userAgent, byte method, String[] names, String[] values) {
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(url);
			// 1 is POST; any other value is GET.
			c.setRequestMethod(method == 1 ? HttpConnection.POST : HttpConnection.GET);
			if (userAgent != null)
				c.setRequestProperty("User-Agent", userAgent);
			// values must be at least as long as names.
			for (int i = 0; names != null && i < names.length; i++)
				c.setRequestProperty(names[i], values[i]);
			// Only method 0 is sent here, by getResponseCode. A POST is left unsent so the caller
			// can write the body first.
			if (method == 0) {
				int code = c.getResponseCode();
				if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
					c.close();
					return new Integer(code);
				}
			}
			return c;
		} catch (Exception e) {
			closeFile(c);
			return errorCode(e);
		}
	}

	/** 11 malformed, 12 dns, 13 request, 14 open, 15 refused. */
	private static Integer errorCode(Exception e) {
		String s = e.toString();
		int code = 14;
		// Order matters. ConnectionNotFoundException is an IOException but is kept out of 13, so
		// it gets 14, as does any other exception.
		if (e instanceof IllegalArgumentException)
			code = 11;
		else if (e instanceof SecurityException || s.indexOf("refused") != -1)
			code = 15;
		else if (s.indexOf("UnknownHost") != -1)
			code = 12;
		else if (e instanceof IOException && !(e instanceof ConnectionNotFoundException))
			code = 13;
		return new Integer(code);
	}

	/** 0 the content type, 1 the length as a Long (-1 unknown), 2 the response code; null on failure. */
	public final Object getHttpInfo(Object conn, int what) {
		try {
			HttpConnection c = (HttpConnection) conn;
			switch (what) {
			case 0:
				return c.getType();
			case 1:
				return new Long(c.getLength());
			case 2:
				// Asking for the code of a connection not yet sent sends it.
				return new Integer(c.getResponseCode());
			}
		} catch (Exception e) {
		}
		return null;
	}

	public final InputStream openHttpInputStream(Object conn) {
		try {
			return ((HttpConnection) conn).openDataInputStream();
		} catch (Exception e) {
			return null;
		}
	}

	public final DataOutputStream openHttpOutputStream(Object conn) {
		try {
			return ((HttpConnection) conn).openDataOutputStream();
		} catch (Exception e) {
			return null;
		}
	}

	public final void closeHttpConnection(Object conn) {
		closeFile(conn);
	}

	// ---- Files (paths without "file:///"; a path with "://" is opened as it is)

	private static String fileUrl(String path) {
		if (path.indexOf("://") != -1)
			return path;
		return "file:///" + (path.startsWith("/") ? path.substring(1) : path);
	}

	private static FileConnection file(String path, int mode) throws IOException {
		return (FileConnection) Connector.open(fileUrl(path), mode);
	}

	/** Mode 1 reads only, 0 reads and writes; null when the file does not exist. */
	public final Object openFile(String path, int mode) {
		try {
			// Mode 1 opens READ and any other value READ_WRITE. A connection that is not a file is
			// returned without the existence check.
			Connection c = Connector.open(fileUrl(path), mode == 1 ? Connector.READ : Connector.READ_WRITE);
			if (c instanceof FileConnection && !((FileConnection) c).exists()) {
				c.close();
				return null;
			}
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	public final InputStream openInputStream(Object conn) {
		try {
			return ((InputConnection) conn).openInputStream();
		} catch (Exception e) {
			return null;
		}
	}

	public final OutputStream openOutputStream(Object conn, long offset) {
		try {
			return ((FileConnection) conn).openOutputStream(offset);
		} catch (Exception e) {
			return null;
		}
	}

	/** The new file's connection, or Integer 1 when it exists, 2 on a platform error. */
	public final Object createFile(String path) {
		FileConnection c = null;
		try {
			c = file(path, Connector.READ_WRITE);
			if (c.exists()) {
				c.close();
				return new Integer(1);
			}
			c.create();
			// The open READ_WRITE connection goes to the caller, who must close it. An Integer
			// answer leaves no connection open.
			return c;
		} catch (Exception e) {
			closeFile(c);
			return new Integer(2);
		}
	}

	public final boolean deleteFile(Object conn) {
		try {
			((FileConnection) conn).delete();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Closes any connection; false when it cannot. */
	public final boolean closeFile(Object conn) {
		try {
			((Connection) conn).close();
			// A null conn throws inside and gives false.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final boolean renameFile(Object conn, String newName) {
		try {
			((FileConnection) conn).rename(newName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The file's directory, ending in "/". */
	public final String getFilePath(Object conn) {
		String path = ((FileConnection) conn).getPath();
		// getPath gives "/root/dir/"; dropping the first "/" matches what fileUrl takes, so
		// "/E:/music/" becomes "E:/music/".
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/** The size in bytes, or -1 when it is unknown. */
	public final long getFileSize(String path) {
		try {
			FileConnection c = file(path, Connector.READ);
			// A missing file or any failure gives -1, the same as an unknown size.
			long size = c.exists() ? c.fileSize() : -1L;
			c.close();
			return size;
		} catch (Exception e) {
			return -1L;
		}
	}

	public final long getAvailableSize(Object conn) {
		return ((FileConnection) conn).availableSize();
	}

	public final boolean isDirectory(String path) {
		try {
			FileConnection c = file(path, Connector.READ);
			// A missing path is not a directory; any failure also gives false.
			boolean dir = c.exists() && c.isDirectory();
			c.close();
			return dir;
		} catch (Exception e) {
			return false;
		}
	}

	public final boolean isReadOnly(String path) {
		try {
			FileConnection c = file(path, Connector.READ);
			boolean readOnly = c.exists() && !c.canWrite();
			c.close();
			return readOnly;
		} catch (Exception e) {
			return false;
		}
	}

	/** Names in the directory, directories ending in "/"; "/" lists the roots. Empty on failure. */
	public final Enumeration listFiles(String path) {
		Vector names = new Vector();
		try {
			// Roots come from FileSystemRegistry, and list() leaves out hidden files.
			if (path.equals("/")) {
				for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();)
					names.addElement(e.nextElement());
			} else {
				FileConnection c = file(path, Connector.READ);
				for (Enumeration e = c.list(); e.hasMoreElements();)
					names.addElement(e.nextElement());
				c.close();
			}
		} catch (Exception e) {
		}
		return names.elements();
	}

	// ---- Phone book

	/** Every item of every list of this type; the list each came from goes into lists. */
	private static Vector pimItems(int type, Vector lists) {
		Vector items = new Vector();
		try {
			PIM pim = PIM.getInstance();
			String[] names = pim.listPIMLists(type);
			for (int i = 0; i < names.length; i++) {
				PIMList list = pim.openPIMList(type, PIM.READ_ONLY, names[i]);
				for (Enumeration e = list.items(); e.hasMoreElements();) {
					items.addElement(e.nextElement());
					// One list name per item keeps lists parallel to items. A failure ends the
					// scan but keeps the items read so far.
					lists.addElement(names[i]);
				}
				list.close();
			}
		} catch (Exception e) {
		}
		return items;
	}

	private static String nameOf(PIMItem contact, int part) {
		if (contact.countValues(Contact.NAME) == 0)
			return null;
		// part indexes the NAME array; that slot may itself be null.
		return contact.getStringArray(Contact.NAME, 0)[part];
	}

	/** "given family", as the contact queries build it. */
	private static String shownName(PIMItem contact) {
		String given = nameOf(contact, Contact.NAME_GIVEN);
		String family = nameOf(contact, Contact.NAME_FAMILY);
		// trim drops the space when a part is missing: given "Ann" with no family gives "Ann", and
		// neither part gives "".
		return ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
	}

	/** The first number with all these attribute bits, or null. */
	private static String numberOf(PIMItem contact, int attrs) {
		for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
			// attrs 0 matches any number, so numberOf(c, 0) is the first one.
			if ((contact.getAttributes(Contact.TEL, i) & attrs) == attrs)
				return contact.getString(Contact.TEL, i);
		}
		return null;
	}

	/** Fills names and values with each contact's shown name, by which findContacts finds it. */
	public final int readContacts(Vector names, Vector values) {
		names.removeAllElements();
		values.removeAllElements();
		Vector items = pimItems(PIM.CONTACT_LIST, new Vector());
		for (int i = 0; i < items.size(); i++) {
			String name = shownName((PIMItem) items.elementAt(i));
			names.addElement(name);
			// names and values hold the same shown name. Duplicates stay, and findContacts then
			// returns the numbers of every contact with that name.
			values.addElement(name);
		}
		return names.size();
	}

	/** Fills labels and numbers with the phone numbers of the contacts shown as name. */
	public final int findContacts(String name, Vector labels, Vector numbers) {
		labels.removeAllElements();
		numbers.removeAllElements();
		Vector items = pimItems(PIM.CONTACT_LIST, new Vector());
		for (int i = 0; i < items.size(); i++) {
			PIMItem contact = (PIMItem) items.elementAt(i);
			if (!shownName(contact).equals(name))
				continue;
			for (int j = 0; j < contact.countValues(Contact.TEL); j++) {
				int attrs = contact.getAttributes(Contact.TEL, j);
				String label = "Phone";
				// The first matching bit wins, so a number that is both mobile and preferred is
				// "Mobile".
				if ((attrs & Contact.ATTR_MOBILE) != 0)
					label = "Mobile";
				else if ((attrs & Contact.ATTR_HOME) != 0)
					label = "Home";
				else if ((attrs & Contact.ATTR_WORK) != 0)
					label = "Work";
				else if ((attrs & Contact.ATTR_PREFERRED) != 0)
					label = "Main";
				labels.addElement(label);
				numbers.addElement(contact.getString(Contact.TEL, j));
			}
		}
		return numbers.size();
	}

	/**
	 * One String[9] a contact, in IntKeyTable.ids order: FIRSTNAME, LASTNAME, SECONDNAME, MAINPN
	 * (the preferred number, else the first), MOBILEPN, WORKPN, HOMEPN, ISSIMENTRY, ISPBKENTRY
	 * ("true" or "false", from whether its list is named SIM); null where it has none.
	 */
	public final Vector readContactFields() {
		Vector lists = new Vector();
		Vector items = pimItems(PIM.CONTACT_LIST, lists);
		Vector rows = new Vector(items.size());
		for (int i = 0; i < items.size(); i++) {
			PIMItem c = (PIMItem) items.elementAt(i);
			// Any list whose name contains "SIM", in any case, counts. f[7] and f[8] are always
			// opposite.
			boolean sim = ((String) lists.elementAt(i)).toUpperCase().indexOf("SIM") != -1;
			String[] f = new String[9];
			f[0] = nameOf(c, Contact.NAME_GIVEN);
			f[1] = nameOf(c, Contact.NAME_FAMILY);
			f[2] = nameOf(c, Contact.NAME_OTHER);
			f[3] = numberOf(c, Contact.ATTR_PREFERRED);
			if (f[3] == null)
				f[3] = numberOf(c, 0);
			f[4] = numberOf(c, Contact.ATTR_MOBILE);
			f[5] = numberOf(c, Contact.ATTR_WORK);
			f[6] = numberOf(c, Contact.ATTR_HOME);
			f[7] = sim ? "true" : "false";
			f[8] = sim ? "false" : "true";
			rows.addElement(f);
		}
		return rows;
	}

	/**
	 * One String[2] an event, in PropertySet.fieldIds order: SUMMARY, START (seconds since 1970 as
	 * a decimal String); null where it has none.
	 */
	public final Vector readEventFields() {
		Vector items = pimItems(PIM.EVENT_LIST, new Vector());
		Vector rows = new Vector(items.size());
		for (int i = 0; i < items.size(); i++) {
			PIMItem e = (PIMItem) items.elementAt(i);
			String[] f = new String[2];
			if (e.countValues(Event.SUMMARY) > 0)
				f[0] = e.getString(Event.SUMMARY, 0);
			if (e.countValues(Event.START) > 0)
				f[1] = String.valueOf(e.getDate(Event.START, 0) / 1000);
			rows.addElement(f);
		}
		return rows;
	}

	// ---- Media, through the one PlaybackController

	public final void playMedia(AbstractMediaPlayerListener request, boolean loop) {
		this.player.loadContent(request, loop);
	}

	/** rect {x, y, w, h} is kept by reference; the canvas is taken at each getVideoRect. */
	public final void placeClip(AbstractMediaPlayerListener request, Object canvas, boolean loop, int[] rect) {
		this.player.loadWithBounds(request, loop, rect);
	}

	public final void moveClip(AbstractMediaPlayerListener request, int x, int y) {
		PlaybackController.setDisplayPosition(request, x, y);
	}

	public final void scaleClip(AbstractMediaPlayerListener request, int w, int h) {
		PlaybackController.setDisplaySize(request, w, h);
	}

	/** Queues the close of the request's player. */
	public final void releaseMedia(AbstractMediaPlayerListener request) {
		this.player.requestClose(request);
	}

	/** 1 resume, 2 pause, 3 close, 4 seek to time, 5 seek by time. */
	public final void controlPlayback(AbstractMediaPlayerListener request, byte command, long time) {
		this.player.sendCommand(request, command, time);
	}

	public final void setClipVisible(AbstractMediaPlayerListener request, boolean shown) {
		PlaybackController.setDisplayVisible(request, shown);
	}

	public final long getMediaTime(AbstractMediaPlayerListener request) {
		return this.player.getMediaTime(request);
	}

	public final long getDuration(AbstractMediaPlayerListener request) {
		return this.player.getDuration(request);
	}

	public final int getLevelPercent() {
		return this.player.getVolume();
	}

	// ---- Device and start-up

	/** platform, model, width, height, colours, display, os, locale, ram, rms, session. */
	public final String[] getDeviceInfo() {
		Display d = Display.getDisplay(this.midlet);
		String[] info = new String[11];
		info[0] = System.getProperty("microedition.profiles");
		info[1] = System.getProperty("microedition.platform");
		info[2] = String.valueOf(this.width);
		info[3] = String.valueOf(this.height);
		info[4] = String.valueOf(d.numColors());
		// For example "color,256": colour or gray, then the number of alpha levels.
		info[5] = (d.isColor() ? "color" : "gray") + "," + d.numAlphaLevels();
		info[6] = System.getProperty("microedition.configuration");
		info[7] = getLocale();
		// totalMemory is the heap size, not the free memory.
		info[8] = String.valueOf(Runtime.getRuntime().totalMemory());
		// The pages store's free bytes, or "UNKNOWN" when it is not open.
		info[9] = String.valueOf(CacheManager.getInstance().getFreeSize());
		info[10] = this.session;
		return info;
	}

	public final String getVersion() {
		return this.midlet.getAppProperty("MIDlet-Version");
	}

	public final String getLocale() {
		return System.getProperty("microedition.locale");
	}

	public final CommandDispatcher getNotifier() {
		// One dispatcher for the whole run, made on first use.
		if (this.notifier == null)
			this.notifier = new CommandDispatcher();
		return this.notifier;
	}

	/** True when the MIDlet was started by a push connection that has data waiting. */
	public final boolean isPushPending() {
		// Only connections with input waiting count.
		return PushRegistry.listConnections(true).length > 0;
	}

	/**
	 * Reads what the first waiting push connection brought, keeps it as a page under the
	 * connection's name for this run and opens that as the first page.
	 */
	public final void notifyLastMessage() {
		// Call only when isPushPending is true; with nothing waiting, this index throws.
		String name = PushRegistry.listConnections(true)[0];
		byte[] page = null;
		Connection c = null;
		Connection in = null;
		try {
			c = Connector.open(name);
			in = c instanceof StreamConnectionNotifier ? ((StreamConnectionNotifier) c).acceptAndOpen() : c;
			if (in instanceof DatagramConnection) {
				DatagramConnection dc = (DatagramConnection) in;
				// A single datagram, up to the largest size, is the whole page.
				Datagram d = dc.newDatagram(dc.getMaximumLength());
				dc.receive(d);
				page = new byte[d.getLength()];
				System.arraycopy(d.getData(), d.getOffset(), page, 0, page.length);
			} else {
				InputStream is = ((InputConnection) in).openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = is.read(buf)) != -1)
					out.write(buf, 0, n);
				is.close();
				page = out.toByteArray();
			}
		} catch (Exception e) {
		}
		// The accepted connection is closed apart from its notifier; closing null just gives
		// false.
		if (in != c)
			closeFile(in);
		closeFile(c);
		// The page is kept not cacheable and with no expiry, so it lives in memory under the
		// connection name until close, clear or reset. A failed read leaves page null and opens
		// nothing.
		if (page != null && CacheManager.getInstance().addScene(name, page, false, true, 0, 0))
			PendingRegistry.getInstance().listener.setDocumentUrl(name);
	}
}
