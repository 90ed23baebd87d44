/**
 * Draws an image decoded from the byte data of its MediaSource's DataChunk tag, centred on the
 * matrix translation. update marks the image dirty when the chunk holds a different data array,
 * then refreshImage rebuilds, scales or rotates it before drawing. setSource, setScale and
 * setExtent only mark the image dirty, so the rebuild happens on the next visible update. create
 * builds the sprite from the ScenePlayer stream, and dispose drops the image and releases the
 * source reference.
 */
final public class ImageSprite extends Widget
{
	public MediaSource target = null;
	public Object image = null;

	/**
	 * scaleX and scaleY are in the 12-bit FixedMath format, where 4096 is 1.0; angle goes to
	 * rotateImage as is, and 0 means no rotation.
	 */
	private int scaleX, scaleY, angle;
	private boolean imageDirty;
	/**
	 * Compared by reference only, so changes made inside the same array do not trigger a rebuild.
	 */
	private byte[] lastData = null;

	private ImageSprite(ControlManager manager)
	{
		super(manager);
		scaleX = 4096;
		scaleY = 4096;
		angle = 0;
		imageDirty = false;
	}


	final public void update(int age, boolean clipped, Matrix matrix, Widget parent)
	{
		if (!visible)
			return;
		if ((target != null) && (target.tag != null) && (lastData != ((DataChunk)target.tag).data))
			imageDirty = true;
		refreshImage(matrix);
		dirty = false;
	}


	private void refreshImage(Matrix matrix) {
		if (((image == null) || imageDirty) && (target != null) && (target.tag != null)) {
			byte[] data = ((DataChunk)target.tag).data;
			lastData = data;
			int off = 0;
			int len = (data != null) ? data.length : 0;
			// The low nibble of the capabilities (0x0F, keep stream data in place) chooses between the
			// chunk's own offset and length and the whole array.
			if ((0xF&(manager.owner.getCapabilities())) != 0) {
   			off = ((DataChunk)target.tag).offset;
   			len = ((DataChunk)target.tag).length;
			}
			if (data != null) {
				Object oldImage = image;
				image = null;


        // With the high nibble set, the chunk's own tag object is used as the image, with no
        // decoding and no collectMatching notice.
        if ((0xF0&(manager.owner.getCapabilities())) != 0) {
   				image = ((DataChunk)target.tag).tag;
        } else {
        	try {
        		image = manager.owner.createImage(data, off, len);
						if (image != null) {
							// A decoded image sends code 29 for this target; a null result or an
							// exception keeps the previous image and sends 30 instead.
							PendingRegistry.getInstance().collectMatching((byte) 29, target);
						} else {
							image = oldImage;
							PendingRegistry.getInstance().collectMatching((byte) 30, target);
						}
					} catch (Exception e) {
						image = oldImage;
						PendingRegistry.getInstance().collectMatching((byte) 30, target);
					}
        }


				int width = manager.owner.getImageWidth(image);
				int height = manager.owner.getImageHeight(image);

				// Example: width 100 with scaleX 6144 (1.5) gives round(multiply(409600, 6144)),
				// which is round(614400) = 150.
				if (scaleX != 4096)
					width = FixedMath.round(FixedMath.multiply(FixedMath.fromInt(width), scaleX));
				if (scaleY != 4096)
					height = FixedMath.round(FixedMath.multiply(FixedMath.fromInt(height), scaleY));

				// Only for stored version 173 or later, and only for compressed chunks, the size
				// is also mapped through the current control when its scale is not 1.0.
				if ((manager.decoder.storedVersion >= 173) && ((DataChunk)target.tag).compressed && (manager.currentControl.scale != 0x1000)) {
					width = manager.currentControl.mapLength(FixedMath.fromInt(width));
					height = manager.currentControl.mapLength(FixedMath.fromInt(height));
				}

				// A non-zero angle always resamples, even at the native size; otherwise scaleImage
				// runs only when the size changed.
				if (!((width == manager.owner.getImageWidth(image)) && (height == manager.owner.getImageHeight(image))) || (angle != 0)) {
					if (angle != 0) {
						image = manager.owner.rotateImage(image, width, height, angle);
					} else {
						image = manager.owner.scaleImage(image, width, height);
					}
				}
				imageDirty = false;
			}
		}

		int px = 0;
		int py = 0;
		int w = 0;
		int h = 0;
		if (image != null) {
      IntPair pair = matrix.getTranslation();
		  px = pair.first;
		  py = pair.second;
			w = manager.owner.getImageWidth(image);
			h = manager.owner.getImageHeight(image);

			// 2048 is half a unit in the 12-bit format, so an odd width moves px left and an odd
			// height moves py down by half a pixel before mapping.
			if (manager.decoder.storedVersion >= 174) {
  			if(0 != (w & 1))
  				px = px - 2048;
  			if(0 != (h & 1))
  			  py = py + 2048;
  		}

			px = manager.currentControl.mapX(px);
			py = manager.currentControl.mapY(py);
		}


		// The top-left corner is the centre minus half the size; for example w = 101 places it 50
		// pixels left of px.
		if (image != null)
			manager.owner.drawImage(image,px-(w>>1),py-(h>>1));
	}



	final public void setSource(MediaSource source)
	{
		dirty = true;
		target = source;
		// Clearing image forces a fresh decode even when the new source holds the same data array.
		image = null;
		imageDirty = true;
	}

	public final void setScale(IntPair v) {
		if ((scaleX != v.first) || (scaleY != v.second)) {
			scaleX = v.first;
			scaleY = v.second;
			imageDirty = true;
		}
	}

	public final void setExtent(int r) {
		if (angle != r) {
			angle = r;
			imageDirty = true;
		}
	}

	public static ImageSprite create(ScenePlayer player) throws Exception {
		ImageSprite sprite = new ImageSprite(player.manager);
    player.applyTo(sprite);
		sprite.setSource(player.readIndexedObject(13, 0));
		return sprite;
	}


	final public void dispose()
	{
		super.dispose();
		image = null;
		ScenePlayer.releaseRef(target);
	}
}
