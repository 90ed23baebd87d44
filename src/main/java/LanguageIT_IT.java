/**
 * Construction fills the shared message and button strings with Italian text, and gives error
 * dialogs a title.
 */
public final class LanguageIT_IT extends Language {
  public LanguageIT_IT() {
    systemError = "Errore sistema";
    networkError = "Errore rete";
    ok = "OK";
    dialogTitle = "Errore";
    cancel = "Cancella";
    exit = "Esci";
    inputTitle = "";
    confirm = "OK";
    open = "Aprire";
    accept = "OK";
  }
}
