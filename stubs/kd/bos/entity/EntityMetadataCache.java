// Stand-in for the host platform: entity metadata by name.
package kd.bos.entity;

import kd.bos.stub.MemoryStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }
}
