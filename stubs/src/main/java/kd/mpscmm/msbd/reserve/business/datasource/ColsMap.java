// Stand-in for the reserve app's column map between a bill and a standard entity.
package kd.mpscmm.msbd.reserve.business.datasource;

import java.util.HashMap;
import java.util.Map;

public class ColsMap {
	private final Map<String, String> billToStd = new HashMap<>();

	public void put(String billCol, String stdCol) {
		billToStd.put(billCol, stdCol);
	}

	/** The standard column mapped to a bill column, or null. */
	public String getByBillCol(String billCol) {
		return billToStd.get(billCol);
	}
}
