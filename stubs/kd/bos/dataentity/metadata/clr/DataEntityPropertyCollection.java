/* Stand-in for the host platform's property list of a data entity type: a property removed from it is removed from its type. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private final Consumer<IDataEntityProperty> remover;

    public DataEntityPropertyCollection(Consumer<IDataEntityProperty> remover) {
        this.remover = remover;
    }

    public IDataEntityProperty get(String name) {
        return stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    @Override
    public boolean removeIf(Predicate<? super IDataEntityProperty> filter) {
        stream().filter(filter).forEach(remover);
        return super.removeIf(filter);
    }
}
