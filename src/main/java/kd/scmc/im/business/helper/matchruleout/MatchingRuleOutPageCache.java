/*
 * Keeps matching state in the form's page cache as JSON strings: per-entry use records, each
 * mapping an entry id to a single invaccId and quantity, and remaining quantities keyed by
 * invaccId. Every method reads the JSON, deserializes it, changes it and writes it back, so a call
 * sees what earlier calls wrote on the same view. copyMatchInfoPageCache saves both strings under
 * backup keys and resetMatchInfoPageCache writes them back, so the copy must be taken before the
 * changes that a reset should undo. With a null view, every method does nothing or returns null.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.im.consts.MatchingRuleEntryUseQty;
import kd.scmc.im.consts.MatchingRuleRemainRecord;
import kd.sdk.annotation.SdkDeprecated;

/**自动匹配策略-缓存操作
 */
public class MatchingRuleOutPageCache {
	

    /**获取页面缓存中的临时库存数量
     */
    public static BigDecimal getRemainQtyByPageCache(IFormView view, Long invaccId) {
        // Null means no view, no cache entry or no record for invaccId, so callers can tell "no
        // record" apart from a recorded zero.
        if (view != null) {
            String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
            if (null == remainRecordQtyMapJson || remainRecordQtyMapJson.isEmpty()) {
                return null;
            }
            MatchingRuleRemainRecord remainRecord = (MatchingRuleRemainRecord)SerializationUtils.fromJsonString(remainRecordQtyMapJson, MatchingRuleRemainRecord.class);
            return (BigDecimal)remainRecord.getRemainRecordQtyMap().get(invaccId);
        } 
        return null;
    }


	/**备份界面缓存信息
	 */
	public static void copyMatchInfoPageCache(IFormView view) {
		if (view != null) {
			// The raw strings are copied as they are; a missing value is copied as null, so a
			// later reset restores that absence.
			String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
			view.getPageCache().put("copyRemainRecordQtyMapJson", remainRecordQtyMapJson);
			String entryUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
			view.getPageCache().put("copyEntryUseQtyMapJson", entryUseQtyMapJson);
		}
	}

	/**从备份恢复界面缓存信息
	 */
	@SdkDeprecated
	public static void resetMatchInfoPageCache(IFormView view) {
		if (view != null) {
			// If no copy was ever made, both working keys are set to whatever the missing backup
			// keys return.
			String copyRemainRecordQtyMapJson = (String)view.getPageCache().get("copyRemainRecordQtyMapJson");
			view.getPageCache().put("remainRecordQtyMapJson", copyRemainRecordQtyMapJson);
			String copyEntryUseQtyMapJson = (String)view.getPageCache().get("copyEntryUseQtyMapJson");
			view.getPageCache().put("entryUseQtyMapJson", copyEntryUseQtyMapJson);
		}
	}
	
	
	/**删除分录信息后，重新设置缓存信息，尤其是剩余库存数量需要调整
	 */
	public static void deleteMatchInfoPageCache(int index, IFormView view, String entry) {
		if (view != null) {
			String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
			String entrysUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
			IDataModel model = view.getModel();
			// 取被删除的行，归还其占用数量并更新缓存
			if (null == entrysUseQtyMapJson || entrysUseQtyMapJson.isEmpty()) {
				return;
			} 
			MatchingRuleEntryUseQty entrysUse = (MatchingRuleEntryUseQty)SerializationUtils.fromJsonString(entrysUseQtyMapJson, MatchingRuleEntryUseQty.class);
			DynamicObjectCollection entrys = model.getEntryEntity(entry);
			// An index past the last row leaves the cache unchanged.
			if (entrys == null  || entrys.size() <= index)  {
				return;
			}
			Long entryId = (Long)((DynamicObject)entrys.get(index)).getPkValue();

			// Rows whose id is 0 are skipped, with no cache change.
			if (!entryId.equals(0L)) {
				Map<Long, BigDecimal> entryUseQtyMap = (Map<Long, BigDecimal>)entrysUse.getEntryUseQtyMap().get(entryId);

				if (null == entryUseQtyMap || entryUseQtyMap.isEmpty()) {
					return;
				} 
				// 取出第一条使用记录
				Map.Entry<Long, BigDecimal> entryUseQtyEntry = entryUseQtyMap.entrySet().iterator().next();
				Long mapInvaccId = entryUseQtyEntry.getKey();
				BigDecimal useqty = entryUseQtyEntry.getValue();

				if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {

					MatchingRuleRemainRecord remainRecord = (MatchingRuleRemainRecord)SerializationUtils.fromJsonString(remainRecordQtyMapJson, MatchingRuleRemainRecord.class);
					BigDecimal remainRecordQty = (BigDecimal)remainRecord.getRemainRecordQtyMap().get(mapInvaccId);
					BigDecimal updateQty;
					// The used quantity goes back to the remaining stock: remaining 3 plus use 2
					// gives 5, and a missing remaining record gives just 2.
					if (null == remainRecordQty) {
						updateQty = useqty;
					} else {
						updateQty = useqty.add(remainRecordQty);
					}
					remainRecord.getRemainRecordQtyMap().put(mapInvaccId, updateQty);
					view.getPageCache().put("remainRecordQtyMapJson", SerializationUtils.toJsonString(remainRecord));

				} 
				// The use record is removed even when there is no remaining-quantity JSON to
				// credit, so deleting the same row again finds no record and changes nothing.
				entrysUse.getEntryUseQtyMap().remove(entryId);
				view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entrysUse));

			}

		} 
	}

	/**更新界面缓存信息
	 */
	public static void updateMatchPageCache(IFormView view, Long entryId, Long invaccId, BigDecimal useqty,
			BigDecimal remainRecordQty) {
		if (view != null) {
			String entryUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
			MatchingRuleEntryUseQty entryUseQty;
			if (null != entryUseQtyMapJson && !entryUseQtyMapJson.isEmpty()) {
				entryUseQty = (MatchingRuleEntryUseQty)SerializationUtils.fromJsonString(entryUseQtyMapJson, MatchingRuleEntryUseQty.class);
			} else {
				entryUseQty = new MatchingRuleEntryUseQty();
			} 
			// Any earlier record for entryId is replaced by this single invaccId and quantity.
			Map<Long, BigDecimal> singleUseQtyMap = new HashMap(2);
			singleUseQtyMap.put(invaccId, useqty);
			entryUseQty.getEntryUseQtyMap().put(entryId, singleUseQtyMap);
			view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entryUseQty));

			String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
			MatchingRuleRemainRecord remainRecord = null;
			if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {
				remainRecord = (MatchingRuleRemainRecord)SerializationUtils.fromJsonString(remainRecordQtyMapJson, MatchingRuleRemainRecord.class);
			} else {
				remainRecord = new MatchingRuleRemainRecord();
			} 
			Map<Long, BigDecimal> remainRecordQtyMap = remainRecord.getRemainRecordQtyMap();
			// remainRecordQty is stored as given, as an absolute value rather than a decrement, so
			// the caller must pass the already-reduced remaining quantity.
			remainRecordQtyMap.put(invaccId, remainRecordQty);
			view.getPageCache().put("remainRecordQtyMapJson", SerializationUtils.toJsonString(remainRecord));
		}
	}

	/**替换缓存key
	 */
	public static void transformCache(Long entryId, Long cacheEntryId, IFormView view) {
		if (view != null) {
			String entryUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
			if (null != entryUseQtyMapJson && !entryUseQtyMapJson.isEmpty()) {
				MatchingRuleEntryUseQty entryUse = (MatchingRuleEntryUseQty)SerializationUtils.fromJsonString(entryUseQtyMapJson,
						MatchingRuleEntryUseQty.class);
				Map<Long, Map<Long, BigDecimal>> entryUseQtyMap = entryUse.getEntryUseQtyMap();
				// Moves the use record from cacheEntryId to entryId; if cacheEntryId had no
				// record, entryId is mapped to null. Nothing changes when there is no use JSON.
				entryUseQtyMap.put(entryId, entryUseQtyMap.get(cacheEntryId));
				entryUse.getEntryUseQtyMap().remove(cacheEntryId);
				view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entryUse));
			}

		}
	}
    
    
}
