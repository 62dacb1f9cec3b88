// Stand-in for the platform's form data model: holds one bill DynamicObject and finds keys in its header or entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class BillDataModel implements IDataModel {
	private final DynamicObject bill;

	public BillDataModel(DynamicObject bill) {
		this.bill = bill;
	}

	/** The object that holds the key: the header, or the row of the entry that has the field. */
	private DynamicObject holder(String key, int row) {
		if (bill.containsProperty(key)) {
			return bill;
		}
		for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
				DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
				if (row < 0 || row >= rows.size()) {
					throw new IndexOutOfBoundsException("row " + row + " of " + p.getName() + " with " + rows.size() + " rows");
				}
				return rows.get(row);
			}
		}
		throw new IllegalArgumentException("field " + key + " not found in " + bill.getDataEntityType().getName());
	}

	@Override
	public Object getValue(String key) {
		return holder(key, 0).get(key);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		holder(key, row).set(key, value);
	}

	@Override
	public DynamicObject getDataEntity() {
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
}
