/*
 * TextBox lays out and draws a string inside a box for the current control. Each property setter
 * raises both dirty and layoutDirty, so the next update rebuilds lines. That happens either at
 * explicit newlines through measureLines or by greedy width wrapping through splitWords, and then
 * drawLines draws each line that falls within the box, clipped to it. setX, setY, getX and getY
 * convert between a visible offset and the stored anchor, which depends on alignment. When the
 * owner is binary, update also queues direction labels describing where the text overflows the
 * box.
 */
import java.util.Vector;

public final class TextBox extends Widget{

	/**
	 * Kept apart from dirty, so color or visibility changes redraw without a relayout.
	 */
	private boolean layoutDirty = true;
	public String text = new String("");
	private int color = 0;
	private Matrix transform = Matrix.identity();
	private int anchorX = 0;
	private int anchorY = 0;
	public boolean wrap = false;
	public boolean breakWords = false;
	public int boxWidth,boxHeight;
	/**
	 * -4096 means unset, and layoutLines then gives the box dimension -1 until a real size is
	 * known.
	 */
	public int layoutWidth = -4096;
	public int textWidth = 0;
	public int layoutHeight = -4096;
	public int alignX = 2;
	public int alignY = 0;
	public Object font = null;
	private Vector lines = new Vector(2);
	private PendingRegistry localizer = null;
	/**
	 * Holds reordered copies of lines and is used only while rightToLeft is set.
	 */
	private Vector lineTexts = new Vector();
	private boolean rightToLeft = false;
	public IntPair anchorPoint = new IntPair(0,0);
	public IntPair boundsPoint = new IntPair(0,0);
	public IntPair drawPoint = new IntPair(0,0);
	public IntPair sizePoint = new IntPair(0,0);

	public TextBox(ControlManager m){
		super(m);
		super.hasColor = true;
		super.persistent = true;
		localizer = PendingRegistry.getInstance();
	}

	public final void setFont(int face, int style, int size){
		font = manager.owner.createFont(face, style, size);
		super.dirty = true;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void update(int tick, boolean force, Matrix parent, Widget group){
		if(!visible)
			return;
		// A change of direction forces a relayout. Switching back to left-to-right drops the
		// reordered texts.
		if(rightToLeft != manager.owner.getDirection()){
			rightToLeft = manager.owner.getDirection();
			layoutDirty = true;
			super.dirty = true;
			if(!rightToLeft)
				lineTexts.removeAllElements();
		}
		flushTransform(force, parent);
		layoutLines();
		if(null != text){
			manager.owner.setFont(font);
			manager.owner.setColor(color);
			drawLines();
		}
		updateDirectionLabels();
		super.dirty = false;
	}

	private void updateDirectionLabels(){
		// Runs once per repaint request, because it clears repaintNeeded, and only for a binary
		// owner.
		if(null != getOwner() && getOwner().isBinary && super.repaintNeeded){
			super.repaintNeeded = false;
			// The vertical keys compare the text height with the box height, and the horizontal
			// keys compare the text width with the box width.
			if(getTextHeight() <= boxHeight){
				localizer.queueIfRegistered("text.direction.top_off", getOwner().toString());
				localizer.queueIfRegistered("text.direction.bottom_off", getOwner().toString());
			}else{
				if(getTextHeight() + getY() <= boxHeight){
					localizer.queueIfRegistered("text.direction.top_off", getOwner().toString());
				}else{
					localizer.queueIfRegistered("text.direction.top_on", getOwner().toString());
				}
				if(getY() == 0){
					localizer.queueIfRegistered("text.direction.bottom_off", getOwner().toString());
				}else{
					localizer.queueIfRegistered("text.direction.bottom_on", getOwner().toString());
				}
			}
			if(textWidth <= boxWidth){
				localizer.queueIfRegistered("text.direction.left_off", getOwner().toString());
				localizer.queueIfRegistered("text.direction.right_off", getOwner().toString());
			}else{
				if(textWidth + getX() <= boxWidth){
					localizer.queueIfRegistered("text.direction.left_off", getOwner().toString());
				}else{
					localizer.queueIfRegistered("text.direction.left_on", getOwner().toString());
				}
				if(getX() == 0){
					localizer.queueIfRegistered("text.direction.right_off", getOwner().toString());
				}else{
					localizer.queueIfRegistered("text.direction.right_on", getOwner().toString());
				}
			}
		}
	}

	public final void setLayoutWidth(int s){
		super.dirty = true;
		layoutWidth = s;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void setLayoutHeight(int v){
		super.dirty = true;
		layoutHeight = v;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void setAlignX(int v){
		super.dirty = true;
		alignX = v;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void setAlignY(int v){
		super.dirty = true;
		alignY = v;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void setWrap(boolean v){
		super.dirty = true;
		wrap = v;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void setBreakWords(boolean v){
		super.dirty = true;
		breakWords = v;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void setText(String s){
		super.dirty = true;
		text = s;
		layoutDirty = true;
		super.repaintNeeded = true;
	}

	public final void appendText(String s){
		super.dirty = true;
		layoutDirty = true;
		text = text.concat(s);
		super.repaintNeeded = true;
	}

	public final void setExtent(int c){
		super.dirty = true;
		color = c;
	}

	private void resetLineState(){
		// A relayout therefore discards any scroll offset set through setX or setY.
		anchorX = anchorY = 0;
	}

	/**
	 * Stores x as an anchor relative to the alignment. alignX 2 is start, 1 is end, and anything
	 * else is centre. getX reverses this, so with textWidth 100 and boxWidth 60 at end alignment,
	 * setX(10) stores 50 and getX gives 10.
	 */
	public final void setX(int x){
		if(alignX == 2)
			anchorX = x;
		else if(alignX == 1)
			anchorX = x + textWidth - boxWidth;
		else
			anchorX = x + (textWidth >> 1) - (boxWidth >> 1);
		super.repaintNeeded = true;
	}

	/**
	 * The same conversion as setX, with alignY 0 storing the value as it is. With alignY 2,
	 * textHeight 100 and boxHeight 60, setY(10) stores 50.
	 */
	public final void setY(int y){
		if(alignY == 0)
			anchorY = y;
		else if(alignY == 2 || alignY == 3)
			anchorY = y + getTextHeight() - boxHeight;
		else
			anchorY = y + (getTextHeight() >> 1) - (boxHeight >> 1);
		super.repaintNeeded = true;
	}

	public final int getX(){
		if(alignX == 2)
			return anchorX;
		else if(alignX == 1)
			return anchorX - textWidth + boxWidth;
		else
			return anchorX - (textWidth >> 1) + (boxWidth >> 1);
	}

	public final int getY(){
		if(alignY == 0)
			return anchorY;
		else if(alignY == 2 || alignY == 3)
			return anchorY - getTextHeight() + boxHeight;
		else
			return anchorY - (getTextHeight() >> 1) + (boxHeight >> 1);
	}

	public final int getTextHeight(){
		// The height is zero when there are no lines, for example for empty text.
		return lines.size() * manager.owner.getLineHeight(font);
	}

	/**
	 * This does nothing unless layoutDirty is set. Box sizes are mapped to control units, and an
	 * unset size becomes -1.
	 */
	private void layoutLines(){
		if(layoutDirty){
			resetLineState();
			lines.removeAllElements();
			if(-4096 != layoutWidth)
				boxWidth = manager.currentControl.mapLength(layoutWidth);
			else
				boxWidth = -1;
			if(-4096 != layoutHeight)
				boxHeight = manager.currentControl.mapLength(layoutHeight);
			else
				boxHeight = -1;
			// Without wrapping, lines come only from explicit newlines. An unset boxWidth then
			// takes the widest line.
			if(false == wrap){
				textWidth = measureLines();
				if(-1 == boxWidth)
					boxWidth = textWidth;
			}else{
				splitWords();
			}
			if(rightToLeft){
				lineTexts = manager.owner.reorderLines(lines);
			}
			layoutDirty = false;
		}
	}

	private void flushTransform(boolean force, Matrix parent){
		if(force)
			super.dirty = true;
		if(!super.dirty)
			return;
		Matrix.copy(transform, parent);
	}

	private void splitWords(){
		int p0 = 0;
		int sl = text.length();
		// Lines are rebuilt only while the widget is dirty. The width scan below always runs.
		if(super.dirty){
			lines.removeAllElements();
			while(p0 < sl){
				int p1 = p0;
				int scan = p0;
				do{
					if(breakWords){
						scan++;
					}else{
						// A word ends at any character up to and including a space, so tabs and
						// newlines also split words.
						while(scan < sl){
							if(text.charAt(scan) <= ' ')
								break;
							scan++;
						}
					}
					String s = text.substring(p1, scan);
					int p2 = manager.owner.measureString(font, s);
					// The first piece of a line is always accepted, even when it is too wide, so
					// every line consumes at least one character and the loop ends.
					if(p0 == p1 || p2 <= boxWidth)
						p0 = scan;
					if(p2 > boxWidth)
						break;
					if(scan >= sl)
						break;
					if(text.charAt(scan) == '\n')
						break;
					if(!breakWords)
						scan++;
				} while(true);
				if(breakWords && p0 < sl && text.charAt(p0) == ' ' && p0 + 1 < sl){
					p0++;
				}
				// Skips the separator after the last accepted word. For "aa bb" where only "aa"
				// fits, the loop stops at p0 2 and this moves it to 3; the line becomes "aa " and
				// then "aa" after trimming, and the next line starts at "bb".
				if(p0 < sl && !breakWords){
					p0++;
				}
				String s = text.substring(p1, p0);
				int cl = s.length() - 1;
				// The substring is never empty because p0 has advanced past p1, so the last index
				// is valid.
				if(s.charAt(cl) == '\n' || s.charAt(cl) == ' '){
					s = s.substring(0, cl);
				}
				lines.addElement(s);
			}
		}
		int maxw = 0;
		for(int i = 0; i < lines.size(); i++){
			int l = manager.owner.measureString(font, (String)lines.elementAt(i));
			if(l > maxw)
				maxw = l;
		}
		textWidth = maxw;
	}

	private int measureLines(){
		int sl = text.length();
		int maxw = 0;
		int p0 = 0;
		for(int i = 0; i < sl; i++){
			if(text.charAt(i) == '\n'){
				int l = manager.owner.measureString(font, text.substring(p0, i));
				lines.addElement(text.substring(p0, i));
				if(l > maxw)
					maxw = l;
				p0 = i + 1;
			}
		}
		// A trailing newline adds no empty final line, so "a\n" gives one line.
		if(p0 < sl){
			int l = manager.owner.measureString(font, text.substring(p0, sl));
			lines.addElement(text.substring(p0, sl));
			if(l > maxw)
				maxw = l;
		}
		return maxw;
	}

	private void drawLines(){
		int lc = lines.size();
		int lh = manager.owner.getLineHeight(font);
		String ln = null;
		int th = lc * lh;
		int y0 = transform.getTranslation().second;
		int x0 = transform.getTranslation().first;
		// An unset boxHeight takes the full text height the first time it is drawn.
		if(-1 == boxHeight)
			boxHeight = th;
		int x1 = alignedX(x0);
		int y1 = alignedY(y0);
		int x2 = 0;
		int y3 = 0;
		int y2 = 0;
		// y2 and y3 are the box's top and bottom edges, and y1 is where the first line starts
		// after alignment and the stored anchor.
		if(alignY == 0){
			y2 = y1;
			y3 = y1 + boxHeight;
			y1 += anchorY;
		}else if(alignY == 2 || alignY == 3){
			y2 = y1 - boxHeight;
			y3 = y1;
			y1 += - th + anchorY;
		}else{
			y2 = y1 - (boxHeight / 2);
			y3 = y1 + (boxHeight / 2);
			y1 += - (th / 2) + anchorY;
		}
		if(alignX == 2)
			x2 = x1;
		else if(alignX == 1)
			x2 = x1 - boxWidth;
		else
			x2 = x1 - (boxWidth / 2);
		// The previous clip is saved before narrowing it to the box, and restored after drawing.
		if(boxWidth != -1){
			manager.owner.saveAnchor(anchorPoint);
			manager.owner.saveBounds(boundsPoint);
			drawPoint.first = x2;
			drawPoint.second = y2;
			sizePoint.first = boxWidth;
			sizePoint.second = boxHeight;
			manager.owner.setClip(drawPoint, sizePoint);
		}
		for(int i = 0; i < lc; i++){
			ln = (String)lines.elementAt(i);
			int lineX = 0;
			if(alignX == 2)
				lineX = x1 + anchorX;
			else if(alignX == 1)
				lineX = x1 - manager.owner.measureString(font, ln) + anchorX;
			else
				lineX = x1 - (manager.owner.measureString(font, ln) / 2) + anchorX;
			// Lines that lie wholly above or below the box are skipped, but their height still
			// advances y1.
			if(!(y1 > y3 || (y1 + lh < y2))){
				if(rightToLeft && null != lineTexts)
					ln = (String)lineTexts.elementAt(i);
				manager.owner.drawString(ln, lineX, y1);
			}
			y1 += lh;
		}
		if(boxWidth != -1){
			manager.owner.setClip((IntPair)null, (IntPair)null);
			manager.owner.setClip(anchorPoint, boundsPoint);
		}
	}

	private int alignedX(int x0){
		// For formats from 174, centred text in an odd-width box is shifted by 2048 before
		// mapping; alignedY does the same for odd heights with alignY 1, in the opposite
		// direction.
		if(manager.decoder.storedVersion >= 174){
			if(alignX == 0){
				if(0 != (boxWidth & 1))
					x0 += 2048;
			}
		}
		return manager.currentControl.mapX(x0);
	}

	private int alignedY(int y0){
		if(manager.decoder.storedVersion >= 174){
			if(alignY == 1){
				if(0 != (boxHeight & 1))
					y0 -= 2048;
			}
		}
		return manager.currentControl.mapY(y0);
	}

	public static TextBox read(ScenePlayer in) throws Exception {
		TextBox b = new TextBox(in.manager);
		in.applyTo(b);
		b.setText(in.readUtfString()[0]);
		int packedIndex = 0;
		if((packedIndex = in.readBits(in.state.colorIndexBits)) > 0){
			b.setExtent(((Integer)in.state.buffers.colors.elementAt(packedIndex - 1)).intValue());
		}
		int align = in.readBits(2);
		b.setAlignX(align);
		align = in.readBits(2);
		b.setAlignY(align);
		boolean m = in.readBit();
		b.setWrap(m);
		align = in.readBits(12);
		int wi = in.decodeCoordinate(align);
		b.setLayoutWidth(wi);
		m = in.readBit();
		if(true == m){
			align = in.readBits(12);
			wi = in.decodeCoordinate(align);
			b.setLayoutHeight(wi);
		}
		// Layout widths below -4096 are clamped to the unset value. With no width set, wrapping is
		// turned off.
		if(b.layoutWidth < -4096)
			b.layoutWidth = -4096;
		if(-4096 == b.layoutWidth)
			b.setWrap(false);
		int fs = in.readBits(2);
		int font = 0;
		// Face codes 0, 1 and 2 map to 32, 0 and 64, and code 3 falls through to 0.
		switch(fs){
			case 0:
				font = 32;
				break;
			case 1:
				font = 0;
				break;
			case 2:
				font = 64;
				break;
		}
		fs = in.readBits(2);
		int attr = 0;
		switch(fs){
			case 0:
				attr = 0;
				break;
			case 1:
				attr = 1;
				break;
			case 2:
				attr = 2;
				break;
			case 3:
				attr = 3;
				break;
		}
		fs = in.readBits(2);
		int size = 0;
		// Size codes 0, 1 and 2 map to 8, 0 and 16, and code 3 maps to 8.
		switch(fs){
			case 0:
				size = 8;
				break;
			case 1:
				size = 0;
				break;
			case 2:
				size = 16;
				break;
			default:
				size = 8;
				break;
		}
		b.setFont(font, attr, size);
		return b;
	}

	public final byte[] serialize(){
		// Bytes 0 to 4 hold visibility and then color in little-endian order; the text bytes
		// follow. The platform default charset is used in both directions.
		byte[] stringData = text.getBytes();
		byte[] state = new byte[5 + stringData.length];
		if(visible)
			state[0] = (byte)1;
		else
			state[0] = (byte)0;
		// Each color byte is masked before shifting, so the sign of the top byte does not leak
		// into the lower ones.
		state[1] = (byte)(color & 0xFF);
		state[2] = (byte)((color & 0xFF00) >> 8);
		state[3] = (byte)((color & 0xFF0000) >> 16);
		state[4] = (byte)((color & 0xFF000000) >> 24);
		for(int i = 0; i < stringData.length; i++){
			state[i+5] = stringData[i];
		}
		return state;
	}

	public final void deserialize(byte[] state){
		if(state[0] == (byte)0)
			setVisible(false);
		else
			setVisible(true);
		// Masking with 0xFF undoes sign extension, so a stored byte of 0xFF restores as 255 in
		// that position. The input must be at least 5 bytes long.
		color = (state[1] & 0xFF);
		color = color | ((state[2] & 0xFF) << 8);
		color = color | ((state[3] & 0xFF) << 16);
		color = color | ((state[4] & 0xFF) << 24);
		byte[] stringData = new byte[ state.length - 5];
		for(int i = 0; i < stringData.length; i++){
			stringData[i] = state[i+5];
		}
		// Going through setText marks the widget dirty and triggers a relayout with the restored
		// string.
		setText(new String(stringData));
	}

	/**
	 * Returns the amount by which text is wider than the box and that amount added to getX, or two
	 * zeros when it fits. With textWidth 100, boxWidth 60 and getX -10, the result is 40 and 30.
	 */
	public final long[] getOverflowX(){
		int boxWidth = this.boxWidth;
		int textWidth = this.textWidth;
		int x = getX();
		long l2 = 0L;
		long l3 = 0L;
		if(textWidth > boxWidth){
			l2 = textWidth - boxWidth;
			l3 = x + l2;
		}
		long[] result = new long[2];
		result[0] = l2;
		result[1] = l3;
		return result;
	}

	/**
	 * The same as getOverflowX, using the text height from the current line count and the box
	 * height.
	 */
	public final long[] getOverflowY(){
		long l2 = 0L;
		long l3 = 0L;
		int boxHeight = this.boxHeight;
		int textHeight = getTextHeight();
		int y = getY();
		if(textHeight > boxHeight){
			l2 = textHeight - boxHeight;
			l3 = y + l2;
		}
		long[] result = new long[2];
		result[0] = l2;
		result[1] = l3;
		return result;
	}
}
