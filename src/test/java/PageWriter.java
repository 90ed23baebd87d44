import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes pages (.stz, version 174) packet by packet and bit by bit the way ScenePlayer reads them.
 * Scene units are pixels from the scene's centre, y up. Node ids are the page's names (null: the
 * root as a parent, no id as a node). Calls go in stream order: header, frames with their
 * commands, data packets, end. Each frame's name and colour tables are written before its
 * commands, so a frame is only written when the next packet starts.
 */
public class PageWriter {
	/** Header type 0 widths: object index bits, count bits, extra coordinate bits. */
	static final int IDX = 8, CNT = 8, EXTRA = 4;

	/** A part of a frame, written once the frame's tables are known. */
	interface Op {
		void write(Bits b) throws IOException;
	}

	/** Bits most significant first, as ScenePlayer.readBits takes them. */
	static final class Bits {
		/**
		 * Whole bytes written so far; cur holds the n (0 to 7) bits of the byte not yet full.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int cur, n;

		/**
		 * Writes the low w bits of v, highest first, so negative values go as two's complement:
		 * bits(-1, 8) writes eight ones, and bits(5, 3) writes 1, 0, 1.
		 */
		Bits bits(long v, int w) {
			for (int i = w - 1; i >= 0; i--) {
				cur = cur << 1 | (int) (v >>> i & 1);
				if (++n == 8) {
					bytes.write(cur);
					cur = n = 0;
				}
			}
			return this;
		}

		Bits bit(boolean b) {
			return bits(b ? 1 : 0, 1);
		}

		/**
		 * Pads with zero bits up to the next byte boundary; does nothing when already on one.
		 */
		Bits align() {
			return n == 0 ? this : bits(0, 8 - n);
		}

		Bits raw(byte[] d) {
			for (byte x : d)
				bits(x & 0xff, 8);
			return this;
		}

		/**
		 * A 5-bit width of 16, then the two-byte length that writeUTF puts first, then its
		 * modified UTF-8 bytes; writeUTF throws past 65535 encoded bytes.
		 */
		Bits utf(String s) throws IOException {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			new DataOutputStream(o).writeUTF(s);
			byte[] d = o.toByteArray();
			return bits(16, 5).raw(d);
		}

		/**
		 * The last byte is padded with zeros.
		 */
		byte[] done() {
			return align().bytes.toByteArray();
		}
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Names and colours keep their indices across frames until the next header; newNames and
	 * newColors count the tail not yet written in a frame's tables.
	 */
	private final List<String> names = new ArrayList<>();
	private final List<Integer> colors = new ArrayList<>();
	private int newNames, newColors, frameTime;
	/**
	 * Null while no frame is open, so every element or command call needs frame() first.
	 */
	private List<Op> ops;

	/** Writes the title page made as src/main/resources/top.stz to the file args[0]: the title, a triangle and a small image. */
	public static void main(String[] args) throws IOException {
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		// Four 12 x 12 quadrants: top left and bottom right blue, the other two yellow.
		for (int i = 0; i < 24 * 24; i++)
			img.setRGB(i % 24, i / 24, i % 24 < 12 == i / 24 < 12 ? 0x2060c0 : 0xf0c020);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		FileOutputStream f = new FileOutputStream(args[0]);
		f.write(new PageWriter().header(176, 220).frame(0).text(null, null, "RichMedia", 0, 0, 0)
				.polygon(null, null, 0xd02020, -1, -20, -60, 20, -60, 0, -30).image(null, null, 1, 0, 50)
				.imageData(1, png.toByteArray()).end().bytes());
		f.close();
	}

	/** The stream written so far (call end() first). */
	public byte[] bytes() {
		return out.toByteArray();
	}

	/** Header packet of a new scene of w x h scene units, scaled to fit the screen. */
	public PageWriter header(int w, int h) throws IOException {
		return header(w, h, null, 0, false);
	}

	/** Header packet; record not null asks ScenePlayer to keep the page under that name ("" the page's url) for time, with the flag. */
	public PageWriter header(int w, int h, String record, int time, boolean flag) throws IOException {
		// The open frame is written before the new header, and the tables restart so the new
		// scene's indices start over.
		flush();
		names.clear();
		colors.clear();
		// The index and count widths are stored less one in 4 bits (8 goes as 7); w and h take 12
		// bits, so 0 to 4095.
		Bits b = new Bits().bits(0, 24).bits(0, 3).bits(IDX - 1, 4).bits(CNT - 1, 4).bits(7, 3).bits(0, 4).bits(EXTRA, 4)
				.bit(false).bit(false).bits(w, 12).bits(h, 12).bit(false).bit(false).bit(false).bit(record != null);
		if (record != null) {
			b.bits(time, 32).bit(flag).bit(record.length() > 0);
			if (record.length() > 0)
				b.utf(record);
		}
		byte[] d = b.align().bits(0, 16).done();
		// Header bytes 3-4 hold the data length, 5-8 zero, 9 the version 174.
		return packet(0x43, d, d.length, 2, 0, 4, 174, 1);
	}

	/** Tag-63 packet with the id an HTTP page must echo from the user agent's snz= before its header. */
	public PageWriter signature(String id) throws IOException {
		flush();
		// The length takes header byte 3 only, so the id must stay within 255 UTF-8 bytes.
		byte[] d = id.getBytes("UTF-8");
		return packet(0x7f, d, d.length, 1);
	}

	/** Tag-63 packet of flag 0xea that gives the version text v; a page may send it before the signature. */
	public PageWriter version(String v) throws IOException {
		flush();
		byte[] d = v.getBytes("UTF-8");
		// The flag goes in header byte 4; the same 255-byte limit applies.
		return packet(0x7f, d, d.length, 1, 0xea, 1);
	}

	/** End of stream packet; flags 0x10 drops the recording, 0x40 goes on reading. */
	public PageWriter end(int flags) throws IOException {
		flush();
		// flags takes the length's place in header byte 3; there is no data.
		return packet(0x5a, new byte[0], flags, 1);
	}

	/** End of stream packet. */
	public PageWriter end() throws IOException {
		return end(0);
	}

	/** Starts a frame that ScenePlayer runs at time ms of the page. */
	public PageWriter frame(int time) throws IOException {
		flush();
		// Commands gather here until the next packet flushes them, when every name and colour of
		// the frame is known.
		ops = new ArrayList<>();
		frameTime = time;
		return this;
	}

	/** Adds a group translated to x, y under parent. */
	public PageWriter group(String parent, String id, int x, int y) {
		return add(parent, group(id, x, y, null));
	}

	/** Adds a text in colour rgb centred on x, y. */
	public PageWriter text(String parent, String id, String text, int x, int y, int rgb) {
		return text(parent, id, text, x, y, rgb, 0, 0, 2);
	}

	/**
	 * Adds a text in colour rgb at x, y: align 2 starts it there, 1 ends it there, 0 centres it;
	 * clipped to width (0: not clipped); font size 0 small, 1 medium, 2 large (bold system face).
	 */
	public PageWriter text(String parent, String id, String text, int x, int y, int rgb, int align, int width, int size) {
		// The colour enters the table now, not when the op runs: flush writes the tables before
		// any op, so a colour added while writing would be missing from them. Every name() call
		// here is made early for the same reason.
		int c = color(rgb);
		// colorBits() is read at write time, so every colour field of the frame has the final
		// table's width. A width of 0 is written as 4095, the largest 12-bit value.
		return add(parent, at(x, y, b -> b.bits(6, 5), id, b -> b.utf(text).bits(c, colorBits()).bits(align, 2).bits(1, 2)
				.bit(false).bits(width == 0 ? 4095 : width, 12).bit(false).bits(1, 2).bits(1, 2).bits(size, 2)));
	}

	/** Adds a polygon through the points x0, y0, x1, y1...: filled with fill and outlined with line (-1: none). */
	public PageWriter polygon(String parent, String id, int fill, int line, int... xy) {
		// -1 becomes index 0, which no table colour has because indices start at 1.
		int f = fill < 0 ? 0 : color(fill), l = line < 0 ? 0 : color(line);
		name(id);
		return add(parent, b -> {
			b.bits(1, 5);
			owner(b, id);
			// With a fill, the fields are fill then line; without, the line takes the first field
			// and the second is 0. The point count takes CNT bits, so at most 255 points.
			b.bit(f > 0).bits(f > 0 ? f : l, colorBits()).bits(f > 0 ? l : 0, colorBits()).bits(xy.length / 2, CNT);
			// Fewer than three points go as absolute 16-bit values.
			if (xy.length < 6) {
				b.bits(16, 5);
				for (int v : xy)
					b.bits(v, 16);
			} else {
				// The first point is absolute, then each coordinate is the change from the
				// previous point: (-20, -60), (20, -60), (0, -30) gives -20, -60, then 40, 0, -20,
				// 30.
				b.bits(16, 5).bits(xy[0], 16).bits(xy[1], 16).bits(16, 5).bits(16, 5);
				for (int i = 2; i < xy.length; i++)
					b.bits(xy[i] - xy[i - 2], 16);
			}
			b.bit(false).bit(false);
		});
	}

	/** Adds an image centred on x, y showing the data of object obj. */
	public PageWriter image(String parent, String id, int obj, int x, int y) {
		return add(parent, at(x, y, b -> b.bits(5, 5), id, b -> b.bit(false).bits(obj, IDX)));
	}

	/** Object data packet: the image bytes of object obj. */
	public PageWriter imageData(int obj, byte[] data) throws IOException {
		flush();
		byte[] d = new Bits().bit(false).bits(obj, IDX).done();
		d = concat(d, data);
		// obj's bits above the low eight go into the packet type and the low eight into header
		// byte 3; bytes 4-6 hold the length.
		return packet(obj >> 8 & 0x1f, d, obj, 1, d.length, 3);
	}

	/** Adds a sound node playing object obj from time start (-1: until started). */
	public PageWriter sound(String parent, String id, int obj, boolean loop, int start) {
		return add(parent, media(4, id, obj, loop, start, null));
	}

	/** Adds a video node playing object obj from time start (-1: until started) with its 12-bit x, y fields. */
	public PageWriter video(String parent, String id, int obj, boolean loop, int start, int x, int y) {
		return add(parent, media(3, id, obj, loop, start, b -> b.bits(x, 12).bits(y, 12)));
	}

	/** Media packets for object obj under packet tag (0-31): a buffered request of code (1-4), its data, its end. */
	public PageWriter mediaData(int tag, int obj, int code, byte[] data) throws IOException {
		flush();
		byte[] d = new Bits().bit(false).bits(obj, IDX).align().bits(1, 4).bits(code, 8).done();
		// The request carries its length in bytes 3-4 and 79 in byte 9, the data its length in
		// bytes 7-9, and the end packet names the tag in byte 3.
		packet(0xc0 | tag, d, d.length, 2, 0, 4, 79, 1);
		packet(0x80 | tag, data, 0, 4, data.length, 3);
		return packet(0x40, new byte[0], tag, 1);
	}

	/** Media packet for object obj under packet tag (0-31): the media is at url. */
	public PageWriter mediaUrl(int tag, int obj, String url) throws IOException {
		flush();
		byte[] d = new Bits().bit(false).bits(obj, IDX).align().utf(url).done();
		return packet(0xc0 | tag, d, d.length, 2, 0, 4, 80, 1);
	}

	/** Adds a link (StreamUrlBuilder) opening url (a page or cmd://) at time (-1: none) or on key action (-1: none), and starting the nodes start. */
	public PageWriter link(String parent, String id, String url, int time, int key, String... start) {
		name(id);
		for (String s : start)
			name(s);
		return add(parent, b -> {
			b.bits(2, 5);
			owner(b, id);
			b.bit(time >= 0);
			if (time >= 0)
				b.bits(time, 32);
			// A negative key is written as 5, the value this writer uses for no key.
			b.bits(key < 0 ? 5 : key, 8).bit(false).bit(url != null);
			if (url != null)
				b.utf(url);
			b.bits(0, CNT).bits(start.length, CNT);
			for (String s : start) {
				// Each started node is three flag bits, its ref, then four zero bits.
				b.bit(false).bit(false).bit(true);
				ref(b, s);
				b.bits(0, 4);
			}
		});
	}

	/** Adds a link opening url at time that first appends the text of node from to the text of node into. */
	public PageWriter appendLink(String url, int time, String into, String from) {
		name(into);
		name(from);
		return add(null, b -> {
			b.bits(2, 5);
			owner(b, null);
			b.bit(true).bits(time, 32).bits(5, 8).bit(false).bit(true).utf(url).bits(0, CNT).bits(1, CNT).bits(0, 6).bit(true);
			ref(b, into);
			ref(b, from);
		});
	}

	/** Tag-63 packet that maps the paths under path of an HTTP page's host to URLs with params appended. */
	public PageWriter mapping(String path, String params) throws IOException {
		flush();
		byte[] d = new Bits().utf(path).utf(params).done();
		return packet(0x7f, d, d.length, 1, 0xba, 1);
	}

	/** Adds a timed action running the commands that body writes, at time (-1: when started). */
	public PageWriter action(String parent, String id, int time, Runnable body) {
		name(id);
		// The body's commands go to their own list, and the body runs now so their names and
		// colours land in this frame's tables.
		List<Op> outer = ops;
		ops = new ArrayList<>();
		body.run();
		List<Op> inner = ops;
		ops = outer;
		return add(parent, b -> {
			b.bits(11, 5);
			owner(b, id);
			b.bit(time >= 0);
			if (time >= 0)
				b.bits(time, 32);
			// Written on its own so it can go as a byte-aligned block led by its byte length in 16
			// bits, at most 65535 bytes.
			byte[] d = commands(new Bits(), inner).done();
			b.align().bits(d.length, 16).raw(d);
		});
	}

	/** Adds a colour tween of node target: colour rgbs[0] at 0, each next one step ms later, from time start (-1: until started). */
	public PageWriter colorTween(String parent, String id, String target, int start, int step, int... rgbs) {
		int[] c = new int[rgbs.length];
		for (int i = 0; i < rgbs.length; i++)
			c[i] = color(rgbs[i]);
		name(id);
		name(target);
		return add(parent, b -> {
			b.bits(8, 5);
			owner(b, id);
			ref(b, target);
			b.bit(start >= 0);
			if (start >= 0)
				b.bits(start, 32);
			b.bit(false).bits(c.length, CNT);
			for (int i = 0; i < c.length; i++)
				b.bits(i == 0 ? 0 : step, 32).bits(c[i], colorBits());
		});
	}

	/** Adds a switcher that shows child i of children for times[i] ms in turn, from time start (-1: until started). */
	public PageWriter switcher(String parent, String id, int start, String[] children, int... times) {
		name(id);
		for (String c : children)
			name(c);
		return add(parent, b -> {
			b.bits(9, 5);
			owner(b, id);
			b.bit(start >= 0);
			if (start >= 0)
				b.bits(start, 32);
			b.bit(false).bits(children.length, CNT);
			// times needs at least as many entries as children.
			for (int i = 0; i < children.length; i++)
				ref(b.bits(times[i], 32), children[i]);
		});
	}

	/**
	 * Adds a track of node target (a group's matrix or an image's scale) from time start; keys in
	 * fours: duration ms, 1 for a matrix key of translation x, y or 0 for a point key x, y, then x, y.
	 */
	public PageWriter track(String parent, String id, String target, int start, int... keys) {
		name(id);
		name(target);
		return add(parent, b -> {
			b.bits(7, 5);
			owner(b, id);
			ref(b, target);
			b.bit(true).bits(start, 32).bit(false).bits(keys.length / 4, CNT);
			// keys.length must be a multiple of four, or the loop reads past the end.
			for (int i = 0; i < keys.length; i += 4) {
				// Matrix keys take 12 + EXTRA = 16-bit translations; point keys take 12 bits.
				b.bits(keys[i], 32).bit(keys[i + 1] == 1);
				if (keys[i + 1] == 1)
					b.bit(false).bit(false).bit(true).bits(keys[i + 2], 12 + EXTRA).bits(keys[i + 3], 12 + EXTRA);
				else
					b.bits(keys[i + 2], 12).bits(keys[i + 3], 12);
			}
		});
	}

	/** Drives track node track by the play time of media node media. */
	public PageWriter timeline(String track, String media) {
		name(track);
		name(media);
		return op(b -> {
			ref(b.bits(3, 5).bits(0, CNT), track);
			b.bits(11, 5).bit(false).bit(false).bit(false).align().bits(0, 16).bits(0, CNT).bits(2, 4);
			ref(b, media);
			b.bit(false).align();
		});
	}

	/** Sets the text of text node id. */
	public PageWriter setText(String id, String text) {
		return tag(10, id, b -> b.utf(text));
	}

	/** Shows or hides node id. */
	public PageWriter show(String id, boolean on) {
		return tag(14, id, b -> b.bit(on));
	}

	/** Starts node id (a link, action or media) delay ms from now (-17: now). */
	public PageWriter start(String id, int delay) {
		return tag(15, id, b -> b.bits(delay, 32));
	}

	/** Scales image node id by the whole numbers sx, sy. */
	public PageWriter scale(String id, int sx, int sy) {
		// Fixed point with 8 fraction bits in 24 bits: a factor of 3 is written as 768.
		return tag(3, id, b -> b.bits(15, 4).bits(sx * 256, 24).bits(15, 4).bits(sy * 256, 24));
	}

	/** Turns image node id by deg degrees, counter-clockwise. */
	public PageWriter rotate(String id, int deg) {
		// Same fixed point: 90 degrees goes as 23040.
		return tag(0, id, b -> b.bits(15, 4).bits(deg * 256, 24));
	}

	/** Starts node when media node media reports one of the player events (PendingRegistry: 8 end of media, 7 error). */
	public PageWriter onMedia(String media, String node, int... events) {
		name(media);
		name(node);
		return op(b -> {
			ref(b.bits(3, 5).bits(0, CNT), node);
			b.bits(11, 5).bit(false).bit(false).bit(false).align().bits(0, 16).bits(0, CNT).bits(1, 4);
			ref(b, media);
			b.bits(0, 5).bits(events.length, 5);
			for (int e : events)
				b.bits(e, 5);
			b.align();
		});
	}

	/** Moves group id to x, y. */
	public PageWriter move(String id, int x, int y) {
		return tag(2, id, b -> b.bits(15, 4).bits(x * 256, 24).bits(15, 4).bits(y * 256, 24));
	}

	/** Sets the colour of a text or polygon node. */
	public PageWriter color(String id, int rgb) {
		int c = color(rgb);
		return tag(11, id, b -> b.bits(c, colorBits()));
	}

	/** Removes node id from its parent. */
	public PageWriter remove(String id) {
		name(id);
		return op(b -> ref(b.bits(1, 5), id));
	}

	/** Saves the state of the nodes ids as record type, key. */
	public PageWriter saveRecord(int type, int key, String... ids) {
		for (String s : ids)
			name(s);
		return op(b -> {
			b.bits(9, 5).bits(16, 5).bits(type, 16).bits(16, 5).bits(key, 16).bits(ids.length, CNT);
			for (String s : ids)
				ref(b, s);
		});
	}

	/** Loads record type, key into the nodes it holds. */
	public PageWriter loadRecord(int type, int key) {
		return op(b -> b.bits(10, 5).bits(16, 5).bits(type, 16).bits(16, 5).bits(key, 16));
	}

	/** Deletes record type, key. */
	public PageWriter deleteRecord(int type, int key) {
		return op(b -> b.bits(8, 5).bits(16, 5).bits(type, 16).bits(16, 5).bits(key, 16));
	}

	private PageWriter op(Op o) {
		ops.add(o);
		return this;
	}

	/**
	 * parent is named now, so its index exists when flush writes the tables.
	 */
	private PageWriter add(String parent, Op element) {
		name(parent);
		return op(b -> {
			ref(b.bits(0, 5), parent);
			element.write(b);
		});
	}

	private PageWriter tag(int type, String id, Op args) {
		name(id);
		return op(b -> {
			ref(b.bits(6, 5).bits(type, 5), id);
			args.write(b.bit(false));
		});
	}

	/** An element of kind head with owner id and the rest of its fields, in a group at x, y unless that is 0, 0. */
	private Op at(int x, int y, Op head, String id, Op rest) {
		name(id);
		Op e = b -> {
			head.write(b);
			owner(b, id);
			rest.write(b);
		};
		// Elements carry no position of their own, so a nonzero offset wraps them in a group
		// without an id.
		return x == 0 && y == 0 ? e : group(null, x, y, e);
	}

	private Op group(String id, int x, int y, Op child) {
		name(id);
		return b -> {
			b.bits(0, 5);
			owner(b, id);
			// Translation in 12 + EXTRA = 16-bit fields; the child count is 0 or 1.
			b.bit(false).bit(false).bit(true).bits(x, 12 + EXTRA).bits(y, 12 + EXTRA).bit(false).bit(false).bits(child == null ? 0 : 1, CNT);
			if (child != null)
				child.write(b);
		};
	}

	private Op media(int kind, String id, int obj, boolean loop, int start, Op rest) {
		name(id);
		return b -> {
			b.bits(kind, 5);
			owner(b, id);
			b.bit(loop).bit(start >= 0);
			if (start >= 0)
				b.bits(start, 32);
			b.bit(false).bits(obj, IDX);
			if (rest != null)
				rest.write(b);
		};
	}

	/** applyTo: the owner (if any) and the visible bit. */
	private void owner(Bits b, String id) {
		b.bit(id != null);
		if (id != null)
			ref(b, id);
		b.bit(true);
	}

	/** readObject: a named ref, or the all-ones index of the root. */
	private void ref(Bits b, String id) {
		// The root is a zero bit and IDX ones, since -1 is written in IDX bits. A name goes as its
		// index in bitsFor(names.size()) bits, taken at write time: with 5 names, 4 bits.
		if (id == null)
			b.bit(false).bits(-1, IDX);
		else
			b.bit(true).bits(names.indexOf(id), bitsFor(names.size()));
	}

	private void name(String id) {
		// A repeated name keeps its first index.
		if (id != null && !names.contains(id)) {
			names.add(id);
			newNames++;
		}
	}

	private int color(int rgb) {
		if (!colors.contains(rgb)) {
			colors.add(rgb);
			newColors++;
		}
		// Indices start at 1, leaving 0 for no colour, so the first colour gets 1.
		return colors.indexOf(rgb) + 1;
	}

	private int colorBits() {
		// The largest index equals the size, so the width must hold size as a signed value: two
		// colours take bitsFor(3) = 3 bits. With no colours, colour fields take no bits.
		return colors.isEmpty() ? 0 : bitsFor(colors.size() + 1);
	}

	/** ScenePlayer.bitsFor: the signed width of v. */
	static int bitsFor(int v) {
		int i = 0;
		// Finds the smallest i with -2^i <= v < 2^i, then adds one for the sign: bitsFor(0) = 1,
		// bitsFor(255) = 9.
		while (v < -(1 << i) || v >= 1 << i)
			i++;
		return i + 1;
	}

	private Bits commands(Bits b, List<Op> list) throws IOException {
		// The count takes CNT bits, so a list holds at most 255 commands.
		b.bits(list.size(), CNT);
		for (Op o : list)
			o.write(b);
		return b;
	}

	/** Writes the open frame: its new names and colours, then its commands. */
	private void flush() throws IOException {
		if (ops == null)
			return;
		Bits b = new Bits().bit(false).bit(newNames > 0).bit(newColors > 0).bits(0, 5);
		if (newNames > 0) {
			b.bits(newNames, 16);
			for (String s : names.subList(names.size() - newNames, names.size())) {
				byte[] d = s.getBytes("UTF-8");
				// Each name is its UTF-8 byte count in 15 bits, then those bytes.
				b.bit(false).bits(d.length, 15).raw(d);
			}
		}
		if (newColors > 0) {
			// Only the frame's new colours, at most 255, each as red, green, blue bytes.
			b.bits(newColors, 8);
			for (int c : colors.subList(colors.size() - newColors, colors.size()))
				b.bit(false).bits(c >> 16 & 255, 8).bits(c >> 8 & 255, 8).bits(c & 255, 8);
		}
		byte[] d = commands(b, ops).done();
		// Closing the frame makes a second flush write nothing.
		ops = null;
		newNames = newColors = 0;
		// Frame time in header bytes 3-6, length in 7-9.
		packet(0x41, d, frameTime, 4, d.length, 3);
	}

	/** One packet: header byte 2 is type, then each (value, byte count) pair from header byte 3 on, then data. */
	private PageWriter packet(int type, byte[] data, int... fields) {
		byte[] h = new byte[10];
		h[2] = (byte) type;
		// Each value goes big-endian in its byte count, keeping only its low bytes; the pairs must
		// end by byte 9, and bytes 0-1 stay zero.
		for (int i = 0, p = 3; i < fields.length; p += fields[i + 1], i += 2)
			for (int k = 0; k < fields[i + 1]; k++)
				h[p + k] = (byte) (fields[i] >> 8 * (fields[i + 1] - 1 - k));
		out.write(h, 0, 10);
		out.write(data, 0, data.length);
		return this;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
