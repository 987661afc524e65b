/* Stand-in for the host platform's cache of referenced entity types, over the entity metadata cache. */
package kd.bos.entity;

public class RefEntityTypeCache {

    public static RefEntityType getRefEntityType(String entityName, boolean includeEntries) {
        return new RefEntityType(EntityMetadataCache.getDataEntityType(entityName));
    }
}
