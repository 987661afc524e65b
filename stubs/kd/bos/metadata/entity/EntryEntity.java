/* Stand-in for the host platform's designed entry entity: its id and key. */
package kd.bos.metadata.entity;

public class EntryEntity {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
