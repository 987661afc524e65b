/* Stand-in for the host platform's designed control of an entry grid: its entry entity and its field controls; at run time an entry grid. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private EntryEntity entry;
    private List<ControlAp<?>> items = new ArrayList<>();

    public EntryEntity getEntry() {
        return entry;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    /** A grid holding the run-time control of each of its fields. */
    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }
}
