/**
 * A media item: kind 0 is a location with content type and extension, kind 1 is a media type with
 * two sources.
 */
public final class MediaEntry {
    public int kind;
    public String location;
    public String fileExtension;
    public String contentType;
    public byte mediaType;
    public MediaSource primarySource;
    public MediaSource secondarySource;

    public MediaEntry(String location, String contentType, String fileExtension) {
        this.location = location;
        this.contentType = contentType;
        this.fileExtension = fileExtension;
        kind = 0;
        mediaType = 0;
        secondarySource = null;
        primarySource = null;
    }

    public MediaEntry(byte mediaType, MediaSource primary, MediaSource secondary) {
        this.mediaType = mediaType;
        secondarySource = secondary;
        primarySource = primary;
        kind = 1;
        location = null;
        contentType = null;
        fileExtension = null;
    }
}
