/**
 * Holds one query parameter for StreamUrlBuilder: a name and the MediaSource whose node supplies
 * its value. Both setters return the value they assign, and the public constructor ignores its
 * arguments.
 */
public final class UrlParam {
    private MediaSource value = null;
    private String name = null;

    private UrlParam() {
    }

    public UrlParam(StreamUrlBuilder builder, ParamAccessToken token) {
        this();
    }

    public static String setName(UrlParam param, String name) {
        return param.name = name;
    }

    public static MediaSource setValue(UrlParam param, MediaSource value) {
        return param.value = value;
    }

    public static MediaSource getValue(UrlParam param) {
        return param.value;
    }

    public static String getName(UrlParam param) {
        return param.name;
    }
}
