/* Stand-in for the host platform's main entity type of a bill (metadata "kind": "bill"). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
