// Stand-in for the host platform: string checks.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
