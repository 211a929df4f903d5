/*
 * Joins a collection into one string, with the separator between items and never before the first.
 */
package app.optional.im;

import java.util.Collection;

public class StringUtils {

    /**
     * Joins the elements' string forms with sep; null gives "".
     */
    public static String join(Collection<?> items, String sep) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            // The first flag keeps a separator off the front: [1, 2, 3] with "," gives "1,2,3".
            if (!first) {
                sb.append(sep);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }
}
