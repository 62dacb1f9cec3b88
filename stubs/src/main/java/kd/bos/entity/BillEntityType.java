// Stand-in for the platform's bill entity type.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	public BillEntityType(String name) {
		super(name);
	}
}
