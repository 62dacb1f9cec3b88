// Stand-in for the base-data app's business type constants: the selector of every bd_biztype header field.
package kd.bd.sbd.consts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class BizTypeConst {
	public static String getAllSelector() {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType("bd_biztype").getProperties()) {
			if (!(p instanceof EntryProp)) {
				names.add(p.getName());
			}
		}
		return String.join(",", names);
	}
}
