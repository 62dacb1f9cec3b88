/*
 * Follows links between source and target bills in the business-flow tracker. It loads the target
 * objects from a conversion result, collects the downstream or upstream entry-row ids of given
 * source rows, and maps target entry ids back to source entry ids. Tracker queries go through
 * BFTrackerServiceHelper or BusinessFlowDataService. ConvertDataService resolves the table id of a
 * target bill and entry. Methods filtered by that id keep only rows stored in that table. Inputs
 * or lookups that come back empty produce an empty set or map; a failed conversion produces null.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BotpPushHepler {

    public static List<DynamicObject> getTargetObject(ConvertOperationResult result){
        // A failed conversion returns null rather than an empty list, so callers must null-check.
        if(!result.isSuccess())
            return  null;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        // The provider fills nothing, so the loaded targets carry only their own field values and
        // no referenced base data.
        List<DynamicObject> targetOrder =		result.loadTargetDataObjects( new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] pkfield, IDataEntityType refrencedMainEntityTye) {
            }
        }, mainType);
        return targetOrder;

    }


    public static List<DynamicObject> getTargetObjectWithRefence(ConvertOperationResult result){
        if(!result.isSuccess())
            return  null;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        List<DynamicObject> targetOrder =		result.loadTargetDataObjects( new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] pkfield, IDataEntityType refrencedMainEntityTye) {
                // Unlike getTargetObject, referenced objects are loaded here, so reference fields
                // on the targets are populated.
                BusinessDataServiceHelper.loadRefence(pkfield,refrencedMainEntityTye);
            }
        }, mainType);
        return targetOrder;
    }


    /**
     * 根据源单单据体ID集合从单据转换中查询下游业务数据
     * @param srcBillEntity 源单主实体
     * @param srcEntryEntity 源单单据体
     * @param srcEntryIds 源单单据体行ID集合
     * @return 源单单据体行ID集合对应的所有下游对应的集合
     */
    public static Set<Long> getAllTrackDowBillInfo(String srcBillEntity, String srcEntryEntity,
        Collection<Long> srcEntryIds) {
        // The set removes duplicates when several source rows lead to the same downstream row.
        Set<Long> targetEntryId = new HashSet<>(srcEntryIds.size());
        List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(srcBillEntity, srcEntryEntity, srcEntryIds.toArray(new Long[0]));
        for (BFRowLinkDownNode rowLinkDown : nodes) {
            // findAllChildNodes walks every downstream level, so the result holds rows of any bill
            // type at any depth.
            List<BFRowLinkDownNode> findAllChildNodes = rowLinkDown.findAllChildNodes();
            for (BFRowLinkDownNode childNodes : findAllChildNodes) {
                targetEntryId.add(childNodes.getRowId().getEntryId());
            }
        }
        return targetEntryId;
    }

    /**
     * 根据源单单据体ID集合获取下游指定单据的单据体ID集合
     * @param srcBillEntity 源单主实体
     * @param srcEntryEntity 源单单据体
     * @param srcEntryIds 源单单据体行ID集合
     * @param tgtBillEntity 源单下游主实体
     * @param tgtEntryEntity 源单下游单据体
     * @return
     */
    public static  Set<Long> getTrackDownBillInfo(String srcBillEntity, String srcEntryEntity ,Collection<Long> srcEntryIds, String tgtBillEntity , String tgtEntryEntity){
        // Only the direct children (getTNodes) of each source row are examined, so rows further
        // downstream are not reached.
        List<BFRowLinkDownNode> dowNodes =  BFTrackerServiceHelper.loadLinkDownNodes( srcBillEntity,  srcEntryEntity , srcEntryIds.toArray(new Long[srcEntryIds.size()]));
        if(dowNodes==null||dowNodes.isEmpty()){
            return  new HashSet<>(0);
        }
        Set<Long> badDealEntryId = new HashSet<>(dowNodes.size());
        ConvertDataService  svc = new ConvertDataService();
        // The table id identifies the requested target bill and entry, and child rows stored in
        // any other table are skipped.
        TableDefine tableDifine = svc.loadTableDefine(tgtBillEntity,tgtEntryEntity);
        if(tableDifine == null){
           return badDealEntryId ;
        }
        Long  badDealTableId= tableDifine.getTableId();
        for(BFRowLinkDownNode node : dowNodes){
            Collection<BFRowLinkDownNode> values = node.getTNodes().values();
            for(BFRowLinkDownNode upNode:values){
                BFRowId rowId = upNode.getRowId();
                // The table id is compared as a Long object with equals, not by reference.
                if(!badDealTableId.equals(rowId.getTableId()))
                    continue;
                badDealEntryId.add(rowId.getEntryId());
            }
        }
        return badDealEntryId;
    }

    /**
     * 根据下游查询上游对应的指定单据的单据体ID集合
     * @param srcBillEntity 源单主实体
     * @param srcEntryEntity 源单单据体
     * @param srcEntryIds 源单单据体行ID集合
     * @param tgtBillEntity 上游主实体
     * @param tgtEntryEntity 上游单据体
     * @return 返回指定上游单据的单据体ID集合
     */
    public static  Set<Long> getTrackUpBillInfo(String srcBillEntity, String srcEntryEntity ,Collection<Long> srcEntryIds, String tgtBillEntity , String tgtEntryEntity){
        Set<Long>  badDealEntryId = new HashSet<>(16);
        ConvertDataService  svc = new ConvertDataService();
        // The target table is resolved before the tracker query, so an unknown target returns an
        // empty set without loading any links.
        TableDefine tableDifine = svc.loadTableDefine(tgtBillEntity,tgtEntryEntity);
        if(tableDifine == null){
            return  badDealEntryId ;
        }
        Long  badDealTableId= tableDifine.getTableId();
        List<BFRowLinkUpNode> upNodes =  BFTrackerServiceHelper.loadLinkUpNodes(srcBillEntity, srcEntryEntity,srcEntryIds.toArray(new Long[srcEntryIds.size()]));
        if(upNodes == null||upNodes.isEmpty()){
            return new HashSet<>(0);
        }
        for(BFRowLinkUpNode node : upNodes){
            // getSNodes gives the direct source rows of each downstream row, and only those in the
            // target table are kept.
            Collection<BFRowLinkUpNode> values = node.getSNodes().values();
            for(BFRowLinkUpNode upNode:values){
                BFRowId rowId = upNode.getRowId();
                if(!badDealTableId.equals(rowId.getTableId()))
                    continue;
                badDealEntryId.add(rowId.getEntryId());
            }
        }
        return  badDealEntryId;
    }

    /**
     * 返回  Map<下游单据体ID,上游对应单据体ID>
     * @param srcBillEntity 源单主实体
     * @param srcEntryEntity 源单单据体
     * @param srcEntryIds 源单单据体行ID集合
     * @param tgtBillEntity 源单下游主实体
     * @param tgtEntryEntity 源单下游单据体
     * @return
     * @see #getTrackDownBillMap(String, String, Collection, Collection, String, String)
     */
    @Deprecated
    public static Map<Long,Long>  getTrackDownBillMap(String srcBillEntity, String srcEntryEntity ,Collection<Long> srcEntryIds, String tgtBillEntity , String tgtEntryEntity)
    {
        // Null or empty entry ids return an empty map without querying the flow service.
        if(srcEntryIds!=null  && !srcEntryIds.isEmpty()){
            BusinessFlowDataService service = new BusinessFlowDataService();
            List<BFRow>  dowNodes= service.loadTargetRowIds(srcBillEntity,srcEntryEntity,srcEntryIds.toArray(new Long[srcEntryIds.size()]));
            return getDownBillMap(srcEntryIds, tgtBillEntity, tgtEntryEntity, dowNodes);
        }else{
            return   new HashMap<>(0);
        }
    }

    public static Map<Long,Long>  getTrackDownBillMap(String srcBillEntity, String srcEntryEntity ,Collection<Long> srcIds,Collection<Long> srcEntryIds, String tgtBillEntity , String tgtEntryEntity)
    {

        if(srcEntryIds!=null  && !srcEntryIds.isEmpty()){
            BusinessFlowDataService service = new BusinessFlowDataService();
            // This overload also passes the source bill ids, which narrows the tracker query;
            // srcIds must not be null when srcEntryIds is non-empty.
            List<BFRow>  dowNodes= service.loadTargetRowIds(srcBillEntity,srcEntryEntity,srcIds.toArray(new Long[srcIds.size()]),srcEntryIds.toArray(new Long[srcEntryIds.size()]), OperateOption.create());
            return getDownBillMap(srcEntryIds, tgtBillEntity, tgtEntryEntity, dowNodes);
        }else{
            return   new HashMap<>(0);
        }

    }

    private static Map<Long, Long> getDownBillMap(Collection<Long> srcEntryIds, String tgtBillEntity, String tgtEntryEntity, List<BFRow> dowNodes) {
        if(dowNodes==null ||dowNodes.isEmpty()){
            return  new HashMap<>(0);
        }
        Map<Long, Long> badDealEntryIdMap = new HashMap<>(dowNodes.size());
        ConvertDataService  svc = new ConvertDataService();
        TableDefine tableDifine = svc.loadTableDefine(tgtBillEntity,tgtEntryEntity);
        if(tableDifine == null){
            return   badDealEntryIdMap;
        }
        Long  badDealTableId= tableDifine.getTableId();
        for(BFRow node : dowNodes){
            // Rows whose source entry was not requested are dropped, even when the flow service
            // returned them.
            if(!srcEntryIds.contains(node.getSId().getEntryId()))
                continue;
            BFRowId rowId = node.getId();
            if(!badDealTableId.equals(rowId.getTableId()))
                continue;
            // Keys are target entry ids and values are source entry ids; a target linked from two
            // requested sources keeps the one seen last.
            badDealEntryIdMap.put(rowId.getEntryId(),node.getSId().getEntryId());
        }

        //go deep entry ids
        for(Map.Entry<Long,Long> entry : badDealEntryIdMap.entrySet()){
            Long value = entry.getValue();
            // A value that is itself a key means its source row is also a target. The value is
            // replaced by that row's own source, one step per entry. Example: 20→10 and 30→20 give
            // 30→10.
            Long srcId = badDealEntryIdMap.get(value);
            if(srcId != null){
                // Only existing keys are overwritten, so the map's structure does not change while
                // it is iterated.
                badDealEntryIdMap.put(entry.getKey(),srcId);
            }
        }
        return  badDealEntryIdMap;
    }

    /**
     * 获取追踪单据数据（传入多个单据ID和单据体ID）
     */
    public static Map<Long, List<Long>> getTrackDownEntryIdsMap(String srcBillEntity, String srcEntryEntity, Set<Long> srcBillIds, Collection<Long> srcEntryIds,
                                                            String tgtBillEntity, String tgtEntryEntity) {
        // 初始化 Map
        Map<Long, Set<Long>> srcEntryIdTarEntryIdsSetMap = new HashMap<>(16);
        // Empty or null bill ids or entry ids return an immutable empty map.
        if (srcEntryIds == null || srcEntryIds.isEmpty() || srcBillIds == null || srcBillIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // 获取单据转换追踪下游单据
        BusinessFlowDataService service = new BusinessFlowDataService();
        List<BFRow> dowNodes = service.loadTargetRowIds(srcBillEntity, srcEntryEntity, srcBillIds.toArray(new Long[0]), srcEntryIds.toArray(new Long[0]), OperateOption.create());
        //check dow nodes size
        if(dowNodes == null || dowNodes.isEmpty()){
            return Collections.emptyMap();
        }
        // 转换表定义
        ConvertDataService svc = new ConvertDataService();
        TableDefine tableDifine = svc.loadTableDefine(tgtBillEntity, tgtEntryEntity);
        // If the target bill and entry cannot be resolved, the result is an empty map.
        if (tableDifine == null) {
            return Collections.emptyMap();
        }
        // 构造结果
        Set<Long> srcIdsSet = new HashSet<>(srcEntryIds);
        for (BFRow node : dowNodes) {
            BFRowId id = node.getId();
            BFRowId sId = node.getSId();
            // 源单据体ID
            Long entryId = sId.getEntryId();
            // 下游单据体ID
            Long tarEntryId = id.getEntryId();
            // First pass: each requested source entry gets the set of its direct downstream entry
            // ids.
            if (srcIdsSet.contains(entryId)){
                Set<Long> tarEntryIds = srcEntryIdTarEntryIdsSetMap.computeIfAbsent(entryId, k -> new HashSet<>(8));
                tarEntryIds.add(tarEntryId);
            }
        }
        // go deep：下游的下游单据体ID也归入对应的源单据体
        for (BFRow node : dowNodes) {
            BFRowId id = node.getId();
            BFRowId sId = node.getSId();
            // 源单据体ID
            Long entryId = sId.getEntryId();
            // Rows that start from a requested source were handled in the first pass.
            if (srcEntryIdTarEntryIdsSetMap.containsKey(entryId)){
                continue;
            }
            // Second pass: a row whose source is already in some set adds its target to that set.
            // Example: source 1 with rows 1→2 and 2→3 gives 1→{2, 3}.
            for(Map.Entry<Long, Set<Long>> entry : srcEntryIdTarEntryIdsSetMap.entrySet()){
                Set<Long> value = entry.getValue();
                if(value == null || !value.contains(entryId)) {
                    continue;
                }
                Set<Long> set = srcEntryIdTarEntryIdsSetMap.get(entry.getKey());
                // Only the set's contents change, so iterating the outer map stays valid.
                set.add(id.getEntryId());
            }
        }
        return convertSetMapToListMap(srcEntryIdTarEntryIdsSetMap);
    }

    /**
     * 将 Map<Long, Set<Long>> 转为 Map<Long, List<Long>>
     */
    private static Map<Long, List<Long>> convertSetMapToListMap(Map<Long, Set<Long>> setMap) {
        Map<Long, List<Long>> listMap = new HashMap<>(setMap.size());
        for (Map.Entry<Long, Set<Long>> entry : setMap.entrySet()) {
            // Each set is copied into a new list, so list order follows the HashSet iteration
            // order.
            listMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return listMap;
    }
}
