// Stand-in for the host platform: the parameters of a transaction step.
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> getAll() {
        return values;
    }
}
