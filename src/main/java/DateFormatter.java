/*
 * Formats the moment captured at construction as text, using a SimpleDateFormat-style pattern. The
 * pattern constructor parses the pattern once into a token Vector. The Vector holds DateField
 * entries for runs of pattern letters, String entries for quoted text and Character entries for
 * other symbols. format() walks that Vector and renders each entry from the stored Calendar. Any
 * parse exception sets invalid, and format then returns a fixed message instead of text. The
 * no-argument constructor leaves the token list empty, so its format() returns an empty string.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class DateFormatter {
    private Calendar calendar;
    private Vector tokens;
    /**
     * Date.toString() begins with a three-letter day name at characters 0..3 and a three-letter
     * month name at 4..7. The E and MMM fields cut these ranges out, so the names follow that
     * method's fixed English layout.
     */
    private static final int[] monthNameRange = {4, 7};
    private static final int[] dayNameRange = {0, 3};
    private boolean invalid = false;

    public DateFormatter() {
        calendar = Calendar.getInstance();
        tokens = new Vector();
    }

    /**
     * The calendar is fixed here, so every later format() call prints this construction-time
     * moment, not the time of the call.
     */
    public DateFormatter(String pattern) {
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        tokens = new Vector();
        try {
            parsePattern(pattern);
            invalid = false;
        } catch (Exception e){
            invalid = true;
        }
    }

    public final String format() {
        if (invalid) {
            return "Invalid format";
        }
        StringBuffer buffer = new StringBuffer();
        String text;
        Calendar firstWeek;
        (firstWeek = Calendar.getInstance()).set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        firstWeek.set(Calendar.MONTH, 0);
        firstWeek.set(Calendar.DATE, 1);

        Calendar firstMonth = Calendar.getInstance();
        firstMonth.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        firstMonth.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        firstMonth.set(Calendar.DATE, 1);
        for (int i = 0; i < tokens.size(); i++) {
            if (!(tokens.elementAt(i) instanceof DateField)) {
                buffer.append(tokens.elementAt(i).toString());
            } else {
                DateField token = (DateField) tokens.elementAt(i);
                switch (token.type) {
                case Calendar.YEAR:
                    // A yy field keeps the last two digits after padding with "00". For example, a
                    // year of 7 becomes "007" and then "07", and a four-digit year loses its first
                    // two digits.
                    if (token.count == 2) {
                        text = String.valueOf(calendar.get(Calendar.YEAR));
                        text = "00" + text;
                        buffer.append(text.substring(text.length() - 2));
                    } else {
                        appendPadded(calendar.get(Calendar.YEAR), token.count, buffer);
                    }
                    break;
                case Calendar.MONTH:
                    // Calendar months start at 0, so one is added for M and MM. MMM or longer
                    // switches to the abbreviated month name.
                    if (token.count < 3) {
                        appendPadded(calendar.get(Calendar.MONTH) + 1, token.count, buffer);
                    } else {
                        buffer.append(calendar.getTime().toString().substring(monthNameRange[0], monthNameRange[1]));
                    }
                    break;
                case Calendar.DATE:
                    appendPadded(calendar.get(Calendar.DATE), token.count, buffer);
                    break;
                case Calendar.DAY_OF_WEEK:
                    buffer.append(calendar.getTime().toString().substring(dayNameRange[0], dayNameRange[1]));
                    break;
                case Calendar.AM_PM:
                    buffer.append(calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
                    break;
                case Calendar.HOUR:
                    // h counts 1 to 12, so noon and midnight give 12.
                    appendPadded(calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR), token.count, buffer);
                    break;
                case Calendar.HOUR_OF_DAY:
                    appendPadded(calendar.get(Calendar.HOUR_OF_DAY), token.count, buffer);
                    break;
                case Calendar.MINUTE:
                    appendPadded(calendar.get(Calendar.MINUTE), token.count, buffer);
                    break;
                case Calendar.SECOND:
                    appendPadded(calendar.get(Calendar.SECOND), token.count, buffer);
                    break;
                case Calendar.MILLISECOND:
                    appendPadded(calendar.get(Calendar.MILLISECOND), token.count, buffer);
                    break;
                case 15:    // time zone ('z')
                    buffer.append(calendar.getTimeZone().getID());
                    break;
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Left-pads with zeros up to count digits and never truncates. For example, 5 with count 3
     * gives "005", while 123 with count 2 stays "123".
     */
    private static void appendPadded(int number, int count, StringBuffer buffer) {
        String text;
        for (count -= (text = String.valueOf(number)).length(); count > 0; count--) {
            buffer.append('0');
        }
        buffer.append(text);
    }

    /**
     * Turns the pattern into tokens. Unknown letters throw, quotes become literal Strings, and
     * other symbols become Characters. A run of one repeated letter becomes a single DateField
     * whose count is the run length.
     */
    private void parsePattern(String pattern) {
        int index;
        DateField prevToken = null;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A letter's index in this table equals the matching Calendar constant: y=YEAR(1),
            // M=MONTH(2), d=DATE(5), E=DAY_OF_WEEK(7), a=AM_PM(9) and so on, with z at 15. The
            // letters D, w, W, k, K, F and G are accepted here but have no case in format(), so
            // they add no text.
            if ((index = "*yM**d*E*ahHmsSzDwWkKFG".indexOf(c)) == -1) {
                prevToken = null;
                if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                    throw new IllegalArgumentException("Invalid letter " + c +
                            " encountered at character " + i + ".");
                } else if (c == '\'') {
                    int endQuote;
                    // Two adjacent quotes give one literal quote. Otherwise the quoted text is
                    // collected, and each doubled quote inside it becomes a single quote. For
                    // example, 'o''clock' first reads "o", sees the doubled quote, adds a quote,
                    // and then reads "clock", giving the token o'clock.
                    if ((endQuote = pattern.indexOf('\'', i + 1)) != i + 1) {
                        StringBuffer buffer = new StringBuffer();
                        int startQuote = i + 1;
                        for (; ; ) {
                            if (endQuote == -1) {
                                throw new IllegalArgumentException("Quotes starting at character " +
                                        i + " not closed.");
                            }
                            buffer.append(pattern.substring(startQuote, endQuote));
                            // The quoted text ends at a quote that is not immediately followed by
                            // another quote.
                            if ((endQuote + 1 >= pattern.length()) || pattern.charAt(endQuote + 1) != '\'') {
                                tokens.addElement(buffer.toString());
                                break;
                            }
                            buffer.append('\'');
                            startQuote = endQuote + 2;
                            endQuote = pattern.indexOf('\'', endQuote + 2);
                        }
                    } else {
                        tokens.addElement("'");
                    }
                    // The loop's i++ then steps past the closing quote.
                    i = endQuote;
                } else {
                    // Non-letter symbols also clear prevToken (set above), so "yy-yy" yields two
                    // separate year fields rather than one of count 4.
                    tokens.addElement(new Character(c));
                }
            } else if (prevToken != null && index == prevToken.type) {
                // Only directly adjacent repeats extend the field. For example, "yyyy" gives
                // DateField(1, 4).
                prevToken.count++;
            } else {
                DateField token = new DateField(index, 1);
                prevToken = token;
                tokens.addElement(token);
            }
        }
    }

}
