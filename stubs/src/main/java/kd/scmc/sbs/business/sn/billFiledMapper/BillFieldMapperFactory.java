// Stand-in for the supply-chain base app's bill field mapper factory: a bill's main entry is the first entry of its metadata.
package kd.scmc.sbs.business.sn.billFiledMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class BillFieldMapperFactory {
	public static BillFieldMapper getBillFieldMapper(String billKey) {
		for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(billKey).getProperties()) {
			if (property instanceof EntryProp) {
				return new BillFieldMapper(property.getName());
			}
		}
		return new BillFieldMapper(null);
	}
}
