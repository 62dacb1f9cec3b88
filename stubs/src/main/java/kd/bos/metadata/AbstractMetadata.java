// Stand-in for the platform's design metadata of an entity: its id and the ids of the entities it inherits from.
package kd.bos.metadata;

public class AbstractMetadata {
	private final String id;
	private final String inheritPath;

	public AbstractMetadata(String id, String inheritPath) {
		this.id = id;
		this.inheritPath = inheritPath;
	}

	public String getId() {
		return id;
	}

	/** The ids of the ancestors, nearest first, joined by ","; empty for an entity that inherits nothing. */
	public String getInheritPath() {
		return inheritPath;
	}
}
