// Stand-in for the host platform: bill numbers from one counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String readNumber(String entityNumber, DynamicObject bill, String orgId) {
        // Ignores bill and orgId, which the platform's coding rule can use.
        long next = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber.toUpperCase(), next);
    }
}
