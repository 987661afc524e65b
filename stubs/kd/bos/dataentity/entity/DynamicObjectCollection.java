/* Stand-in for the host platform's entry rows: a list of data entities of one item type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    private final Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** The index of the first row held: every row is held in memory, so 0. */
    public int getStartRowIndex() {
        return 0;
    }

    public int getRowCount() {
        return size();
    }

    /** A new row, with a new id of the store's, as the database gives a new entry row. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.set("id", Store.newId());
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
