// Stand-in for the shared supply-chain library: date parsing.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** The parsed date, or null when the text does not fit the pattern. */
    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
