// Stand-in for the platform's bill entity type.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	/** The form of the bill-type parameters (the metadata file's "billtypepara"). */
	private String billTypePara;

	public BillEntityType(String name) {
		super(name);
	}

	public String getBillTypePara() {
		return billTypePara;
	}

	public void setBillTypePara(String billTypePara) {
		this.billTypePara = billTypePara;
	}
}
