/* Stand-in for the host platform's main entity type of base data (metadata "kind": "basedata"). */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
