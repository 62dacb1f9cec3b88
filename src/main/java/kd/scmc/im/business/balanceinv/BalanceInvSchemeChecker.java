/*
 * Checks a balance-inventory scheme record for configuration problems and returns the localized
 * messages it finds, each usually ending in a newline; an empty string means nothing was reported.
 * checkSchemeDynamicObj runs the checks in a fixed order: organization parameters, match
 * dimensions, demand parameters, supply parameters, total-reserve settings, then output
 * parameters. The match-dimension step fills two field-key sets that the demand, supply and
 * reserve steps then read. checkSchemeInfo is a separate entry point that works on a
 * BalanceInventoryScheme model. It checks for a required demand source and for mappings of
 * must-input fields, using two per-instance maps that are passed to
 * BalanceInvExecuteHelper.isPropMustInput.
 */
package kd.scmc.im.business.balanceinv;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.DemandModel;
import kd.scmc.im.business.balanceinv.pojo.SupplyModel;
import kd.sdk.scmc.im.extpoint.IBalanceInvExpand;

public class BalanceInvSchemeChecker {

    /**
     * Compared with the "enabled" string of a bill conversion rule; a value of "0" produces a
     * "disabled" message. Other checks compare their "enable" field with the literal "0" instead.
     */
    private static final String STATUS_DISABLE = "0";

    /**
     * Passed to BalanceInvExecuteHelper.isPropMustInput for each demand-bill entry field. It lives
     * as long as this checker instance, so reusing one checker shares whatever that helper keeps
     * in it.
     */
    private Map<String, Boolean> demandPropMustInputMap = new HashMap<>();
	
    /**
     * The supply-bill counterpart of demandPropMustInputMap, used the same way in the second half
     * of getCheckMustInputFieldMsg.
     */
    private Map<String, Boolean> supplyPropMustInputMap = new HashMap<>();
    
    /**
     * Every one of these keys must appear in the aggregate dimension list. The loop stops at the
     * first missing key, so a single message is written even when several keys are missing.
     */
    private static final List<String> necessarySumReserveDims = Arrays.asList("org",
            "owner_type", "owner");

    /**
     * Null scheme returns only the "missing or disabled" message; otherwise every step's messages
     * are concatenated, so one call can report many problems at once. When isWorkBench is true,
     * the output-parameter step is skipped. Inside the demand step, the conversion-rule and
     * split-rule checks are skipped too.
     */
    public String checkSchemeDynamicObj(DynamicObject scheme, boolean isWorkBench) {
        StringBuilder msgBuilder = new StringBuilder();
        // 若不存在或已禁用，则不允许执行
        if (scheme == null) {
            msgBuilder.append(
                    ResManager.loadKDString("平衡利库方案不存在或已禁用。", "IM-E-344671", "scmc-im-business", new Object[0]));
            return msgBuilder.toString();
        }
        // 1、平衡利库组织参数的完整性检查
        msgBuilder.append(getOrgParamCheckMsg(scheme));
        // Both sets are filled by getMatchParamCheckMsg. That call must come before the demand,
        // supply and reserve steps, because with empty sets those steps would find nothing to
        // require and report no match-field problems.
        Set<String> demandMatchFields = new HashSet<>(16);
        Set<String> supplyMatchFields = new HashSet<>(16);
        // 2、物料维度匹配参数的完整性检查
        msgBuilder.append(getMatchParamCheckMsg(scheme, demandMatchFields, supplyMatchFields));
        // 3、需求参数的完整性检查
        msgBuilder.append(getDemandParamCheckMsg(scheme, demandMatchFields, isWorkBench));
        // 4、供应参数的完整性检查
        msgBuilder.append(getSupplyParamCheckMsg(scheme, supplyMatchFields));
        // 5、总量预留生成参数的完整性检查
        msgBuilder.append(getReserveCheckMsg(scheme, supplyMatchFields));
        // 6、非工作台情况下检查输出参数
        if (!isWorkBench) {
            msgBuilder.append(getOutPutParamCheckMsg(scheme));
        }

        return msgBuilder.toString();
    }

    /**
     * 总量预留生成参数的完整性检查
     * @param scheme
     * @param supplyMatchFields 
     * @return
     */
    private String getReserveCheckMsg(DynamicObject scheme, Set<String> supplyMatchFields) {
        // Total-reserve checks run only when reservation is needed and the total (aggregate) mode
        // is on. In any other combination this step contributes an empty string.
        boolean isSumReserve = BalanceInvExecuteHelper.isSumReserve();
        boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
        if (needReserve && isSumReserve) {
            StringBuilder msgBuilder = new StringBuilder();
            // 总量预留检查
            msgBuilder.append(getReserveSchemeCheckMsg());
            msgBuilder.append(getReserveDimCheckMsg(scheme, supplyMatchFields));
            return msgBuilder.toString();
        }
        return "";
    }

    /**
     * 总量预留维度检查
     * 1、总量预留维度必须包含“库存组织、货主类型、货主”，否则提示：
     * 总量预留维度必须包含“库存组织、货主类型、货主”，请调整。
     * 2、平衡利库方案中如果设置了“供需匹配维度”映射，且与“总量预留维度”有冲突，则提示：
     * 平衡利库供需匹配维度“xxxx”不在总量预留维度中，请调整。
     * 3、库存水位维度中如果包含了“仓库”,总量预留维度必须包含“仓库”，否则提示：
     * 库存水位维度“xxxx”包含“仓库”，总量预留维度也必须包含“仓库”，请调整。
     * @param scheme 平衡利库方案
     * @param supplyMatchFields 供需匹配维度（供应单据）
     * @return 错误提示
     */
    private String getReserveDimCheckMsg(DynamicObject scheme, Set<String> supplyMatchFields) {
        StringBuilder msgBuilder = new StringBuilder();
        // 总量预留维度
        Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
        // The aggregate config's "aggregateField" entry is cast to a list of dimension keys. The
        // necessary-dimension loop, the mapped source fields and the literal "warehouse" are all
        // compared against these keys.
        List<String> dimList = (List<String>)aggregateConfig.get("aggregateField");
        // 必须包含的维度
        for (String necessarySumReserveDim : necessarySumReserveDims) {
            if (!dimList.contains(necessarySumReserveDim)) {
                msgBuilder.append(ResManager.loadKDString("总量预留维度必须包含“库存组织、货主类型、货主”，请调整。",
                        "SBS-E-100012", "scmc-im-business", new Object[] {})).append("\n");
                break;
            }
        }
        // 是否需要检查2：供应来源中总量预留余额表参与平衡利库时才检查
        boolean needCheck = false;
        // Check 2 applies only when some supply-source row is enabled for balancing and its entity
        // number is msmod_reserveaggre. Rows with no source entity are ignored, and the scan stops
        // at the first match.
        DynamicObjectCollection supplySrcEntries = scheme.getDynamicObjectCollection("supplysrcentry");
        for (DynamicObject supplySrcEntry : supplySrcEntries) {
            DynamicObject entityInfo = supplySrcEntry.getDynamicObject("supplysrc");
            boolean entryEnable = supplySrcEntry.getBoolean("supplyinbalanceinv");
            if (entryEnable && entityInfo != null) {
                if (StringUtils.equals(entityInfo.getString("number"), "msmod_reserveaggre")) {
                    needCheck = true;
                    break;
                }
            }
        }
        // 供需匹配维度必须在总量预留维度范围内，扩展插件可替换此检查
        if (needCheck) {
            // Translates a reserve-aggregate bill column into its standard inventory field key, so
            // mapped source columns can be compared with the aggregate dimension keys in dimList.
            ColsMap billColMaps = ColsMapHelper.findBillColMaps("msmod_reserveaggre",
                    "msmod_std_inv_field");
            // Extension plugins get the first chance to produce the dimension-conflict message. If
            // the returned list's first element is non-blank, it replaces the built-in check below
            // entirely. A null, empty or blank result falls through to the built-in loop.
            PluginProxy<IBalanceInvExpand> objectPluginProxy = PluginProxy.create(IBalanceInvExpand.class,
                    "SCMC_IM_BALANCEINVEXPEND");
            List<String> maps = objectPluginProxy
                    .callReplace(expand -> expand.getReserveDimensionCheckMsg(scheme, supplyMatchFields, dimList));
            if (maps != null && !maps.isEmpty() && StringUtils.isNotBlank(maps.get(0))) {
                msgBuilder.append(maps.get(0));
            } else {
                // Only supply-model data sources whose entity is msmod_reserveaggre are examined.
                // For each of their column mappings whose target field is a supply match field,
                // the source column, once translated, must be a key in dimList. A blank or unknown
                // translation counts as a conflict, and one message is added per offending mapping
                // row.
                DynamicObject supplyModelInfo = scheme.getDynamicObject("supplymodel");
                DynamicObjectCollection modelEntries = supplyModelInfo.getDynamicObjectCollection("entryentityds");
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_supplybill");
                for (DynamicObject modelEntry : modelEntries) {
                    String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
                    if (StringUtils.equals(entityNum, "msmod_reserveaggre")) {
                        DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
                        DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
                        for (DynamicObject colMap : colMaps) {
                            String targetField = colMap.getString("targetobjcol");
                            String sourceField = colMap.getString("sourcebillcol");
                            sourceField = billColMaps.getByBillCol(sourceField);
                            if (supplyMatchFields.contains(targetField)) {
                                if (StringUtils.isBlank(sourceField) || !dimList.contains(sourceField)) {
                                    // The message shows the field's display name from
                                    // balanceinv_supplybill when it can be resolved, and the raw
                                    // target key otherwise.
                                    String fieldName = getFieldName(targetField, dataEntityType);
                                    msgBuilder.append(ResManager.loadKDString("平衡利库供需匹配维度“{0}”不在总量预留维度中，请调整。",
                                            "SBS-E-480541", "scmc-im-business", new Object[] {fieldName})).append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Check 3 runs whenever the scheme has an inventory-level dimension, regardless of
        // needCheck. The dimension is loaded from cache by id. Each entry associated with
        // bd_warehouse adds a message if "warehouse" is not an aggregate dimension, so two such
        // entries would give two identical messages.
        DynamicObject invLevelDimension = scheme.getDynamicObject("dimension");
        if (invLevelDimension != null) {
            DynamicObject dimension =
                    BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(invLevelDimension.getLong("id")),
                            "msplan_plan_dimension");
            DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                DynamicObject associationObject = entry.getDynamicObject("associationobject");
                if (StringUtils.equals("bd_warehouse", associationObject.getString("number"))) {
                    if (!dimList.contains("warehouse")) {
                        msgBuilder.append(ResManager.loadKDString("库存水位维度“{0}”包含“仓库”，总量预留维度也必须包含“仓库”，请调整。", "SBS-E-658501",
                                "scmc-im-business", new Object[] {dimension.getString("number")})).append("\n");
                    }
                }
            }
        }
        return msgBuilder.toString();
    }

    /**
     * Only the segment after the last dot is looked up. For example, "entryentity.qty" looks up
     * "qty"; if that property exists, its localized display name is returned, otherwise the whole
     * original key. A key made only of dots splits into zero parts and is returned unchanged.
     */
    private String getFieldName(String targetField, MainEntityType dataEntityType) {
        String fieldName = targetField;
        String[] arr = targetField.split("\\.");
        if (arr.length > 0) {
            IDataEntityProperty property = dataEntityType.findProperty(arr[arr.length - 1]);
            if (property != null) {
                fieldName = property.getDisplayName().getLocaleValue();
            }
        }
        return fieldName;
    }

    private String getReserveSchemeCheckMsg() {
        // 利库建议已启用的非总量自动预留方案与总量预留冲突，存在则提示先禁用
        StringBuilder msgBuilder = new StringBuilder();
        // Selects reserve schemes for the balance-inventory advice bill with status "A", automatic
        // reservation on and aggregate mode off. Such detail-level schemes conflict with total
        // reservation.
        QFilter qFilter = new QFilter("require_bill", "=", "im_balanceinv_advice").and("status",
                "=", "A").and("autoreserve", "=", true).and("aggregate", "=", false);
        DynamicObjectCollection reserveSchemes =
                QueryServiceHelper.query("msmod_reserve_scheme", "number", qFilter.toArray());

        if (reserveSchemes != null && !reserveSchemes.isEmpty()) {
            // All matching scheme numbers are joined with commas into a single message. For
            // example, two schemes R1 and R2 give "R1,R2" in one line rather than two messages.
            String name = reserveSchemes.stream()
                    .map(reserveScheme -> reserveScheme.getString("number"))
                    .collect(Collectors.joining(","));
            msgBuilder.append(
                    ResManager.loadKDString("启用总量预留，请先禁用利库建议的明细预留自动预留方案“{0}”。", "SBS-E-145122",
                            "scmc-im-business", new Object[] {name})).append("\n");
        }
        return msgBuilder.toString();
    }

    /**
     * 输出参数参数的完整性检查
     * 
     * @param scheme
     * @return
     */
    private String getOutPutParamCheckMsg(DynamicObject scheme) {
        StringBuilder msgBuilder = new StringBuilder();
        // 5、输出参数参数的完整性检查
        DynamicObjectCollection outPutEntries = scheme.getDynamicObjectCollection("autoputparamentry");
        // seq counts every output row, including rows with automatic output off. The reported row
        // number is therefore the row's 1-based position in the entry.
        int seq = 0;
        for (DynamicObject outPutEntry : outPutEntries) {
            seq++;
            boolean autoOutPut = outPutEntry.getBoolean("autoput");
            if (autoOutPut) {
                // 自动投放的单据转换规则
                DynamicObject botpInfo = outPutEntry.getDynamicObject("autoputbotp");
                // A row with automatic output on but no conversion rule reports the row number,
                // because there is no rule number to show. A rule that is present but disabled
                // reports the rule's own number instead.
                if (botpInfo == null) {
                    msgBuilder
                            .append(String
                                    .format(ResManager.loadKDString("投放参数第%1$s行单据转换规则已被删除，请检查。", "BalanceInvPrepareStep_13",
                                            "scmc-im-business", new Object[0]), seq))
                            .append("\n");
                } else {
                    String enabled = botpInfo.getString("enabled");
                    if (BalanceInvSchemeChecker.STATUS_DISABLE.equals(enabled)) {
                        msgBuilder.append(String.format(
                                ResManager.loadKDString("单据转换规则“%1$s”已禁用，请检查。", "BalanceInvPrepareStep_9",
                                        "scmc-im-business", new Object[0]),
                                botpInfo.get("number"))).append("\n");
                    }
                }
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 物料维度匹配参数的完整性检查
     * 
     * @param scheme ：实体对象
     * @param demandMatchFields ：需求 映射字段
     * @param supplyMatchFields ：供应 映射字段
     * @return
     */
    private String getMatchParamCheckMsg(DynamicObject scheme, Set<String> demandMatchFields,
            Set<String> supplyMatchFields) {
        StringBuilder msgBuilder = new StringBuilder();

        DynamicObject matchDimension = scheme.getDynamicObject("mappingdimen");
        // A disabled mapping is reported, but its fields are still collected below. The later
        // steps therefore still check against this mapping's fields.
        boolean isEnable = matchDimension.getBoolean("isenable");
        if (!isEnable) {// 物料匹配维度配置已被关闭
            msgBuilder.append(String.format(
                    ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_7",
                            "scmc-im-business", new Object[0]),
                    matchDimension.get("number"))).append("\n");
        }

        DynamicObjectCollection matchFieldCol = matchDimension.getDynamicObjectCollection("colsmap");
        // 获取目标单据信息
        DynamicObject targetObj = matchDimension.getDynamicObject("targetobj");
        // By default, demand fields come from the source column and supply fields from the target
        // column. When the mapping's target object is balanceinv_demandbill, the roles swap. For
        // example, with target balanceinv_demandbill, targetobjcol holds the demand-side key and
        // sourcebillcol the supply-side key.
        String demandBillField = "sourcebillcol";
        String supplyBillField = "targetobjcol";
        if ("balanceinv_demandbill".equals(targetObj.get("number"))) {
            demandBillField = "targetobjcol";
            supplyBillField = "sourcebillcol";
        }
        // Adding to the sets passed in is how this method hands its results to the demand, supply
        // and reserve steps. Duplicate keys collapse in the sets.
        for (DynamicObject matchFiledEntry : matchFieldCol) {
            String sourceFiled = matchFiledEntry.getString(demandBillField);
            String targetFiled = matchFiledEntry.getString(supplyBillField);
            demandMatchFields.add(sourceFiled);// 需求单据字段
            supplyMatchFields.add(targetFiled);// 供应单据字段
        }
        // Each blank-value fuzzy-match row must use fields that appear in the match mapping, on
        // both the demand and supply sides. The two sides are checked independently, so one row
        // can yield two messages.
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("matchentry");
        for (DynamicObject entry : entries) {
            String demandFieldKey = entry.getString("demandfieldkey");// 供需匹配维度（需求单据）字段
            String supplyFieldKey = entry.getString("supplyfieldkey");// 供需匹配维度（供应单据）字段
            if (!demandMatchFields.contains(demandFieldKey)) {
                msgBuilder
                        .append(ResManager.loadKDString(
                                "空值模糊匹配字段中，平衡利库需求单据的字段“{0}”，必须包含在供需匹配维度映射字段中。",
                                "BalanceInvPrepareStep_18", "scmc-im-business",
                                new Object[] {demandFieldKey}))
                        .append("\n");
            }
            if (!supplyMatchFields.contains(supplyFieldKey)) {
                msgBuilder
                        .append(ResManager.loadKDString(
                                "空值模糊匹配字段中，平衡利库供应单据的字段“{0}”，必须包含在供需匹配维度映射字段中。",
                                "BalanceInvPrepareStep_19", "scmc-im-business",
                                new Object[] {supplyFieldKey}))
                        .append("\n");
            }
        }
        return msgBuilder.toString();
    }

    /**
     * 检查指定单据在不在需求中，以及必录字段映射
     *
     * @param balanceScheme
     * @return
     */
    public String checkSchemeInfo(BalanceInventoryScheme balanceScheme) {
        // 检查领料申请单是否在需求参数中
        String checkMsg = checkBillInDemand("pm_requirapplybill", balanceScheme);
        if (StringUtils.isNotBlank(checkMsg)) {
            return checkMsg;
        }
        // 检查是否符合字段全映射
        checkMsg = getCheckMustInputFieldMsg(balanceScheme);
        if (StringUtils.isNotBlank(checkMsg)) {
            return checkMsg;
        }
        return checkMsg;
    }

    private String checkBillInDemand(String entityNum, BalanceInventoryScheme balanceScheme) {
        String errorMsg = null;
        // Looks for the key in the scheme's demand data-source map. The result is null when the
        // entity is present. Otherwise the message names the bill by its localized display name
        // from metadata.
        if (!balanceScheme.getDemandDsMap().containsKey(entityNum)) {
            String billName = MetadataServiceHelper.getDataEntityType(entityNum).getDisplayName()
                    .getLocaleValue();
            errorMsg = String.format(ResManager.loadKDString("请设置%1$s在利库方案中的需求参数为参与利库运算。",
                    "BalanceInvPrepareStep_2", "scmc-im-business", new Object[0]), billName);
        }
        return errorMsg;
    }

    /**
     * 检查必填字段映射
     */
    private String getCheckMustInputFieldMsg(BalanceInventoryScheme balanceScheme) {
        // For each entry field of the demand bill that isPropMustInput marks as required, every
        // demand data source must map the target key "entryentity." plus the field name. The same
        // check is then repeated for the supply bill. For example, one required field with two
        // data sources, one of which lacks the mapping, gives one message naming that source's
        // mapping number.
        StringBuilder errorMsg = new StringBuilder();
        DemandModel demandModel = balanceScheme.getDemandModel();
        SupplyModel supplyModel = balanceScheme.getSupplyModel();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_demandbill");
        EntityType entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
        Collection<IDataEntityProperty> entryProps = entryEntity.getFields().values();
        for (IDataEntityProperty prop : entryProps) {
            boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop, demandPropMustInputMap);
            if (mustInput) {
                // 判断该字段是否配置了映射
                for (String entityNum : demandModel.getDataSourceMap().keySet()) {
                    Set<String> targetFields = demandModel.getTargetFields(entityNum);
                    DynamicObject billFiledMap = demandModel.getBillFiledMap(entityNum);
                    // Target fields are compared in the "entryentity.<name>" form, so a mapping
                    // stored under any other prefix does not count as a match.
                    if (!targetFields.contains("entryentity." + prop.getName())) {
                        // 未配置该字段映射，提示用户补充
                        errorMsg.append(
                                String.format(ResManager.loadKDString(
                                        "平衡利库需求单中字段%1$s为必录字段，但通用映射（编码：%2$s）中未配置此字段的映射，请检查。",
                                        "BalanceInvPrepareStep_10", "scmc-im-business",
                                        new Object[0]), "entryentity." + prop.getName(),
                                        billFiledMap.getString("number")))
                                .append("\n");
                    }
                }
            }
        }
        dataEntityType = MetadataServiceHelper.getDataEntityType("balanceinv_supplybill");
        entryEntity = (EntityType) dataEntityType.getAllEntities().get("entryentity");
        entryProps = entryEntity.getFields().values();
        for (IDataEntityProperty prop : entryProps) {
            boolean mustInput = BalanceInvExecuteHelper.isPropMustInput(prop, supplyPropMustInputMap);
            if (mustInput) {
                // 判断该字段是否配置了映射
                for (String entityNum : supplyModel.getDataSourceMap().keySet()) {
                    Set<String> targetFields = supplyModel.getTargetFields(entityNum);
                    DynamicObject billFiledMap = supplyModel.getBillFiledMap(entityNum);
                    if (!targetFields.contains("entryentity." + prop.getName())) {
                        // 未配置该字段映射，提示用户补充
                        errorMsg.append(
                                String.format(ResManager.loadKDString(
                                        "平衡利库供应单中字段%1$s为必录字段，但通用映射（编码：%2$s）中未配置此字段的映射，请检查。",
                                        "BalanceInvPrepareStep_11", "scmc-im-business",
                                        new Object[0]), "entryentity." + prop.getName(),
                                        billFiledMap.getString("number")))
                                .append("\n");
                    }
                }
            }
        }
        return errorMsg.toString();
    }

    /**
     * 需求参数的完整性检查
     * 
     * @param scheme ：实体对象
     * @param demandMatchFields ：需求字段
     * @return
     */
    private String getDemandParamCheckMsg(DynamicObject scheme, Set<String> demandMatchFields,
            boolean isWorkBench) {
        StringBuilder msgBuilder = new StringBuilder();

        // A disabled demand model is reported, but its data sources are still checked below.
        DynamicObject demandModelInfo = scheme.getDynamicObject("demandmodel");
        String enable = demandModelInfo.getString("enable");
        if ("0".equals(enable)) {// 需求模型已禁用
            msgBuilder.append(String.format(
                    ResManager.loadKDString("需求模型（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_6",
                            "scmc-im-business", new Object[0]),
                    demandModelInfo.get("number"))).append("\n");

        }
        DynamicObjectCollection modelEntries = demandModelInfo.getDynamicObjectCollection("entryentityds");
        // Records every source entity in the demand model. The demand-source rows checked later
        // must refer to one of these entities.
        Set<String> demandEntitySet = new HashSet<>(modelEntries.size());
        for (DynamicObject modelEntry : modelEntries) {
            String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
            demandEntitySet.add(entityNum);// 获取来源实体
            DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
            // 字段映射是否启用
            boolean isEnable = billFieldMapInfo.getBoolean("isenable");
            if (!isEnable) {// 字段映射已被禁用
                msgBuilder.append(String.format(
                        ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_7",
                                "scmc-im-business", new Object[0]),
                        billFieldMapInfo.get("number"))).append("\n");
            }
            // Only target columns are collected, so the demand match fields are expected on the
            // target side of each data-source mapping.
            DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
            Set<String> fields = new HashSet<>(colMaps.size());
            for (DynamicObject colMap : colMaps) {
                String targetField = colMap.getString("targetobjcol");
                fields.add(targetField);// 已映射字段
            }
            // 安全库存记录不需要供需匹配维度的映射
            if (!entityNum.equals("invp_safestock_record")) {
                // Each match field missing from this data source's mapped targets adds one message
                // naming the field and the mapping number. With no match fields, nothing is
                // required here.
                for (String demandMatchField : demandMatchFields) {
                    if (!fields.contains(demandMatchField)) {
                        msgBuilder
                                .append(ResManager.loadKDString(
                                        "供需匹配维度中，平衡利库需求单据的字段“{0}”在编码为“{1}”的供需模型字段映射中为必须映射的字段。",
                                        "BalanceInvPrepareStep_16", "scmc-im-business",
                                        new Object[] {demandMatchField,
                                                billFieldMapInfo.get("number")}))
                                .append("\n");
                    }
                }
            }
        }
        DynamicObjectCollection demandSrcEntries = scheme.getDynamicObjectCollection("demandsrcentry");
        // An index loop is used so the conversion-rule message can report the row as i + 1.
        for (int i = 0; i < demandSrcEntries.size(); i++) {
            // 需求来源单据在不在
            DynamicObject demandSrcEntry = demandSrcEntries.get(i);
            DynamicObject entityInfo = demandSrcEntry.getDynamicObject("demandsrc");
            String srcNumber = entityInfo.getString("number");
            // The source row's entity must still be a data source of the demand model. The message
            // uses the entity's name, not its number.
            if (!demandEntitySet.contains(srcNumber)) {
                msgBuilder.append(
                        String.format(ResManager.loadKDString(
                                "需求参数的需求数据来源中，需求来源实体“%1$s”已从需求模型的需求数据源配置中删除，请检查。",
                                "BalanceInvPrepareStep_14", "scmc-im-business", new Object[0]),
                                entityInfo.getString("name")))
                        .append("\n");
            }
            // Safety-stock records have no output conversion rule. In workbench mode no output is
            // generated, so the rule is not checked there either.
            if (!"invp_safestock_record".equals(srcNumber) && !isWorkBench) {// 安全库存记录没有转换规则
                DynamicObject botpInfo = demandSrcEntry.getDynamicObject("demoutputbotp");
                if (botpInfo == null) {
                    msgBuilder.append(String.format(
                            ResManager.loadKDString("需求参数的需求数据来源第%1$s行，生成输出结果单据转换规则已删除，请检查。",
                                    "BalanceInvPrepareStep_12", "scmc-im-business", new Object[0]),
                            i + 1)).append("\n");
                } else {
                    String enabled = botpInfo.getString("enabled");
                    if (BalanceInvSchemeChecker.STATUS_DISABLE.equals(enabled)) {
                        msgBuilder.append(String.format(
                                ResManager.loadKDString("单据转换规则“%1$s”已禁用，请检查。", "BalanceInvPrepareStep_9",
                                        "scmc-im-business", new Object[0]),
                                botpInfo.get("number"))).append("\n");
                    }
                }
            }
        }
        // The split rule is optional; only one that is present and disabled produces a message. It
        // is not checked in workbench mode.
        if (!isWorkBench) {
            // 分单规则的检查
            DynamicObject splitRule = scheme.getDynamicObject("splitrule");
            if (splitRule != null) {
                boolean splitRuleEnable = splitRule.getBoolean("enable");
                if (!splitRuleEnable) {
                    msgBuilder.append(
                            ResManager.loadKDString(
                                    "需求参数中的分单规则（编码：{0}）已禁用，请检查。",
                                    "BalanceInvPrepareStep_20", "scmc-im-business",
                                    new Object[] {splitRule.getString("number")}))
                            .append("\n");
                }
            }
        }

        return msgBuilder.toString();
    }

    /**
     * 平衡利库组织参数的完整性检查
     * 
     * @param scheme
     * @return
     */
    private String getOrgParamCheckMsg(DynamicObject scheme) {
        // Each organization row may omit its internal supply relation. Its inventory strategy is
        // read without a null check, so a strategy is expected on every row.
        DynamicObjectCollection orgEntries = scheme.getDynamicObjectCollection("orgentryentity");
        StringBuilder msgBuilder = new StringBuilder();
        for (DynamicObject orgEntry : orgEntries) {
            DynamicObject supplyRelationInfo = orgEntry.getDynamicObject("supplyrelation");
            DynamicObject invStrategy = orgEntry.getDynamicObject("invstrategy");
            if (supplyRelationInfo != null) {// 内部供应关系可为空
                String enable = supplyRelationInfo.getString("enable");
                if ("0".equals(enable)) {
                    msgBuilder.append(String.format(
                            ResManager.loadKDString("内部供应关系（编码：%1$s）已禁用，请检查。",
                                    "BalanceInvPrepareStep_4", "scmc-im-business", new Object[0]),
                            supplyRelationInfo.get("number"))).append("\n");
                }
            }
            // A strategy whose enable string is "0" is reported by number. Each row is checked on
            // its own, so a strategy shared by several rows is reported once per row.
            String enable = invStrategy.getString("enable");
            if ("0".equals(enable)) {
                msgBuilder.append(String.format(
                        ResManager.loadKDString("库存供应策略（编码：%1$s）已禁用，请检查。",
                                "BalanceInvPrepareStep_5", "scmc-im-business", new Object[0]),
                        invStrategy.get("number"))).append("\n");
            }
        }
        return msgBuilder.toString();
    }

    private String getSupplyParamCheckMsg(DynamicObject scheme, Set<String> supplyMatchFields) {
        StringBuilder msgBuilder = new StringBuilder();
        // 4、供应参数的完整性检查
        DynamicObject supplyModelInfo = scheme.getDynamicObject("supplymodel");
        // Same structure as the demand step: a disabled model is reported, then every data
        // source's mapping is checked against the supply match fields. Safety-stock records are
        // again exempt.
        String enable = supplyModelInfo.getString("enable");
        if ("0".equals(enable)) {// 供应模型已禁用
            msgBuilder.append(String.format(
                    ResManager.loadKDString("供应模型（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_8",
                            "scmc-im-business", new Object[0]),
                    supplyModelInfo.get("number"))).append("\n");
        }
        DynamicObjectCollection modelEntries = supplyModelInfo.getDynamicObjectCollection("entryentityds");
        Set<String> supplyEntitySet = new HashSet<>(modelEntries.size());
        for (DynamicObject modelEntry : modelEntries) {
            String entityNum = modelEntry.getDynamicObject("srcbillds").getString("number");
            supplyEntitySet.add(entityNum);// 获取来源实体
            DynamicObject billFieldMapInfo = modelEntry.getDynamicObject("billfieldmap");
            // 字段映射是否启用
            boolean isEnable = billFieldMapInfo.getBoolean("isenable");
            if (!isEnable) {// 字段映射已被禁用
                msgBuilder.append(String.format(
                        ResManager.loadKDString("供需模型字段映射（编码：%1$s）已禁用，请检查。", "BalanceInvPrepareStep_7",
                                "scmc-im-business", new Object[0]),
                        billFieldMapInfo.get("number"))).append("\n");
            }
            DynamicObjectCollection colMaps = billFieldMapInfo.getDynamicObjectCollection("colsmap");
            Set<String> fields = new HashSet<>(colMaps.size());
            for (DynamicObject colMap : colMaps) {
                String targetField = colMap.getString("targetobjcol");
                fields.add(targetField);// 已映射字段
            }
            // 安全库存记录不需要供需匹配维度的映射
            if (!entityNum.equals("invp_safestock_record")) {
                for (String supplyMatchField : supplyMatchFields) {
                    if (!fields.contains(supplyMatchField)) {
                        msgBuilder.append(ResManager.loadKDString(
                                "供需匹配维度中，平衡利库供应单据的字段“{0}”在编码为“{1}”的供需模型字段映射中为必须映射的字段。",
                                "BalanceInvPrepareStep_17", "scmc-im-business",
                                new Object[] {supplyMatchField, billFieldMapInfo.get("number")}))
                                .append("\n");
                    }
                }
            }
        }
        // 检查参与平衡利库的供应来源与总量预留设置是否冲突
        boolean needReserve = BalanceInvExecuteHelper.getNeedReserve();
        // Both reserve flags are read once, before the loop, and applied to every supply-source
        // row.
        boolean isSumReserve = BalanceInvExecuteHelper.isSumReserve();
        DynamicObjectCollection supplySrcEntries = scheme.getDynamicObjectCollection("supplysrcentry");
        for (DynamicObject supplySrcEntry : supplySrcEntries) {
            DynamicObject entityInfo = supplySrcEntry.getDynamicObject("supplysrc");
            String supplyEntityNum = entityInfo.getString("number");
            // This existence check applies to every supply-source row, whether or not the row
            // takes part in balancing.
            if (!supplyEntitySet.contains(supplyEntityNum)) {
                msgBuilder.append(
                        String.format(ResManager.loadKDString(
                                "供应参数的供应数据来源中，供应来源实体“%1$s”已从需求模型的需求数据源配置中删除，请检查。",
                                "BalanceInvPrepareStep_15", "scmc-im-business", new Object[0]),
                                entityInfo.getString("name")))
                        .append("\n");
            }
            // Only rows taking part in balancing are checked against the reserve mode, and only
            // when reservation is needed. With total reservation on, im_inv_realbalance must not
            // take part. With it off, msmod_reserveaggre must not take part. Each such message
            // names the supply model's number.
            boolean participateBalanceInv = supplySrcEntry.getBoolean("supplyinbalanceinv");
            if (participateBalanceInv) {
                if (needReserve) {
                    if (isSumReserve && StringUtils.equals(supplyEntityNum, "im_inv_realbalance")) {
                        // 启用总量预留时，即时库存余额表不能参与平衡利库
                        msgBuilder.append(ResManager.loadKDString(
                                "启用总量预留，供应模型“{0}”的供应来源实体“即时库存余额表”不能开启参与平衡利库运算，请关闭。",
                                "SBS-E-601212", "scmc-im-business",
                                new Object[] {supplyModelInfo.get("number")}));
                    } else if (!isSumReserve && StringUtils.equals(supplyEntityNum,
                            "msmod_reserveaggre")) {
                        // 不启用总量预留时，总量预留余额表不能参与平衡利库
                        msgBuilder.append(
                                ResManager.loadKDString(
                                        "不启用总量预留，供应模型“{0}”的供应来源实体“总量预留余额表”不能开启参与平衡利库运算，请关闭。",
                                        "SBS-E-440877", "scmc-im-business",
                                        new Object[] {supplyModelInfo.get("number")}));
                    }
                }
            }
        }
        return msgBuilder.toString();
    }

}
