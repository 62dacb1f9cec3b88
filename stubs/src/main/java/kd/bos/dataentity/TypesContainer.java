// Stand-in for the platform's type container: creates an instance of a class by its name.
package kd.bos.dataentity;

public class TypesContainer {
	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className, e);
		}
	}
}
