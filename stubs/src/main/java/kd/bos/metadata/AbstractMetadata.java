// Stand-in for the platform's design metadata of an entity: the ids of the entities it inherits from.
package kd.bos.metadata;

public class AbstractMetadata {
	private final String inheritPath;

	public AbstractMetadata(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	/** The ids of the ancestors, nearest first, joined by ","; empty for an entity that inherits nothing. */
	public String getInheritPath() {
		return inheritPath;
	}
}
