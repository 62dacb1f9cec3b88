// Stand-in for the platform's published parameter form of an app: the key its org parameter rows are stored under.
package kd.bos.entity.param;

public class ParamPublishObject {
	private final String id;

	public ParamPublishObject(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
