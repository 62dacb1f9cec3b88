// Stand-in for the platform's report list model contract: the row data of a report grid.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
	DynamicObject getRowData(int row);
}
