// Stand-in for the shared supply-chain library: exception texts.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    public static String getErrorInfoDetails(List<?> errors) {
        return errors.stream().map(String::valueOf).collect(Collectors.joining("; "));
    }
}
