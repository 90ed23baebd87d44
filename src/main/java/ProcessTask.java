/**
 * Places a media clip on screen once its start frame is reached, then keeps its position and size
 * in step. parse reads the loop flag, optional start frame, clip reference and translation size
 * from the stream. While position is -1 or later than the frame, update only moves and resizes an
 * existing clip when dirty; otherwise it places the clip, taking the player object from the
 * reference's tag. Both paths get their screen coordinates from computeTransform.
 */
public final class ProcessTask extends Widget
{
	public MediaSource clipActions;
	private boolean loop = false;
	private AbstractMediaPlayerListener clip = null;
			
	private int translateX, translateY;
	/**
	 * 4096 is the neutral scale; computeTransform skips scaling for a component equal to it.
	 */
	private int scaleX = 4096;
	private int scaleY = 4096;
	/**
	 * Reused by every computeTransform call, so the returned array is overwritten on the next
	 * call.
	 */
	private int[] transformBuffer = new int[4];
	
	private ProcessTask(ControlManager root)
	{
		super(root);	
		super.hasStartTime = true;
	}
	
	public final void setClipActions(MediaSource clipActions)
	{
		dirty = true;
		// The old player clip and reference are released before the new reference is stored.
		if (clip != null) 
		{
			manager.owner.releaseMedia(clip);
			clip = null;
		}
		
		if (this.clipActions != null) ScenePlayer.releaseRef(this.clipActions);
		this.clipActions = clipActions;
	}
	
	private void setLoop(boolean bg)
	{
		this.dirty = true;
		this.loop = bg;		
	}
	
	public final void setPosition(int position)
	{
		this.dirty = true;
		this.position = position;
	}
	
	public final void update(int frame, boolean dirty, Matrix parentMatrix, Widget dirtyHint)
	{
		if (!visible) return;
		
		if (dirty) this.dirty = true;
		// -17 means the start is still to be taken: the first frame seen becomes the start, so
		// placement happens on this same call.
		if (this.position == -17) this.position = frame;		
		
		// -1 means already placed or no start pending, and a later start means not yet due; either
		// way a dirty, existing clip is only moved and resized.
		if (position == -1 || position > frame)
		{
			if (this.dirty && clip != null)
			{
				int[] transform = computeTransform(parentMatrix);
				manager.owner.moveClip(clip, transform[0], transform[1]);
				manager.owner.scaleClip(clip, transform[2], transform[3]);				
			}
		}
		else
		{
			// If the tag holds no player yet, position is kept and placement is retried on a later
			// frame.
			if (clip == null) this.clip = (AbstractMediaPlayerListener)clipActions.tag;
			if (clip != null)
			{
				Object controlClone = manager.currentControl.getMediaObject();
				manager.owner.placeClip(clip, controlClone, loop, computeTransform(parentMatrix));					
				// Resetting to -1 makes placement happen once.
				position = -1;
			}
		}
		
		if (this.clip != null) this.clip.shown = true;
		this.dirty = false;
	}	
	
	private int[] computeTransform(Matrix parentMatrix)
	{
		//apply scaling to translate coords
		int clipTranslateX = translateX;
		int clipTranslateY = translateY;
		
		if (scaleX != 4096) clipTranslateX = FixedMath.round(FixedMath.multiply(FixedMath.fromInt(clipTranslateX), scaleX));
		if (scaleY != 4096) clipTranslateY = FixedMath.round(FixedMath.multiply(FixedMath.fromInt(clipTranslateY), scaleY));				
		
		//the widget position is the position of the center
		//the clip position is the position of the top/left
		if (manager.decoder.storedVersion >= 173)
		{
			clipTranslateX = manager.currentControl.mapLength(FixedMath.fromInt(clipTranslateX));
			clipTranslateY = manager.currentControl.mapLength(FixedMath.fromInt(clipTranslateY));
		}
		
		//apply the translation at the sprite level
		IntPair trans = parentMatrix.getTranslation();
		
		if (manager.decoder.storedVersion >= 174)
		{
			// From stored version 174, an odd width or height shifts the base translation by 2048
			// before mapping, x one way and y the other.
			if (0 != (clipTranslateX & 0x1)) trans.first -= 2048;
			if (0 != (clipTranslateY & 0x1)) trans.second += 2048;
		}
		
		int baseX = manager.currentControl.mapX(trans.first);
		int baseY = manager.currentControl.mapY(trans.second);
		
		// Subtracting half the size turns the mapped centre into the top-left corner: centre x 200
		// with width 101 gives 200 - 50 = 150.
		baseX  = baseX - (clipTranslateX >> 1);
		baseY  = baseY - (clipTranslateY >> 1);
		
		transformBuffer[0] = baseX;
		transformBuffer[1] = baseY;
		transformBuffer[2] = clipTranslateX;
		transformBuffer[3] = clipTranslateY;
		
		return transformBuffer;
	}

	public static ProcessTask parse(ScenePlayer parser) throws Exception
	{
		ProcessTask clip = new ProcessTask(parser.manager);
		parser.applyTo(clip);
		
		// The read order must match the stream: loop bit, optional 32-bit position, clip
		// reference, then a 12-bit translation pair from version 173 on, or 8-bit before that.
		clip.setLoop(parser.readBit());
		if (parser.readBit()) clip.setPosition(parser.readBits(32));
		
		clip.setClipActions(parser.readIndexedObject(6, 1 << 16));		
		
		if (parser.formatVersion >= 173)
		{
			clip.translateX = parser.readBits(12);
			clip.translateY = parser.readBits(12);
		}
		else
		{
			clip.translateX = parser.readBits(8);
			clip.translateY = parser.readBits(8);
		}
		
		return clip;
	}	
	
	public final void setScale(IntPair scale)
	{
		// Only a real change marks the widget dirty, so repeating the same scale costs no move and
		// resize.
		if (this.scaleX != scale.first || this.scaleY != scale.second)
		{
			scaleX = scale.first;
			scaleY = scale.second;
			this.dirty = true;
		}
	}
	
	public final void dispose()
	{
		super.dispose();		
		manager.owner.releaseMedia(clip);
		ScenePlayer.releaseRef(clipActions);	
	}	
}
