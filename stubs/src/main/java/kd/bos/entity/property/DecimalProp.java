// Stand-in for the platform's DecimalProp: a decimal field with its scale.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
	private int scale = 10;

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
