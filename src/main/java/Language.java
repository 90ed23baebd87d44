/**
 * The texts of the dialogs and the soft-key bar; each locale's constructor sets them all.
 */
public abstract class Language {
	/**
	 * These are static, so the locale constructed last sets the texts for the whole MIDlet.
	 */
	public static String systemError;
	public static String networkError;
	public static String ok;
	public static String dialogTitle;
	public static String cancel;
	public static String exit;
	public static String inputTitle;
	public static String confirm;
	public static String open;
	public static String accept;
}
