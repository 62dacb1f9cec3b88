/*
 * Resolves BOTP upstream links for bill entries. getDemandBOTPLinkBillEntryIds walks the saved
 * link tracker from each target row to an upstream row on a different bill of the same entity,
 * then looks up that row's seq in one batch query. getBotpUpLink4NoSave reads the link sub-entries
 * held in memory on a bill that may not be saved. It then asks ReserveHelper for the source bills'
 * own upstream bills and entry paths and merges them into maps keyed by form and entry identifier.
 * The two methods share only ALGO, the label used for dataset queries.
 */
package kd.scmc.im.business.helper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;

public class BOTPLinkHelper {

    /**
     * Passed as the algo key to queryDataSet, which labels the dataset query issued by this class.
     */
    private static String ALGO = "kd.scmc.im.business.helper.botp.BOTPLinkHelper";

    /**
     * 获取需求关联BOTP关联单据唯一ID和需求单ID的对应关系
     * @param billNumber 需求单标识
     * @param entryNumber 需求子单体标识
     * @param targetBillIds 需求子单ID数组
     * @param targetEntryIds 需求子单体ID数组
     * @return Map<需求子单体行ID,Map<id/entryid/seq: 来源单据值>>
     */
    public static Map<Long, Map<String, Object>> getDemandBOTPLinkBillEntryIds(String billNumber, String entryNumber,
                                                                               Long[] targetBillIds, Long[] targetEntryIds) {
        // 根据单体ID获取当前单据体Map<行标识,Map<来源单据标识: 来源单据Id>>
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // 加载上游关联节点
        List<BFRowLinkUpNode> listUpNode = BFTrackerServiceHelper.loadLinkUpNodes(billNumber, entryNumber, targetBillIds, targetEntryIds, null);
        // 获取所有来源单据的单体行ID
        Set<Long> srcBillEntryIds = new HashSet<>();
        // 循环取 List 关联上游关联节点
        for (BFRowLinkUpNode bfRowLinkUpNode : listUpNode) {
            // A new map is made for each target row, but it is stored only when a matching source
            // is found, so target rows with no same-entity source are absent from the result.
            Map<String, Object> srcBillMap = new HashMap<>(2);
            // 获取目标行节点
            BFRowId targetRowId = bfRowLinkUpNode.getRowId();
            Long tarEntryId = targetRowId.getEntryId();
            Long tarBillId = targetRowId.getBillId();
            // 根据目标行节点获取每一条上游关联节点----集合
            List<BFRowLinkUpNode> allSourceNodes = bfRowLinkUpNode.findAllSourceNodes();
            // Scans source nodes from last to first and stops at the first one that sits on a
            // different bill from the target and whose main table belongs to billNumber.
            for (int i = allSourceNodes.size() - 1; i >= 0; i--) {
                BFRowLinkUpNode sourceNode = allSourceNodes.get(i);
                // 获取来源单据id、体id 判断与目标id是否相同
                Long curBillId = sourceNode.getRowId().getBillId();
                Long curEntryId = sourceNode.getRowId().getEntryId();
                // Nodes on the target's own bill are skipped, so a row never maps to its own bill.
                if (!tarBillId.equals(curBillId)) {
                    //来源单对应的表定义区分是否是主实体
                    TableDefine mainTableDefine = ConvertMetaServiceHelper.loadTableDefine(sourceNode.getRowId().getMainTableId());
                    String sourceEntityNumber = mainTableDefine.getEntityNumber();
                    // Only upstream rows of the same entity type as the target bill count. Sources
                    // from other document types are passed over.
                    if (billNumber.equals(sourceEntityNumber)) {
                        srcBillEntryIds.add(curEntryId);
                        srcBillMap.put("id", curBillId);
                        srcBillMap.put("entryid", curEntryId);
                        // If several link-up nodes share the same target entry ID, the last one
                        // processed overwrites the earlier mapping.
                        result.put(tarEntryId, srcBillMap);
                        break;
                    }
                }
            }
        }
        // 根据行id获取所有来源单据行ID的行号
        if (!srcBillEntryIds.isEmpty()) {
            // Fetches the seq of every collected source entry in a single query rather than one
            // query per row.
            QFilter filter = new QFilter(entryNumber + ".id", "in", srcBillEntryIds);
            DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, billNumber, entryNumber + ".id," + entryNumber + ".seq", filter.toArray(), null);
            Map<Long, Integer> entrySeqMap = new HashMap<>();
            // 组装行id和seq的map
            try {
                for (Row row : dataSet) {
                    entrySeqMap.put(row.getLong(entryNumber + ".id"), row.getInteger(entryNumber + ".seq"));
                }
            } finally {
                // Closed in finally so the dataset is released even if reading a row throws.
                dataSet.close();
            }
            // 遍历所有来源单据map,根据行id获取seq
            for (Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
                Map<String, Object> srcMap = entry.getValue();
                // seq is null when the query did not return that source entry ID.
                Integer seq = entrySeqMap.get(srcMap.get("entryid"));
                srcMap.put("seq", seq);
            }
        }
        return result;
    }

    /**
     * 获取未保存单据BOTP关联上游路径的来源单据Ids、来源分录Ids
     *
     * @param billDynObj 主表数据实体
     * @param entriesDynObj 单据体数据实体
     * @param formId 当前单据标识
     * @param entry 单据体标识
     */
    public static Map<String, Map<Long, List<Object>>> getBotpUpLink4NoSave(DynamicObject billDynObj, DynamicObjectCollection entriesDynObj, String formId, String entry) {
        // Map<单据或单据体标识, Map<当前单据ID或分录ID, 关联来源ID集合>>
        Map<String, Map<Long, List<Object>>> botpUpLinkMap = new HashMap<>(16);
        // The default link sub-entry name is the entry key plus "_lk". The loop below replaces it
        // with the first LinkEntryType, in the map's iteration order, that exists as a property of
        // the entry type.
        String lkEntryName = entry + "_lk";
        // 主键ID
        Long pkValue = (Long) billDynObj.getPkValue();
        // 默认使用 单据体标识_lk，若单据体包含关联实体则使用该关联实体
        Map<String, EntityType> allEntities = MetadataServiceHelper.getDataEntityType(formId).getAllEntities();
        // 单据体实体类型
        EntryType entryType = (EntryType) entriesDynObj.getDynamicObjectType();
        for (Map.Entry<String, EntityType> entities : allEntities.entrySet()) {
            if (entities.getValue() instanceof LinkEntryType) {
                if (entryType.findProperty(entities.getKey()) != null) {
                    lkEntryName = entities.getKey();
                    break;
                }
            }
        }
        Set<Long> srcIds = new HashSet<>(16);
        Long tableId = null;
        // Map<来源单据单体行ID,当前单据单体行ID>
        Map<Long, Long> srcEIdMap = new HashMap<>(16);
        // Map<当前单据单体行ID,all来源单据单体行ID>
        Map<Long, List<Object>> srcEIdLinkMap = new HashMap<>(1);
        // For each entry row, collects the source bill IDs and the first source table ID. It also
        // records a source-entry to current-entry map and a current-entry to
        // list-of-source-entries map.
        for (DynamicObject billEntry : entriesDynObj) {
            DynamicObjectCollection linkEntrys = billEntry.getDynamicObjectCollection(lkEntryName);
            // 当前单据分录ID
            Long eId = (Long) billEntry.getPkValue();
            // 遍历关联实体获取来源单据ID、来源分录ID
            for (DynamicObject linkEntry : linkEntrys) {
                srcIds.add(linkEntry.getLong(lkEntryName + "_sbillid"));
                if (tableId == null) {
                    // Only the first link row's table ID is kept, so the source form is derived
                    // from that row alone.
                    tableId = linkEntry.getLong(lkEntryName + "_stableid");
                }
                // 来源单据分录ID
                long sEid = linkEntry.getLong(lkEntryName + "_sid");
                // If one source entry is linked from several current rows, the last current row
                // wins in this reverse map.
                srcEIdMap.put(sEid, eId);

                // 来源单据分录ID集合
                List<Object> sEids = srcEIdLinkMap.get(eId);
                if (sEids == null) {
                    sEids = new ArrayList<>(1);
                    srcEIdLinkMap.put(eId, sEids);
                }
                sEids.add(sEid);
            }
        }
        // With no link rows, or no source table, the result is an empty map.
        if (tableId == null || srcIds.isEmpty()) {
            return botpUpLinkMap;
        }

        // 获取来源单据标识、关键字
        TableDefine define = EntityMetadataCache.loadTableDefine(tableId);
        // 来源单据分录关键字
        String srcEntrykey = define.getEntityKey();
        // 来源单据标识
        String srcFormId = define.getEntityNumber();
        // An empty entity number for the source table also returns the empty map.
        if (StringUtils.isEmpty(srcFormId)) {
            return botpUpLinkMap;
        }

        // Map<当前单据主ID, 来源单据关联ID集合>
        Map<Long, List<Object>> srcIdLinkMap = new HashMap<>(1);
        // 来源单据关联单据ID集合
        Set<Object> srcLinkIds = ReserveHelper.getBotpLinkBillIds(srcFormId, srcIds.toArray(new Long[srcIds.size()]));
        // Every upstream bill ID of every source bill goes into one list under the current bill's
        // primary key, keyed in the result by formId.
        srcIdLinkMap.put(pkValue, new ArrayList<>(srcLinkIds));
        botpUpLinkMap.put(formId, srcIdLinkMap);

        // Map<来源单据分录ID, 上游关联分录ID集合>
        if (StringUtils.isNotEmpty(srcEntrykey)) {
            Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(srcFormId, srcEntrykey, srcEIdMap.keySet().toArray(new Long[srcEIdMap.size()]),
                    srcIds.toArray(new Long[srcIds.size()]));
            for (Map.Entry<Object, List<Object>> botpEntry : bOTPEntryIdMap.entrySet()) {
                // 当前单据分录ID
                Long eId = srcEIdMap.get(botpEntry.getKey());
                if (eId != null) {
                    // Never null here: every value in srcEIdMap was given a list in srcEIdLinkMap
                    // during the collection loop.
                    List<Object> srcEids = srcEIdLinkMap.get(eId);
                    // 追加上游关联分录ID
                    srcEids.addAll(botpEntry.getValue());
                    srcEIdLinkMap.put(eId, srcEids);
                }
            }
            // Keyed by the entry identifier, not by the link sub-entry name.
            botpUpLinkMap.put(entry, srcEIdLinkMap);
        }

        return botpUpLinkMap;
    }

}
