/* Stand-in for the host platform's listener to the packaging of a grid's cells for the client. */
package kd.bos.form.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
