// Stand-in for the platform's form control: a keyed element of a form.
package kd.bos.form.control;

public class Control {
	private final String key;

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
