/*
 * Validates an operation's field-mapping setup and turns selected stock-report rows into the
 * parameters for opening a new other-inbound or other-outbound bill. checkData reads the mapping
 * id for the operation through SQL, then loads that mapping configuration and requires that it is
 * enabled. getMapping turns the configuration's column rows into a target-field to source-field
 * map. buildAdjustBill takes a map of that shape. It keeps only the selected rows whose quantities
 * can be adjusted, requires a single inventory organization, and then calls dealMaterialInvInfo to
 * copy each row's mapped values into the custom parameters of the bill to be shown.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.IReportListModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计量尾差调整通用Helper
 */
public class RealBalTailDiffAdjustHelper {

    /**
     * Resource module name passed to ResManager.loadKDString for each localized message in this
     * class.
     */
    private static final String SCMC = "scmc-im-business";

    /**
     * 校验数据
     * @param args
     */
    public static DynamicObject checkData(BeforeDoOperationEventArgs args, int[] selectedRows) {
        // An empty selection is rejected before the operation is inspected, so no database query
        // runs.
        if (selectedRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据后进行操作。","RealBalTailDiffAdjustHelper_4",SCMC,new Object[]{}));
        }

        // The event source is cast without a check, so any source that is not an AbstractOperate
        // fails here with a ClassCastException.
        AbstractOperate sourceOperation = (AbstractOperate)args.getSource();
        String opKey = sourceOperation.getOperateKey();

        // A null operate key returns null instead of throwing, so the caller gets no configuration
        // and no error.
        if(opKey == null){
            return null;
        }

        // 获取映射配置ID数据 - 直接写SQL
        String sql = "select FCOMMONMAPID from T_IM_TAILADJUST_SETTING where fopnum = ?";
        // The settings row is found by the operate key plus "_setting"; for example, key
        // "adjustin" queries fopnum "adjustin_setting" on the "scm" route.
        DataSet ds = DB.queryDataSet("RealBalTailDiffAdjustHelper.checkData", new DBRoute("scm"), sql, new Object[]{opKey + "_setting"});
        DynamicObject commonMapConfig = null;
        Object fcommonmapid = null;
        try {
            // If several rows match, the last FCOMMONMAPID read wins; if none match, the value
            // stays null and the next check throws.
            while(ds.hasNext()){
                Row row = ds.next();
                fcommonmapid = row.get("FCOMMONMAPID");
            }
        } finally {
            // Closing the DataSet in finally releases it even when reading a row throws.
            ds.close();
        }

        if(fcommonmapid == null){
            throw new KDBizException(ResManager.loadKDString("请到操作按钮中添加对应的通用映射配置。","RealBalTailDiffAdjustHelper_5",SCMC,new Object[]{}));
        }
        //查询
        commonMapConfig = BusinessDataServiceHelper.loadSingle(fcommonmapid,"sbs_billfieldmapping");

        // An id may exist in the settings table while the mapping record it points to cannot be
        // loaded.
        if(commonMapConfig == null){
            throw new KDBizException(ResManager.loadKDString("映射配置不存在，请到按钮操作中配置其他映射。","RealBalTailDiffAdjustHelper_6",SCMC,new Object[]{}));
        }

        boolean isEnable = commonMapConfig.getBoolean("isenable"); //是否启用
        if(!isEnable){ // 判断映射是否启用
            // The localized template has one %s, which is filled with the configuration's number.
            throw new KDBizException(String.format(ResManager.loadKDString("映射配置“%s”已禁用，请到“业务设置->通用配置->通用映射配置”中启用或在按钮操作中配置其他映射。","RealBalTailDiffAdjustHelper_7",SCMC,new Object[]{}),commonMapConfig.getString("number")));
        }
        return commonMapConfig;
    }

    /**
     *
     * 获取映射
     * @param commonMapConfig
     * @return
     */
    public static Map<String, String> getMapping(DynamicObject commonMapConfig) {
        // Each row of "colsmap" gives one target field and the source field that feeds it.
        DynamicObjectCollection colsMapping = commonMapConfig.getDynamicObjectCollection("colsmap"); //映射
        Map<String, String> colMapping = new HashMap<>(colsMapping.size() * 2);
        for (DynamicObject row : colsMapping){
            String selectValue = row.getString("selectvalue");
            // Only a null or "0" selectvalue is accepted; any other value aborts the whole
            // mapping, not just that row.
            if (selectValue != null && !"0".equals(selectValue)) {
                throw new KDBizException(
                        ResManager.loadKDString("计量尾差调整的通用映射配置中，字段映射的“取值”仅支持”源单字段“，请到“业务设置->通用配置->通用映射配置”中修改。",
                                "RealBalTailDiffAdjustHelper_8", SCMC, new Object[]{}));
            }
            String targetObjCol = row.getString("targetobjcol");
            String sourceBillCol = row.getString("sourcebillcol");
            if(targetObjCol == null || sourceBillCol == null){
                throw new KDBizException(ResManager.loadKDString("计量尾差调整的通用映射配置中，字段映射的“目标业务实体”或”来源单据“的“标识”不能为空，请到“业务设置->通用配置->通用映射配置”中修改。","RealBalTailDiffAdjustHelper_9",SCMC,new Object[]{}));
            }

            // If two rows name the same target field, the later row overwrites the earlier source
            // field.
            colMapping.put(targetObjCol,sourceBillCol);
        }
        return colMapping;
    }

    /**
     * Returns a show parameter for im_otherinbill when opKey is "adjustin" and for im_otheroutbill
     * otherwise, throws when no row qualifies or the rows span several organizations, and returns
     * null when no kept row has an organization.
     */
    public static BillShowParameter buildAdjustBill(ReportList reportList,Map<String, String> colsMapping,String opKey) {

        // 1.参数校验
        int[] selectedRows = reportList.getEntryState().getSelectedRows();
        IReportListModel reportModel = reportList.getReportModel();
        // 库存组织
        Set<Object> orgIds = new HashSet<Object>(16);
        // 符合规则的数据
        DynamicObjectCollection rowDataList = new DynamicObjectCollection();

        // Holds the primary key of the last kept row that has an organization; because orgIds must
        // end with exactly one entry, this is that organization.
        Long orgId = 0L;
        // When parameter INV0009 is on, only baseqty and qty2nd decide whether a row is skipped;
        // when it is off, qty is checked as well.
        boolean onlyBaseUnit = SupplyChainParameterHelper.getEnableScmParam("INV0009");
        // Any opKey other than "adjustin" is treated as an outbound adjustment here.
        boolean adjustIn = "adjustin".equals(opKey);//是否是入库调整
        for(int rowIndex : selectedRows){
            // 开启库存更新基本数量进行尾差调整的特殊逻辑：
            // (1) 入库调整跳过基本数量和辅助数量均不小于0的分录；
            // (2) 出库调整跳过基本数量和辅助数量均不大于0的分录；

            // 获取行
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            BigDecimal baseQty = rowData.getBigDecimal("baseqty");
            BigDecimal qty2nd = rowData.getBigDecimal("qty2nd");

            // 基本数量和辅助数量是否均大于等于0
            boolean baseQtyAndQty2ndGeZero = baseQty.compareTo(BigDecimal.ZERO) >= 0 && qty2nd.compareTo(BigDecimal.ZERO) >= 0;
            // 基本数量和辅助数量是否均小于等于0
            boolean baseQtyAndQty2ndLeZero = baseQty.compareTo(BigDecimal.ZERO) <= 0 && qty2nd.compareTo(BigDecimal.ZERO) <= 0;

            if(onlyBaseUnit){ // 开启
                // Example: for an inbound adjustment, baseqty 5 and qty2nd 0 are both at least 0,
                // so the row is skipped; baseqty -2 and qty2nd 0 keep it. For an outbound
                // adjustment, baseqty -1 and qty2nd 0 are skipped.
                if((adjustIn && baseQtyAndQty2ndGeZero) || (!adjustIn && baseQtyAndQty2ndLeZero)){
                    continue;
                }

            } else {
                BigDecimal qty = rowData.getBigDecimal("qty");
                // 入库调整：数量、基本数量、辅助数量均>=0时跳过；出库调整：均<=0时跳过
                if((adjustIn && baseQtyAndQty2ndGeZero && qty.compareTo(BigDecimal.ZERO) >= 0) || (!adjustIn && baseQtyAndQty2ndLeZero && qty.compareTo(BigDecimal.ZERO) <= 0)){
                    continue;
                }
            }

            // A row without an organization is still kept, but it adds no organization id.
            DynamicObject org = rowData.getDynamicObject("org");
            if(org != null){ // 库存组织
                orgIds.add(org.getPkValue());
                // The primary key is cast to Long, so a non-Long key would throw
                // ClassCastException.
                orgId = (Long)org.getPkValue();
            }

            rowDataList.add(rowData);
        }

        // This is reached only when every selected row was skipped; the message depends on both
        // the parameter and the direction.
        if(rowDataList.size() == 0){
            String msg = "";
            if(onlyBaseUnit) {
                msg = adjustIn ? ResManager.loadKDString("不允许对基本数量或辅助数量为正数的分录进行入库调整，请重新选择。","ISCC-E-751676",SCMC,new Object[]{}):ResManager.loadKDString("不允许对基本数量或辅助数量为负数的分录进行出库调整，请重新选择。","ISCC-E-687833",SCMC,new Object[]{});
            } else {
                msg = adjustIn ? ResManager.loadKDString("不允许对数量或基本数量或辅助数量为正数的分录进行入库调整，请重新选择。","RealBalTailDiffAdjustHelper_1",SCMC,new Object[]{}):ResManager.loadKDString("不允许对数量或基本数量或辅助数量为负数的分录进行出库调整，请重新选择。","RealBalTailDiffAdjustHelper_2",SCMC,new Object[]{});
            }
            throw new KDBizException(msg);
        }
        // Rows were kept, but none had an organization, so no bill is prepared and the caller
        // receives null.
        if(orgIds.isEmpty()){
            return null;
        }
        if(orgIds.size() > 1){
            throw new KDBizException(ResManager.loadKDString("只能对同一库存组织下的数据进行尾差调整，请重新选择。","RealBalTailDiffAdjustHelper_3",SCMC,new Object[]{}));
        }

        //过滤已启用库存的组织，拉取时要依据物料档案的组织过滤
        QFilter invgorg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",orgId);
        // 去掉 status = 'C' 的过滤条件
        handleNestStatusFilter(invgorg);

        // The returned map holds the per-row values together with flags that the opened bill reads
        // from its custom parameters.
        Map<String,Object> paramMap = dealMaterialInvInfo(rowDataList,invgorg,colsMapping,opKey);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("adjustin".equals(opKey) ? "im_otherinbill" : "im_otheroutbill");
        showParameter.setCustomParams(paramMap);
        // 其他出入库
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return showParameter;

    }

    /**
     * 将 status = 'C' 的过滤条件（含嵌套条件）替换为恒真条件 1 = 1
     * @param qFilter
     */
    private static void handleNestStatusFilter(QFilter qFilter) {
        // Works recursively and changes the filter in place: a node with property "status" and
        // value "C" (any case) becomes property "1" with value 1, and its nests are not visited.
        String property = qFilter.getProperty();
        Object value = qFilter.getValue();

        // A node whose property or value is null is left unchanged, and its nested filters are not
        // searched either.
        if(property != null && value != null){
            if("status".equals(property) && "C".equalsIgnoreCase(value.toString())){
                qFilter.__setProperty("1");
                qFilter.__setValue(1);
                return;
            }

            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            // Each nested filter is processed with the same rule, so a status condition at any
            // depth under a non-null node is neutralized.
            for(QFilter.QFilterNest nest : nests){
                QFilter filter = nest.getFilter();
                handleNestStatusFilter(filter);
            }
        }
    }

    /**
     * 处理库存信息数据
     * @param rowDataList
     * @param invgorg
     * @param colsMapping
     * @param opKey
     */
    private static Map<String, Object> dealMaterialInvInfo(DynamicObjectCollection rowDataList, QFilter invgorg, Map<String, String> colsMapping, String opKey) {
        // When this parameter is on, mappings that read qty or unit read baseqty and baseunit
        // instead.
        boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
        // One master id is collected per kept row, duplicates included; these are matched against
        // the inventory info "masterid".
        List<Long> masterIds = new ArrayList<>(rowDataList.size());
        for (DynamicObject rowData : rowDataList){
            DynamicObject material = rowData.getDynamicObject("material");
            // Material master ids from the report rows. They are matched against the inventory info
            // "masterid".
            Long id = material.getLong("masterid");
            masterIds.add(id);
        }

        // Restricts inventory info to the rows' material masters and to the records visible to the
        // organization.
        QFilter qFilter = new QFilter("masterid","in",masterIds);
        qFilter.and(invgorg);

        // The result is keyed by inventory info primary key, and only the "id" property is
        // selected.
        Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo","id",qFilter.toArray());
        Map<Long, Long> rowIdAndInvIdMap = new HashMap<>(materialDymLoad.size());
        for(Map.Entry<Object, DynamicObject> materialDym : materialDymLoad.entrySet()){
            // If two inventory info records share a master id, the later one in iteration order
            // wins.
            Long masterId = materialDym.getValue().getLong("masterid.id");
            rowIdAndInvIdMap.put(masterId,(Long)materialDym.getKey()); //masterId-库存信息ID
        }

        // 时间
        Set<String> dateFields = new HashSet<>(4);
        List<Map<String,Object>> rowParamList = new ArrayList<>();
        for (DynamicObject rowData : rowDataList){
            // Builds one parameter map per kept row, in the same order as rowDataList.
            Map<String,Object> rowParamMap = new HashMap<>(32);
            for(Map.Entry<String,String> entry: colsMapping.entrySet()){
                String targetKey = entry.getKey();
                String sourceKey = entry.getValue();
                // Example: a mapping whose source is "qty" takes the row's baseqty value when the
                // parameter is on.
                if (isBaseUtilUpdInv) {
                    if ("qty".equals(sourceKey)) {
                        sourceKey = "baseqty";
                    } else if ("unit".equals(sourceKey)) {
                        sourceKey = "baseunit";
                    }
                }

                // A source field missing from the row or holding null leaves its target key absent
                // from that row's map.
                if(!rowData.containsProperty(sourceKey)){
                    continue;
                }
                Object reportValue = rowData.get(sourceKey);
                if(reportValue == null){
                    continue;
                }

                if(reportValue instanceof DynamicObject){
                    // 物料：对应库存信息ID
                    if("material".equals(sourceKey)){
                        DynamicObject material = rowData.getDynamicObject(sourceKey);
                        Long rowDataMaterialId = material.getLong("masterid");
                        // A material maps to its inventory info id, not to the material id; when
                        // no inventory info was found, both the target key and materialmasterid
                        // are left out.
                        if(rowIdAndInvIdMap.containsKey(rowDataMaterialId)){
                            rowParamMap.put(targetKey,rowIdAndInvIdMap.get(rowDataMaterialId));
                            // 物料主ID
                            rowParamMap.put("materialmasterid",rowDataMaterialId);
                        }
                    }else{
                        // Other referenced objects pass only their id, read through the ".id"
                        // path.
                        rowParamMap.put(targetKey,rowData.get(sourceKey + ".id") );
                    }
                }else if(reportValue instanceof BigDecimal){
                    BigDecimal value = rowData.getBigDecimal(sourceKey);
                    // 入库调整：正数调整成0  出库调整：负数调整成0
                    if("adjustin".equals(opKey) && value.compareTo(BigDecimal.ZERO) > 0 || "adjustout".equals(opKey) && value.compareTo(BigDecimal.ZERO) < 0){
                        value = BigDecimal.ZERO;
                    }else{
                        value = value.abs(); // 绝对值
                    }
                    rowParamMap.put(targetKey,value);
                }else {
                    // Other values are passed as they are; Date values also record their target
                    // key so that dateFields lists them.
                    rowParamMap.put(targetKey,reportValue);
                    if(reportValue instanceof Date){
                        dateFields.add(targetKey);
                    }
                }
            }
            rowParamList.add(rowParamMap);
        }
        Map<String,Object> paramMap = new HashMap<>(4);
        // Every kept row's map goes under "rows", even when none of its mapped fields was copied.
        paramMap.put("rows",rowParamList);
        // 计量尾差
        paramMap.put("isMeasureAdjust",true);
        // 新尾差调整标识
        paramMap.put("isNewAdjust",true);
        // 映射关系
        paramMap.put("colsmapping",colsMapping);
        // 日期类型字段
        paramMap.put("dateFields",dateFields);
        return paramMap;
    }
}
