// Stand-in for the platform's form data model: holds one bill DynamicObject and finds keys in its header or entries.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class BillDataModel implements IDataModel {
	private final DynamicObject bill;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private int initLevel;
	private boolean dataChanged;

	public BillDataModel(DynamicObject bill) {
		this.bill = bill;
	}

	/** The object that holds the key: the header, the row of the entry that has the field, or the row of a sub-entry under the parent row. */
	private DynamicObject holder(String name, int row, int parentRow) {
		// "x_id" is the id of base data x
		String key = name.endsWith("_id") && !bill.containsProperty(name) ? name.substring(0, name.length() - 3) : name;
		if (bill.containsProperty(key)) {
			return bill;
		}
		for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
				if (((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
					return row(rows, row, p.getName());
				}
				for (IDataEntityProperty sub : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
					if (sub instanceof EntryProp && ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
						return row(row(rows, parentRow, p.getName()).getDynamicObjectCollection(sub.getName()), row, sub.getName());
					}
				}
			}
		}
		throw new IllegalArgumentException("field " + name + " not found in " + bill.getDataEntityType().getName());
	}

	private static DynamicObject row(DynamicObjectCollection rows, int row, String entry) {
		if (row < 0 || row >= rows.size()) {
			throw new IndexOutOfBoundsException("row " + row + " of " + entry + " with " + rows.size() + " rows");
		}
		return rows.get(row);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, 0);
	}

	@Override
	public Object getValue(String key, int row) {
		return holder(key, row, 0).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, 0);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		setValue(key, value, row, 0);
	}

	@Override
	public void setValue(String key, Object value, int row, int parentRow) {
		// No propertyChanged event reaches form plug-ins here, unlike the platform's model; the
		// only effect beyond the stored value is the dataChanged flag, set outside init.
		DynamicObject holder = holder(key, row, parentRow);
		// base data given as an object is kept by its id and loaded from the store on read
		if (value instanceof DynamicObject && holder.getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.BasedataProp) {
			value = ((DynamicObject) value).getPkValue();
		}
		holder.set(key, value);
		if (initLevel == 0) {
			dataChanged = true;
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return bill;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		// The flag is ignored here: the whole bill is always returned, where the platform uses it
		// to ask for the entry rows to be loaded too.
		return bill;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return (MainEntityType) bill.getDataEntityType();
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return bill.getDynamicObjectCollection(entryKey).size();
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return bill.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return row(getEntryEntity(entryKey), row, entryKey);
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		// No before- or after-delete-row events are raised here, unlike the platform's model.
		DynamicObjectCollection entry = getEntryEntity(entryKey);
		int[] sorted = rows.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
				entry.remove(row(entry, sorted[i], entryKey));
			}
		}
		for (int i = 0; i < entry.size(); i++) {
			entry.get(i).set("seq", i + 1);
		}
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	/** The row the user is on, as the grid reports it. */
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		initLevel = Math.max(0, initLevel - 1);
	}

	@Override
	public boolean isInitialized() {
		return initLevel == 0;
	}

	@Override
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	/** Whether the user changed a value since the bill was loaded or the flag was reset. */
	public boolean isDataChanged() {
		return dataChanged;
	}

	@Override
	public void insertEntryRow(String entryKey, int row) {
		// No after-add-row event is raised here, unlike the platform's model.
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
		newRow.setParent(rows.getParent());
		rows.add(row, newRow);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] indexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			rows.addNew();
			indexes[i] = rows.size() - 1;
		}
		return indexes;
	}
}
