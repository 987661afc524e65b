/* Stand-in for the host platform's referenced entity type: the head and entries of a form by name. */
package kd.bos.entity;

import java.util.Map;

public class RefEntityType {

    private final MainEntityType mainType;

    public RefEntityType(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public Map<String, EntityType> getAllEntities() {
        return mainType.getAllEntities();
    }
}
