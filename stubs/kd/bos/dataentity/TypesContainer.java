/* Stand-in for the host platform's type registry: creates an instance of a class named by its full name. */
package kd.bos.dataentity;

public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("type " + className, e);
        }
    }
}
