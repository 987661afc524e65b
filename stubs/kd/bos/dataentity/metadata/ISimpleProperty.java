/* Stand-in for the host platform's simple (single-value) property, such as a primary key. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
