/**
 * Empty type taken by UrlParam's constructor; StreamUrlBuilder passes null for it.
 */
public final class ParamAccessToken {
}
