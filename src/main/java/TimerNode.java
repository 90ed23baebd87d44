/*
 * Animates another widget along keyframes, each a matrix or a point with a duration counted from
 * the previous key. parseMatrixTrack or parsePointTrack reads the target reference, optional start
 * frame, loop flag and keys. Each update resolves the target, takes its time from the frame number
 * or from an attached timeline, and applies matrixAt or pointAt. A matrix result only sets a
 * Group's matrix, while a point result sets a Group's pivot or the scale of an ImageSprite or
 * ProcessTask.
 */
import java.util.Vector;

public final class TimerNode extends Widget
{
	private Vector keyValues = new Vector();
	private Vector durations = new Vector();
	private Widget target = null;
	private MediaSource targetRef = null;
	/**
	 * Sum of all durations; looping wraps the offset by it.
	 */
	private int totalDuration = 0;
	private boolean looping = false;
	/**
	 * Set after a frame past the end without looping; the next untimed frame returns early, so the
	 * clamped last key is applied once past the end.
	 */
	private boolean ended = false;
	private Matrix scratchMatrix = Matrix.identity();
	/**
	 * Once any point key exists the whole track goes through pointAt, which reads matrix keys by
	 * their translation.
	 */
	private boolean hasPoints = false;
	public MetricCollector timeline = null;
	
	private TimerNode(ControlManager manager)
	{					
		super(manager);
		super.hasStartTime = true;
	}
	
	public final void setPosition(int position)
	{
		this.dirty = true;
		this.position = position;
	}
	
	private void setLooping(boolean loop)
	{
		this.dirty = true;
		looping = loop;	
	}
	
	private void addMatrixKey(int elapsed, Matrix value)
	{
		this.dirty = true;
		durations.addElement(new Integer(elapsed));
		totalDuration = totalDuration + elapsed;
		keyValues.addElement(value);			
	}
	
	private void addPointKey(int elapsed, IntPair value)
	{
		this.dirty = true;
		durations.addElement(new Integer(elapsed));
		totalDuration = totalDuration + elapsed;
		hasPoints = true;
		keyValues.addElement(value);		
	}
	
	private Object keyAt(int idx)
	{
		return keyValues.elementAt(idx);	
	}
	
	private int durationAt(int idx)
	{
		return ((Integer)durations.elementAt(idx)).intValue();	
	}
	
	private int keyCount()
	{
		return keyValues.size();	
	}
	
	private Object firstKey()
	{
		return keyAt(0);
	}
	
	private Object lastKey()
	{
		return keyAt(keyCount() - 1);
	}
	
	public final void update(int position, boolean dirty, Matrix parentMatrix, Widget dirtyHint)
	{
		if (!visible) return;
		
		long timelineVal = -1;
		long timelineLimit = -1;
		boolean hasTimeline = false;		
				
		if (this.position == -17) this.position = position;
		
		if (this.timeline != null)
		{
			hasTimeline = true;
			this.timeline.update(position);
			timelineVal = this.timeline.value;
			timelineLimit = this.timeline.limit;
			
			// A negative value or a non-positive limit skips the frame, leaving the target
			// untouched.
			if (timelineVal < 0 || timelineLimit <= 0) return;
		}
		
		// Untimed tracks wait for their start frame, do nothing when no start is set (-1), and
		// stop once ended is set.
		if (position < this.position || (this.position == -1 && !hasTimeline) || (position > this.position + totalDuration && !this.looping && this.ended))
			return;
		
		this.target = ControlManager.nodeOf(this.targetRef); 
		// A missing target, or a Group that is rendering, is left alone this frame.
		if (target == null || (target instanceof Group) && ((Group)target).rendering) {}
		else if (hasTimeline)
		{
			int currentTime = 0;
			
			if (this.timeline.isEnabled())
			{
				int adjustedLimit = (int)timelineLimit;
				
				if (adjustedLimit > 0) 
				{					
					// Maps the timeline value onto the track length: value 50 of limit 200 on a
					// 1000-long track gives time 250.
					currentTime = (int)timelineVal*this.totalDuration/adjustedLimit;
				}
			}
			else
			{
				currentTime = (int)timelineVal;	
			}
			
			// A start of 0 makes the offset in matrixAt and pointAt equal currentTime.
			this.position = 0;
			
			if (hasPoints)
			{
				if (target instanceof Group) ((Group)target).setPivot(pointAt(currentTime));
				else if (target instanceof ImageSprite) ((ImageSprite)target).setScale(pointAt(currentTime));
				else if (target instanceof ProcessTask) ((ProcessTask)target).setScale(pointAt(currentTime));			
			}
			else
			{
				if (target instanceof Group) ((Group)target).setMatrix(matrixAt(currentTime));					
			}
		}
		else
		{
			if (hasPoints)
			{
				if (target instanceof Group) ((Group)target).setPivot(pointAt(position));
				else if (target instanceof ImageSprite) ((ImageSprite)target).setScale(pointAt(position));
				else if (target instanceof ProcessTask) ((ProcessTask)target).setScale(pointAt(position));			
			}
			else
			{
				if (target instanceof Group) ((Group)target).setMatrix(matrixAt(position));					
			}
		}
			
		if (hasTimeline)
		{
			// Parked at -1 again, so each timed frame takes its time only from the timeline.
			this.position = -1;
		}
		else
		{
			// Computed after applying, so the first frame past the end still gets the last key.
			this.ended = position > this.position + totalDuration && !this.looping;
		}
	}	

	private Matrix matrixAt(int position)
	{
		int count = keyCount();
		int index = count;
		int time = 0;
		int offset = position - this.position;
		
		// Folds the offset into one pass; a zero total is excluded to avoid dividing by zero.
		if (looping && totalDuration != 0)
			offset = offset % totalDuration;
		
		// Finds the first key whose running sum exceeds the offset. With durations 0, 100, 200 and
		// offset 150, the sums 0 and 100 fail and 300 matches, so index is 1 and time is 150 - 300
		// + 200 = 50, divided by 200 into a fixed-point fraction. A match at i = 0 gives -1, the
		// first key; no match leaves count, the last key.
		for(int i = 0; i < count; i++)
		{
			time = time + durationAt(i);
							
			if(offset < time)
			{
				//all times are relative to previous keyframe
				index = i - 1; 
				time = offset - time + durationAt(i);
				time = FixedMath.divide(time, durationAt(i));
				break;
			}
		}
		
		//BOS and EOS cases
		if (index == -1) return (Matrix)firstKey();
		
		if(index == count) return (Matrix)lastKey();
		
		// scratchMatrix is shared, so the result must be used before the next call.
		Matrix.interpolate(time, (Matrix)keyAt(index + 1), (Matrix)keyAt(index), scratchMatrix);
		
		return scratchMatrix;
	}
	
	private IntPair pointAt(int position)
	{
		int count = keyCount();
		int index = count;
		int time = 0;
		int offset = position - this.position;
		
		if (looping && totalDuration != 0)
			offset = offset % totalDuration;
		
		for(int i = 0; i < count; i++)
		{
			time = time + durationAt(i);
						
			if(offset < time)
			{
				//all times are relative to previous keyframe
				index = i - 1; 
				// Same segment search as matrixAt; the fraction is the time into the segment over
				// its duration.
				time = offset - time + durationAt(i);
				time = FixedMath.divide(time, durationAt(i));
				break;
			}
		}
		
		//BOS and EOS cases
		if (index == -1) return (firstKey() instanceof Matrix) ? new IntPair(((Matrix)firstKey()).translateX, ((Matrix)firstKey()).translateY) : (IntPair)firstKey();
		
		if(index == count) return (lastKey() instanceof Matrix) ? new IntPair(((Matrix)lastKey()).translateX, ((Matrix)lastKey()).translateY) : (IntPair)lastKey();
		
		IntPair start = null;
		IntPair end = null;
		
		// Matrix keys supply their translation, so tracks mixing both key kinds still yield
		// points.
		if (keyAt(index + 1) instanceof Matrix) end = ((Matrix)keyAt(index + 1)).getTranslation();
		else if (keyAt(index + 1) instanceof IntPair) end = (IntPair)keyAt(index + 1);
		
		if (keyAt(index) instanceof Matrix) start = ((Matrix)keyAt(index)).getTranslation();
		else if (keyAt(index) instanceof IntPair) start = (IntPair)keyAt(index);
		
		return interpolate(time, end, start);					
	}
	
	/**
	 * Computes to*t + from*(4096 - t), so t = 4096 gives to and t = 0 gives from; a component
	 * equal at both ends is copied without arithmetic.
	 */
	private static IntPair interpolate(int t, IntPair to, IntPair from)
	{
		IntPair interp = new IntPair(to.first, to.second);
		int t2 = FixedMath.subtract(4096, t);
		
		if (to.first != from.first)
		{
			interp.first = FixedMath.add(FixedMath.multiply(interp.first, t), FixedMath.multiply(t2, from.first));		
		}
		
		if (to.second != from.second)
		{
			interp.second = FixedMath.add(FixedMath.multiply(interp.second, t), FixedMath.multiply(t2, from.second));
		}		
		
		return interp;
	}
	
	public static TimerNode parseMatrixTrack(ScenePlayer parser) throws Exception
	{
		TimerNode timer = new TimerNode(parser.manager);
		
		parser.applyTo(timer);
		
		timer.targetRef = parser.readObject();
		
		if (parser.readBit()) timer.setPosition(parser.readInt32());
		
		timer.setLooping(parser.readBit());			
		
		int keyCount = parser.readBits(parser.state.countBits);
		
		// Before version 173 every key is a raw matrix; from 173 a bit per key picks a matrix or a
		// pair of 12-bit coordinates.
		boolean rawMatrix = true;
		for(int i = 0; i < keyCount; i++)
		{
			int duration = parser.readInt32();
			
			if (parser.formatVersion >= 173)
			{
				rawMatrix = parser.readBit();
			}
			
			if (rawMatrix)
			{
				timer.addMatrixKey(duration, parser.readTransform());
			}
			else
			{
				timer.addPointKey(duration, new IntPair(parser.decodeCoordinate(parser.readBits(12)), parser.decodeCoordinate(parser.readBits(12))));
			}			
		}
			
		return timer;
	}
	
	public static TimerNode parsePointTrack(ScenePlayer parser) throws Exception
	{
		TimerNode timer = new TimerNode(parser.manager);
		
		parser.applyTo(timer);
		
		timer.targetRef = parser.readObject();
		
		if (parser.readBit()) timer.setPosition(parser.readInt32());
		
		timer.setLooping(parser.readBit());			
		
		int keyCount = parser.readBits(parser.state.countBits);
		
		for(int i = 0; i < keyCount; i++)
		{
			int duration = parser.readInt32();
						
			// Unlike parseMatrixTrack, the kind bit is read for every key regardless of format
			// version.
			if (parser.readBit())
			{
				timer.addMatrixKey(duration, parser.readTransform());
			}
			else
			{
				timer.addPointKey(duration, new IntPair(parser.decodeCoordinate(parser.readBits(12)), parser.decodeCoordinate(parser.readBits(12))));
			}
		}
			
		return timer;
	}	
	
	public final void dispose()
	{
		super.dispose();				
		ScenePlayer.releaseRef(targetRef);
	}	
}
