// Stand-in for the platform's row data model: sets values on one row (the context) of an entry through the form's model.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {
	private final String entryName;
	private final IDataModel model;
	private DynamicObject rowContext;

	public RowDataModel(String entryName, IDataModel model) {
		this.entryName = entryName;
		this.model = model;
	}

	public void setRowContext(DynamicObject rowContext) {
		this.rowContext = rowContext;
	}

	/** Sets the field on the context row; a header context (the bill itself) sets the header field. */
	public void setValue(String key, Object value) {
		if (rowContext == model.getDataEntity() || !model.getDataEntity().containsProperty(entryName)) {
			model.setValue(key, value);
		} else {
			model.setValue(key, value, model.getEntryEntity(entryName).indexOf(rowContext));
		}
	}
}
