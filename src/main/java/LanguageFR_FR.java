/**
 * Construction fills the shared message and button strings with French text, the same values the
 * built-in default sets.
 */
public final class LanguageFR_FR extends Language {
  public LanguageFR_FR() {
    systemError = "Erreur syst\u00e8me";
    networkError = "Erreur r\u00e9seau";
    ok = "OK";
    dialogTitle = "";
    cancel = "Annuler";
    exit = "Quitter";
    inputTitle = "";
    confirm = "OK";
    open = "Ouvrir";
    accept = "OK";
  }
}
