/**
 * Construction fills the shared message and button strings with English text; dialog titles stay
 * empty.
 */
public final class LanguageEN_GB extends Language {

	public LanguageEN_GB() {
		systemError = "System error";
		networkError = "Network error";
		ok = "OK";
		dialogTitle = "";
		cancel = "Cancel";
		exit = "Exit";
		inputTitle = "";
		confirm = "OK";
		open = "Open";
		accept = "OK";
	}
}
