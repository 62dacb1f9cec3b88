// Stand-in for the balance engine's master-id transform: where a type column holds one of the given entities, the
// paired column's id becomes that entity row's masterid.
package kd.bos.bal.util;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MasterIdTrans implements IDataTransform {
	private final String[] typeCols;
	private final String[] cols;
	private final Set<String> types;

	public MasterIdTrans(String[] typeCols, String[] cols, Set<String> types) {
		this.typeCols = typeCols;
		this.cols = cols;
		this.types = types;
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		RowMeta meta = srcData.getRowMeta();
		return srcData.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object[] map(Row row) {
				Object[] values = new Object[meta.getFieldCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				for (int i = 0; i < typeCols.length; i++) {
					int col = meta.getFieldIndex(cols[i], false);
					String type = meta.getFieldIndex(typeCols[i], false) < 0 ? null : row.getString(typeCols[i]);
					if (col >= 0 && values[col] != null && type != null && types.contains(type.trim())) {
						DynamicObject master = QueryServiceHelper.queryOne(type.trim(), "masterid", new QFilter("id", "=", values[col]).toArray());
						values[col] = master == null ? values[col] : master.get("masterid");
					}
				}
				return values;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return meta;
			}
		});
	}
}
