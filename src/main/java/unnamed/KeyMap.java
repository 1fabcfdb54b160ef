/*
 * Multi-tap character cycles: twelve strings, the first ten each holding their index digit, plus
 * shared Boolean objects.
 */
package unnamed;

public interface KeyMap
{
    public static final String[] MULTI_TAP_CHARS =
    {
        "0", ".,?!1@'-_():;/%*#+=", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", ".,'?!1-()@/:_;+%*=>[]{}|#&", " #"
    };

    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);
}
