// Stand-in for another app's column-selection strategy: which fields a column tree offers.
package kd.scmc.sbs.business.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IColsSelectStrategy {
	boolean isSelectable(IDataEntityProperty field);
}
