// Stand-in for the platform's form data model contract: the values of one bill being edited on a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	/** The value of a header field, or of an entry field on the entry's first row. */
	Object getValue(String key);

	/** Sets a header field, or an entry field on the given row; a base data value may be an id. */
	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	MainEntityType getDataEntityType();

	int getEntryRowCount(String entryKey);
}
