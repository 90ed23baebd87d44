/**
 * Plain holder pairing a source and target MediaSource with a value, all starting null.
 */
public final class BindingEntry {

    // Media pair references
    public MediaSource source;
    public MediaSource target;
    
    // Identifier
    public String value;

    // Constructor
    public BindingEntry() {
        source = null;
        target = null;
        value = null;
    }
}
