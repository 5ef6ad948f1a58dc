// Stand-in for the host platform: in-memory application cache regions.
package kd.bos.entity.cache;

import java.util.Map;

import kd.bos.stub.MemoryStore;

public class AppCache {

    public static IAppCache get(String region) {
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(region().get(key));
            }

            @Override
            public void put(String key, Object value) {
                region().put(key, value);
            }

            private Map<String, Object> region() {
                return MemoryStore.cache(region);
            }
        };
    }
}
