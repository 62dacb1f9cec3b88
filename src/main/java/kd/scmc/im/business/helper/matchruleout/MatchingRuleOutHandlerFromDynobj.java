/*
 * Feeds the matching-rule outbound handler from an in-memory bill object instead of a form,
 * treating every entry row as selected.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * 匹配规则出库：从单据数据对象取全部分录行的数据（无界面）
 */
public class MatchingRuleOutHandlerFromDynobj extends MatchingRuleOutHandler {

	public MatchingRuleOutHandlerFromDynobj(String formid, String entry, String operatekey, DynamicObject billDynObj,
			DynamicObjectCollection entriesDynObj) {
		super(formid, entry, operatekey);
		this.billDynObj = billDynObj;
		this.entriesDynObj = entriesDynObj;
		this.selectRows = new ArrayList<>(entriesDynObj.size());
		// Every index from 0 to size-1 is selected. For example, three entries give [0, 1, 2].
		for (int i = 0; i < entriesDynObj.size(); i++) {
			selectRows.add(i);
		}
		this.remainRecordQtyMapInner = new HashMap<>();
		// entryTable is the alias of the named entry entity in the form's metadata.
		this.entryTable = EntityMetadataCache.getDataEntityType(formid).getAllEntities().get(entry).getAlias();
	}

	@Override
	protected Object getEntryValue(String key, int index) {
		// 含实体编码的为分录字段，否则为单据头字段
		if (key.lastIndexOf('.') == -1) {
			return billDynObj.get(key);
		}
		// Dotted keys are read from the entry row at index, using the key as returned by getPure.
		return entriesDynObj.get(index).get(getPure(key));
	}
}
