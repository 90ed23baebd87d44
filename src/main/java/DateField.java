/**
 * One parsed pattern field: a Calendar field code plus how many times its letter repeated.
 */
public final class DateField {
    public int type;
    public int count;

    public DateField(int type, int count) {
        this.type = type;
        this.count = count;
    }

}
