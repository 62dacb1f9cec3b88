// Stand-in for the platform's form data model contract: the values of one bill being edited on a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	/** The value of a header field, or of an entry field on the entry's first row. */
	Object getValue(String key);

	/** The value of a header field, or of an entry field on the given row. */
	Object getValue(String key, int row);

	void setValue(String key, Object value);

	/** Sets a header field, or an entry field on the given row; a base data value may be an id. */
	void setValue(String key, Object value, int row);

	/** Sets a sub-entry field on the row of the parent entry's row. */
	void setValue(String key, Object value, int row, int parentRow);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	int getEntryRowCount(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	/** Removes the rows of the entry; the rows after them move up. */
	void deleteEntryRows(String entryKey, int[] rows);

	int getEntryCurrentRowIndex(String entryKey);

	/** Values set between beginInit and endInit do not count as changes by the user. */
	void beginInit();

	void endInit();

	boolean isInitialized();

	void setDataChanged(boolean changed);

	/** Inserts a new row of the entry at that position. */
	void insertEntryRow(String entryKey, int row);

	/** Appends that many new rows to the entry; returns their indexes. */
	int[] batchCreateNewEntryRow(String entryKey, int rowCount);
}
