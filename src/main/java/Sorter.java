/*
 * Keeps two parallel vectors, records and their key strings, in order by inserting each new record
 * before the first key it should precede. The constructor fixes the direction, and setSortKey
 * looks up the key field's index and type through FieldRule. insertSorted needs setSortKey to run
 * first, because with the initial type -1 every comparison stays 0 and records are simply
 * appended. isValidOrder lets callers check a direction string before constructing a sorter.
 */
import java.util.Vector;

public final class Sorter {

  private static final int SORT_ASC = 0;
  private static final int SORT_DESC = 1;

  /**
   * Stays -1 for any direction other than BY_ASC or BY_DESC, and then insertSorted always appends.
   */
  private int order = -1;
  public int keyIndex = -1;
  private byte keyType = -1;

  /**
   * direction is compared with equals, so it must not be null and must match in case exactly.
   */
  public Sorter(String direction) {
    if (direction.equals("BY_ASC")) {
      order = SORT_ASC;
    } else if (direction.equals("BY_DESC")) {
      order = SORT_DESC;
    }
  }

  public final void setSortKey(String field) {
    keyIndex = FieldRule.indexOf(field);
    keyType = FieldRule.typeOf(keyIndex);
  }

  /**
   * Goes after the last entry with an equal key, so equal keys keep their arrival order. Numeric
   * keys are compared as numbers, text and time keys without case; for other key types cmp stays
   * 0 and the record is appended.
   */
  public final void insertSorted(Vector records, String newRecord,
                                 Vector keys, String keyValue) {
    int position = 0;
    for (int i = 0; i < keys.size(); i++) {
      int cmp = 0;
      switch (keyType) {
      case 0:
        cmp = keyValue.toLowerCase().compareTo(((String) keys.elementAt(i)).toLowerCase());
        break;
      case 2:
        // Both keys must parse as longs, or NumberFormatException escapes. The difference is
        // reduced to its sign because it may not fit in an int.
        long diff = Long.parseLong(keyValue) - Long.parseLong((String) keys.elementAt(i));
        cmp = diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        break;
      case 3:
        cmp = keyValue.toLowerCase().compareTo(((String) keys.elementAt(i)).toLowerCase());
        break;
      default:
        break;
      }
      // records and keys are expected to have the same length; key positions past the end of
      // records are compared but never used for insertion.
      if (i < records.size()) {
        switch (order) {
        // Ascending order inserts before the first larger key: with keys apple and cherry, a new
        // key banana goes to position 1.
        case SORT_ASC:
          if (cmp < 0) {
            position = i;
            records.insertElementAt(newRecord, position);
            keys.insertElementAt(keyValue, position);
            return;
          }
          break;
        case SORT_DESC:
          // Descending order inserts before the first smaller key: with numeric keys 9 and 5, a
          // new key 7 goes to position 1.
          if (cmp > 0) {
            position = i;
            records.insertElementAt(newRecord, position);
            keys.insertElementAt(keyValue, position);
            return;
          }
          break;
        }
      }
    }
    // Reached with empty vectors, when no key qualifies, or when the order is unset.
    records.addElement(newRecord);
    keys.addElement(keyValue);
  }

  /**
   * Accepts exactly the two strings that the constructor recognises.
   */
  public static boolean isValidOrder(String direction) {
    if (!direction.equals("BY_ASC") && !direction.equals("BY_DESC")) {
      return false;
    }
    return true;
  }
}
