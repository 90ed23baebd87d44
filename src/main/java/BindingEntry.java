/**
 * Pairs two media sources under one name; every field starts null.
 */
public final class BindingEntry {

    // Media pair references
    public MediaSource first;
    public MediaSource second;
    
    // Identifier
    public String name;

    // Constructor
    public BindingEntry() {
        first = null;
        second = null;
        name = null;
    }
}
