// Stand-in for the supply-chain base app's bill field mapper: the keys of a bill's fields, here its main entry.
package kd.scmc.sbs.business.sn.billFiledMapper;

public class BillFieldMapper {
	private final String billEntryKey;

	public BillFieldMapper(String billEntryKey) {
		this.billEntryKey = billEntryKey;
	}

	public String getBillEntryKey() {
		return billEntryKey;
	}
}
