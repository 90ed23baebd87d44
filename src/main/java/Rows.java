/*
 * Rows draws one or more polylines or filled shapes read from a ScenePlayer stream. read decodes
 * the colors, fill flag, first row of points, mode and any extra rows into pointRows. Each update
 * copies the parent matrix into transform when dirty or forced, maps every row into the current
 * control's shared coordinate arrays and renders it. serialize and deserialize carry only color,
 * lineColor and the fill flag, so points and mode are not part of that state.
 */
import java.util.Vector;

public final class Rows extends Widget{

	/**
	 * Each element is a Vector of IntPair. Element 0 is always built by read, and more rows exist
	 * only when the replicated flag is set; update returns early while this is still null.
	 */
	private Vector pointRows = null;
	private Matrix transform;
	private int color = 0;
	/**
	 * A value of -1 means no separate line color, because update only switches to lineColor when
	 * it is 0 or more.
	 */
	private int lineColor = -1;
	private boolean filled = false;
	/**
	 * A value of 1 selects submitPoints and any other value selects submitPointsFrom; the same
	 * value decides whether transformRow shifts points.
	 */
	private int mode = 1;
	private IntPair scratch = new IntPair(0,0);

	private Rows(ControlManager c){
		super(c);
		transform = Matrix.identity();
		super.hasColor = true;
		persistent = true;
	}

	public final void setFilled(boolean v){
		dirty = true;
		filled = v;
	}

	/**
	 * Only the first row can be edited, and an index past its end is ignored without marking the
	 * widget dirty.
	 */
	public final void setPoint(int n, IntPair point){
		if(null != pointRows && pointRows.size() > 0){
			Vector row = (Vector)pointRows.elementAt(0);
			if(null != row){
				if(row.size() > n){
					row.setElementAt(point, n);
					dirty = true;
				}
			}
		}
	}

	public final void update(int tick, boolean force, Matrix parent, Widget group){
		if(!visible)
			return;
		if(null == pointRows)
			return;
		flushTransform(force, parent);
		for(int rowIndex = 0; rowIndex < pointRows.size(); rowIndex++){
			// The transformed points land in the control's shared xCoords and yCoords arrays, so
			// each row must be drawn before the next one overwrites them.
			int transformed = transformRow(manager.currentControl, rowIndex);
			if(0 != transformed){
				// When filled, the points are filled once in color and then
				// submitted again as lines in lineColor if one is set.
				if(filled){
					manager.owner.setColor(color);
					manager.currentControl.renderPoints(transformed);

					if(lineColor >= 0)
						manager.owner.setColor(lineColor);
					if(mode != 1){
						manager.currentControl.submitPointsFrom(transformed);
					}else{
						manager.currentControl.submitPoints(transformed);
					}
				}else{
					if(lineColor >= 0)
						manager.owner.setColor(lineColor);
					else
						manager.owner.setColor(color);
					if(mode != 1){
						manager.currentControl.submitPointsFrom(transformed);
					}else{
						manager.currentControl.submitPoints(transformed);
					}
				}
			}
		}
		dirty = false;
	}

	public final void setExtent(int ext){
		dirty = true;
		color = ext;
	}

	public final void setLineColor(int c){
		dirty = true;
		lineColor = c;
	}

	/**
	 * Force only raises dirty, and update clears it after drawing, so the parent matrix is copied
	 * once per change rather than on every tick.
	 */
	private void flushTransform(boolean force, Matrix parent){
		if(force)
			dirty = true;
		if(!dirty)
			return;
		Matrix.copy(transform, parent);
	}

	private int transformRow(MediaSession control, int rowIndex){
		int halfPixel = 0;
		if(manager.decoder.storedVersion >= 174){
			// The shift applies when mode is 0 or odd: mode 1 or 3 shifts, while mode 2 does not.
			if(0 == mode || 0 != (mode & 1)){
				halfPixel = 1;
			}
		}
		Vector srcRow = (Vector)pointRows.elementAt(rowIndex);
		// An empty row also returns 0, so update skips drawing for both a failed capacity check
		// and a row with no points.
		if(!control.ensureCapacity(srcRow.size())){
			// If this fails, a large part of the primitive won't be drawn!
			return 0;
		}
		int[] outX = control.xCoords;
		int[] outY = control.yCoords;
		for(int i = 0; i < srcRow.size(); i++){
			scratch.first = ((IntPair)srcRow.elementAt(i)).first;
			scratch.second = ((IntPair)srcRow.elementAt(i)).second;
			IntPair screen = transform.transformPoint(scratch);
			if(halfPixel != 0){
				screen.first -= 2048;
				screen.second += 2048;
			}
			outX[i] = control.mapX(screen.first);
			outY[i] = control.mapY(screen.second);
		}
		return srcRow.size();
	}

	public static Rows read(ScenePlayer in, boolean flag) throws Exception {
		Rows e = new Rows(in.manager);
		in.applyTo(e);
		e.setFilled(in.readBit());
		// Older formats carry an extra bit here, which is read only to keep the stream aligned.
		if(in.formatVersion < 173){
			in.readBit();
			e.markDirty();
		}
		int colorIndex = 0;
		// Color indices are 1-based into the shared color table, and 0 keeps the default, which is
		// color 0 and no line color.
		if((colorIndex = in.readBits(in.state.colorIndexBits)) > 0){
			e.setExtent(((Integer)in.state.buffers.colors.elementAt(colorIndex - 1)).intValue());
		}
		if((colorIndex = in.readBits(in.state.colorIndexBits)) > 0){
			e.setLineColor(((Integer)in.state.buffers.colors.elementAt(colorIndex - 1)).intValue());
		}
		e.pointRows = new Vector();
		Vector rows = new Vector(4);
		e.pointRows.addElement(rows);
		readPoints(in, rows);
		if(in.readBit()){
			// The 8-bit value is divided by 8, so a read of 17 gives mode 2.
			e.mode = in.readBits(8) / 8;
		}
		// From format 173 on, the caller's flag is replaced by a bit from the stream.
		if(in.formatVersion >= 173){
			flag = in.readBit();
		}
		if(true == flag){
			int replicated = in.readBits(in.state.countBits);
			for(int rep = 0; rep < replicated; rep++){
				Vector rows2 = new Vector(4);
				e.pointRows.addElement(rows2);
				readPoints(in, rows2);
			}
		}
		return e;
	}

	private static void readPoints(ScenePlayer in, Vector out)
		throws Exception
	{
		// Rows of fewer than 3 points store each coordinate absolutely with a single shared bit
		// width.
		int count = in.readBits(in.state.countBits);
		out.ensureCapacity(count);
		if(count < 3){
			int w = in.readBits(5);
			for(int i = 0; i < count; i++){
				out.addElement(new IntPair(
					in.decodeDelta(in.readBits(w), w), 
					in.decodeDelta(in.readBits(w), w)
				));
			}
		}else{
			// Longer rows store the first point absolutely and every later point as x and y deltas
			// with their own widths, accumulated with FixedMath.add.
			int wrun = in.readBits(5);
			int px = in.decodeDelta(in.readBits(wrun), wrun);
			int py = in.decodeDelta(in.readBits(wrun), wrun);
			out.addElement(new IntPair(px, py));
			int xw = in.readBits(5);
			int yw = in.readBits(5);
			for(int i = 1; i < count; i++){
				px = FixedMath.add(px, in.decodeDelta(in.readBits(xw), xw));
				py = FixedMath.add(py, in.decodeDelta(in.readBits(yw), yw));
				out.addElement(new IntPair(px, py));
			}
		}
	}

	public final byte[] serialize(){
		// The layout is 9 bytes: color at byte 0, lineColor at byte 4, and the filled flag at byte
		// 8.
		byte[] state = new byte[9];
		Widget.writeInt(state, 0, color);
		Widget.writeInt(state, 4, lineColor);
		if(filled){
			state[8] = (byte)1;
		}else{
			state[8] = (byte)0;
		}
		return state;
	}

	public final void deserialize(byte[] state){
		color = Widget.readInt(state, 0);
		lineColor = Widget.readInt(state, 4);
		if(0 == state[8]){
			filled = false;
		}else{
			filled = true;
		}
		dirty = true;
	}
}
