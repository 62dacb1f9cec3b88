/*
 * Manages kit rows (kit parents, kit children and standard rows linked by kitpid) on the
 * "billentry" grid of a bill form. It locks price fields on kit rows and rescales child quantities
 * from the remote expandKitStructure service when a parent's qty changes. Row deletion runs in two
 * steps: deleteKitRow cancels the native delete and opens a confirm dialog through showDelConfirm,
 * and confirmCallBack must then be called from the plugin's message box closed handler to remove
 * the rows. calMaxBaseQty first prunes a kit expansion result with filterKitResult, then reads
 * audited sale outbound bills to work out per-kit quantity limits and "full set" flags.
 * getInspectRows and reCheckInspectBill trace upstream bills to exempt inspected delivery-notice
 * or return-apply rows from the delete ban.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class KitManagementHelper {

    private static final Log log = LogFactory.getLog(KitManagementHelper.class);

    /**
     * Entity key compared with a row's srcbillentity, and used to load the table definition that
     * recognises delivery-notice nodes in link-up traces.
     */
    private static final String SM_DELIVERNOTICE = "sm_delivernotice";

    /**
     * Entity key for return applies, used the same way as SM_DELIVERNOTICE.
     */
    private static final String SM_RETURNAPPLY = "sm_returnapply";

    /**
     * 父项物料/子项物料不允许录入金额相关字段
     */
    public static void setPriceAmtEnable(IFormView view, int rowIndex) {

        IDataModel model = view.getModel();
        Object productType = model.getValue("kitproducttype", rowIndex);
        // Only kitparent and kitchild rows are locked. Other rows are left untouched, because this
        // method never re-enables fields.
        boolean result = "kitparent".equals(productType) || "kitchild".equals(productType);
        if (result) {
            view.setEnable(Boolean.FALSE, rowIndex, new String[]{"price", "priceandtax", "actualprice", "actualtaxprice",
                    "taxrateid", "taxamount", "amount", "amountandtax"});
        }
    }

    /**
     * 成套发货时设置子项数量，跟随父项数量变化
     *
     */
    public static void reCalKitChildQty(IFormView view, int rowIndex, String propName) {

        IDataModel model = view.getModel();
        // Only edits to qty trigger the recalculation. Any other property change returns at once.
        if (!"qty".equals(propName)) {
            return;
        }

        DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", rowIndex);
        String productType = entryRowEntity.getString("kitproducttype");
        String kitTransferModel = entryRowEntity.getString("kittransfermodel");

        // Only a parent row in "kit" transfer mode drives its children's quantities. Nonkit
        // parents and child rows do nothing here.
        if ("kit".equals(kitTransferModel) && "kitparent".equals(productType)) {
            String mainBillEntity = entryRowEntity.getString("mainbillentity");
            long mainBillId = entryRowEntity.getLong("mainbillid");
            long mainBillEntryId = entryRowEntity.getLong("mainbillentryid");
            BigDecimal baseQty = entryRowEntity.getBigDecimal("baseqty");

            // The service takes a list of parameter maps. One map is sent, carrying the parent's
            // source bill entity, bill id, entry id and current base quantity.
            List<Map<String, Object>> parameters = new ArrayList<>();
            Map<String, Object> parameter = new HashMap<>(16);
            parameter.put("billEntity", mainBillEntity);
            parameter.put("billId", mainBillId);
            parameter.put("billEntryId", mainBillEntryId);
            parameter.put("baseQty", baseQty);
            parameters.add(parameter);
            String expandKitStructures =
                (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "expandKitStructure",
                    new Object[] {parameters});
            // The returned JSON is read as a map keyed by the parent's mainbillentryid. Each value
            // holds a status and a "child" map keyed by the child's mainbillentryid as a string.
            Map<Long, Map<String, Object>> result = JSON.parseObject(expandKitStructures, Map.class);

            // An empty reply, a FAIL status or an empty child map leaves all child rows unchanged
            // and shows no tip.
            if (result == null || result.isEmpty()) {
                return;
            }
            Map<String, Object> kitQtyPriceMap = result.get(mainBillEntryId);
            Object status = kitQtyPriceMap.get("status");
            if ("FAIL".equals(status)) {
                return;
            }
            Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>)kitQtyPriceMap.get("child");
            if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
                return;
            }

            // kitpid ties a parent row to its child rows, so only children carrying the edited
            // parent's kitpid are rescaled.
            Long pid = entryRowEntity.getLong("kitpid");
            DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");

            // Tracks which source child entries have already received their quantity. When several
            // grid rows share one mainbillentryid, the first row gets the full computed quantity
            // and later rows get zero, so the total is not counted twice. Example: rows 4 and 6
            // both come from entry 7, so row 4 gets the converted quantity and row 6 gets 0.
            List<Long> childRowMainEntryIds = new ArrayList<>(16);

            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String kitProductType = entry.getString("kitproducttype");
                String transferModel = entry.getString("kittransfermodel");
                Long childPid = entry.getLong("kitpid");

                if ("kitchild".equals(kitProductType) && "kit".equals(transferModel) && pid.equals(childPid)) {

                    long childRowMainEntryId = entry.getLong("mainbillentryid");
                    if (childRowMainEntryIds.contains(childRowMainEntryId)) {
                        model.setValue("qty", BigDecimal.ZERO, i);
                    } else {
                        // The child map is keyed by strings, so the long entry id is turned into
                        // text for the lookup.
                        Map<String, Object> childQtyMap = childEntryQtyMap.get(String.valueOf(childRowMainEntryId));
                        BigDecimal calChildBaseQty = (BigDecimal)childQtyMap.get("baseQty");
                        DynamicObject material = entry.getDynamicObject("material");
                        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                        DynamicObject unit = entry.getDynamicObject("unit");
                        // The service answers in base units. The value is converted from the row's
                        // base unit to its entry unit using the material's master record, and the
                        // result is written to qty.
                        BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material.getDynamicObject("masterid"), baseUnit, calChildBaseQty, unit);
                        model.setValue("qty", qty, i);
                        childRowMainEntryIds.add(childRowMainEntryId);
                    }
                }
            }
            view.showTipNotification(
                ResManager.loadKDString("成套发货时，修改父项数量将联动所有子项数量。", "KitManagementHelper_0", "scmc-im-business"));
        }
    }

    /**
     * 删除成套发货父项 对应的子项以及普通物料
     *
     */
    public static void deleteKitRow(IFormPlugin plugin, IFormView view, BeforeDeleteRowEventArgs e) {
        IDataModel model = view.getModel();
        List<Integer> selectParentRows = new ArrayList<>(16);
        List<Integer> selectChildRows = new ArrayList<>(16);
        List<Integer> selectStandardRows = new ArrayList<>(16);
        List<Long> pidList = new ArrayList<>(16);

        // Selected rows are sorted into parent, child and standard lists. Each selected parent's
        // kitpid is kept so all of its children can be found. Rows of any other product type fall
        // into no list.
        int[] rowIndexs = e.getRowIndexs();
        for (int rowIndex : rowIndexs) {
            Object productType = model.getValue("kitproducttype", rowIndex);
            if ("kitparent".equals(productType)) {
                selectParentRows.add(rowIndex);
                Long pid = (Long)model.getValue("kitpid", rowIndex);
                pidList.add(pid);
            } else if ("kitchild".equals(productType)) {
                selectChildRows.add(rowIndex);
            } else if ("standard".equals(productType)) {
                selectStandardRows.add(rowIndex);
            }
        }
        // 未选中父项和子项时，无需处理，直接删除
        if (selectChildRows.isEmpty() && selectParentRows.isEmpty()) {
            return;
        }

        // 取消原生删除
        e.setCancel(true);

        // pidChildRows gets every kitchild row, in either transfer mode, whose kitpid belongs to a
        // selected parent. These rows are deleted together with that parent.
        List<Integer> pidChildRows = new ArrayList<>(16);
        // key:子项的mainbillentryid，value:子项行号
        Map<Long, List<Integer>> kitKidRowMap = new HashMap<>(16);
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            long pid = entry.getLong("kitpid");
            String productType = entry.getString("kitproducttype");
            String kitTransferModel = entry.getString("kittransfermodel");
            // 选中的是父项，则对应的子项放入集合中
            if ("kitchild".equals(productType) && pidList.contains(pid)) {
                pidChildRows.add(i);
            }
            // 将父项的成套发货子项 主分录map
            if ("kitchild".equals(productType) && "kit".equals(kitTransferModel)) {
                long mainBillEntryId = entry.getLong("mainbillentryid");
                kitKidRowMap.putIfAbsent(mainBillEntryId, new ArrayList<>(16));
                kitKidRowMap.get(mainBillEntryId).add(i);
            }
        }

        // 剔除已随父项删除的子项
        selectChildRows.removeAll(pidChildRows);

        if (!selectChildRows.isEmpty()) {
            delSelectChildRows(plugin, view, selectChildRows, selectStandardRows, kitKidRowMap);
        } else {
            // With no stand-alone children selected, the delete list holds the selected parents,
            // all of their children and any selected standard rows, and all of them wait for the
            // confirm.
            List<Integer> deleteRows = new ArrayList<>(selectParentRows);
            deleteRows.addAll(pidChildRows);
            deleteRows.addAll(selectStandardRows);

            String delKitParentMsg =
                ResManager.loadKDString("删除父项物料同时将删除所有子项物料，是否删除？", "KitManagementHelper_1", "scmc-im-business");
            showDelConfirm(plugin, view, deleteRows, delKitParentMsg);
        }
    }

    /**
     * 删除选中的子项
     *
     * @param plugin
     * @param view
     * @param selectChildRows 选中的子项行
     * @param selectStandardRows 选中的普通物料行
     * @param kitKidRowMap 成套发货子项按mainbillentryid分组的行号
     */
    private static void delSelectChildRows(IFormPlugin plugin, IFormView view, List<Integer> selectChildRows,
        List<Integer> selectStandardRows, Map<Long, List<Integer>> kitKidRowMap) {
        IDataModel model = view.getModel();

        List<Integer> kitSelectChildRows = new ArrayList<>(16);
        List<Integer> noKitSelectChildRows = new ArrayList<>(16);
        // Children are split by kittransfermodel. A row whose mode is neither "kit" nor "nonkit"
        // is left out of every deletion list.
        for (Integer selectChildRow : selectChildRows) {
            Object kitTransferModel = model.getValue("kittransfermodel", selectChildRow);
            if ("kit".equals(kitTransferModel)) {
                kitSelectChildRows.add(selectChildRow);
            } else if ("nonkit".equals(kitTransferModel)) {
                noKitSelectChildRows.add(selectChildRow);
            }
        }

        if (!kitSelectChildRows.isEmpty()) {
            List<Integer> delForBidChildRows = new ArrayList<>(16);
            // For each group of kit children sharing a mainbillentryid, the selected rows are
            // taken out of the group. If nothing is left, the whole original group is forbidden.
            // Example: group 12 holds rows 3 and 5, so selecting both forbids rows 3 and 5, while
            // selecting only row 3 leaves row 5 and allows the delete.
            for (Map.Entry<Long, List<Integer>> kitKidRowEntry : kitKidRowMap.entrySet()) {
                // 父项下子项行
                List<Integer> kitKidRowList = kitKidRowEntry.getValue();
                // Copied before removeAll changes the list held in the map, so the full group can
                // still be added to the forbidden rows.
                List<Integer> origKitKidRows = new ArrayList<>(kitKidRowList);
                // 如果剔除本次选中的子项行，父项下没有剩余子项行，不允许删除
                kitKidRowList.removeAll(kitSelectChildRows);
                if (kitKidRowList.isEmpty()) {
                    delForBidChildRows.addAll(origKitKidRows);
                }
            }
            // 过滤掉业务上游是发货通知单或退货申请单且需检验的行
            List<Integer> inspectRows = getInspectRows(delForBidChildRows, model);
            // Rows whose upstream delivery notice or return apply needs inspection are exempt from
            // the ban and may be deleted alone.
            delForBidChildRows.removeAll(inspectRows);
            // One remaining forbidden row blocks the whole deletion with a tip only. The native
            // delete was already cancelled, so no row is removed.
            if (!delForBidChildRows.isEmpty()) {
                String delForBidMsg = ResManager.loadKDString("成套发货的套件子项不允许单独删除，请直接删除父项。",
                    "KitManagementHelper_2", "scmc-im-business");
                view.showTipNotification(delForBidMsg);
                return;
            }
            // The confirm covers the selected kit children, the nonkit children and the standard
            // rows. Selected parents are not added on this path.
            List<Integer> deleteRows = new ArrayList<>(kitSelectChildRows);
            deleteRows.addAll(selectStandardRows);
            deleteRows.addAll(noKitSelectChildRows);
            String delKitKidMsg =
                ResManager.loadKDString("将要删除套件子项物料，是否继续?", "KitManagementHelper_3", "scmc-im-business");
            showDelConfirm(plugin, view, deleteRows, delKitKidMsg);
        } else {
            // When no kit child was selected, only nonkit children and standard rows are offered
            // for deletion. If there are no nonkit children either, nothing is deleted, because
            // the native delete was cancelled.
            if (!noKitSelectChildRows.isEmpty()) {
                List<Integer> deleteRows = new ArrayList<>(noKitSelectChildRows);
                deleteRows.addAll(selectStandardRows);
                String delKitKidMsg =
                    ResManager.loadKDString("将要删除套件子项物料，是否继续?", "KitManagementHelper_3", "scmc-im-business");
                showDelConfirm(plugin, view, deleteRows, delKitKidMsg);
            }
        }
    }

    /**
     * The row indexes travel as JSON in the dialog's custom value under "deleteRows", with
     * callback id "deleteKitRow" bound to the plugin. The rows are only removed when that callback
     * reaches confirmCallBack.
     */
    private static void showDelConfirm(IFormPlugin plugin, IFormView view, List<Integer> deleteRows, String tipMsg) {
        Map<Object, Object> confirmInfo = new HashMap<>(2);
        confirmInfo.put("deleteRows", deleteRows);

        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("deleteKitRow", plugin);
        view.showConfirm(tipMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
            SerializationUtils.toJsonString(confirmInfo));
    }

    /**
     * 消息框回调
     *
     */
    public static void confirmCallBack(MessageBoxClosedEvent e, IPageCache pageCache, IFormView view) {

        IDataModel model = view.getModel();

        String callBackId = e.getCallBackId();
        String customValue = e.getCustomVaule();
        MessageBoxResult result = e.getResult();

        // Dialogs closed without a callback id or custom value are ignored.
        if (callBackId == null || customValue == null) {
            return;
        }

        // Rows are removed only when the "deleteKitRow" dialog closes with Yes. Cancel leaves the
        // grid as it was.
        if ("deleteKitRow".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            Map<Object, Object> confirmInfo = (Map<Object, Object>)SerializationUtils.fromJsonString(customValue,
                Map.class);
            List<Integer> deleteRows = (List<Integer>)confirmInfo.get("deleteRows");

            // The "completeDeleteKitRows" page cache flag reads "false" while deleteEntryRows runs
            // and "true" after it returns. Code that checks the cache during the removal can use
            // it to recognise this batch delete. If the delete throws, the flag stays "false".
            pageCache.put("completeDeleteKitRows", "false");

            // All indexes go to one deleteEntryRows call. They are the row positions recorded when
            // the confirm was shown.
            int[] deleteRowArr = Arrays.stream(deleteRows.toArray(new Integer[0])).mapToInt(Integer::valueOf).toArray();
            model.deleteEntryRows("billentry", deleteRowArr);

            pageCache.put("completeDeleteKitRows", "true");
        }
    }

    /**
     * 根据成套发货接口结果计算出最大可出库数量和成套数量
     *
     * @param kitResult 成套发货接口结果
     * @param bluePids 蓝字行的pid集合
     * @param redPids 红字行的pid集合
     */
    public static Map<Long, Map<String, Object>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult,
        List<Long> bluePids, List<Long> redPids) {

        Map<Long, Map<String, Object>> maxBaseQtyMap = new HashMap<>(16);

        // filterKitResult changes the caller's map in place. FAIL entries, and entries whose
        // children are all marked not for storage out, are removed before the pids are read.
        filterKitResult(kitResult);

        Set<Long> pidSet = kitResult.keySet();
        // When no kit entry survives the filter, an empty map is returned and no query runs.
        if (pidSet.isEmpty()) {
            return new HashMap<>(1);
        }

        // Only sale outbound bills in status C that have an entry carrying one of the remaining
        // kitpids are read. The same condition is rebuilt below for the unit query.
        QFilter baseQtyFilter = new QFilter("billstatus", "=", "C").and("billentry.kitpid", "in", pidSet);

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("im_saloutbill",
            "billentry.kitproducttype,"
                + "billentry.mainbillentryid, "
                + "billentry.kitpid, "
                + "billentry.baseqty, "
                + "billentry.unverifybaseqty",
            baseQtyFilter.toArray());
        // 存放红字单的父项/子项行
        Map<String, BigDecimal> redQtyMap = new HashMap<>(16);
        // 存放蓝字单的父项/子项行
        Map<String, BigDecimal> blueQtyMap = new HashMap<>(16);
        // key:kitpid，value:该pid父项的mainbillentryid
        Map<Long, String> kitParentEntryIdMap = new HashMap<>(16);
        // 对原始数据按套件父项/子项行分类存储基本数量
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long mainbillentryid = dynamicObject.getLong("billentry.mainbillentryid");
            long kitpid = dynamicObject.getLong("billentry.kitpid");
            String kitproducttype = dynamicObject.getString("billentry.kitproducttype");
            // The total key joins product type, kitpid and mainbillentryid with no separator.
            // Example: a parent row with pid 100 and entry 5 gives "kitparent1005".
            String key = kitproducttype + kitpid + mainbillentryid;
            if ("kitparent".equals(kitproducttype)) {
                // The first parent row read for each pid supplies the parent entry id used later
                // to build parentKey.
                kitParentEntryIdMap.putIfAbsent(kitpid, String.valueOf(mainbillentryid));
            }

            BigDecimal kitbaseqty = dynamicObject.getBigDecimal("billentry.baseqty");
            // Positive base quantities are added to the blue totals, and zero or negative ones to
            // the red totals. Red sums therefore stay negative, which is why they are compared by
            // absolute value later.
            if (kitbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                if (!blueQtyMap.containsKey(key)) {
                    blueQtyMap.put(key, kitbaseqty);
                } else {
                    blueQtyMap.put(key, blueQtyMap.get(key).add(kitbaseqty));
                }
            } else {
                if (!redQtyMap.containsKey(key)) {
                    redQtyMap.put(key, kitbaseqty);
                } else {
                    redQtyMap.put(key, redQtyMap.get(key).add(kitbaseqty));
                }
            }
        }

        log.info("blueQtyMap:{}", blueQtyMap);
        log.info("redQtyMap:{}", redQtyMap);

        // The same rows are read again as a DataSet and grouped by entry id, pid and product type.
        // Here baseqty and unverifybaseqty are summed with blue and red rows netted together,
        // unlike the separate maps above.
        DataSet baseQtyDataSet = QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), "im_saloutbill",
            "billentry.kitproducttype,"
                + "billentry.mainbillentryid, "
                + "billentry.kitpid, "
                + "billentry.baseqty, "
                + "billentry.unverifybaseqty",
            baseQtyFilter.toArray(), "billentry.kitproducttype desc");

        DataSet baseQtySum =
            baseQtyDataSet.groupBy(new String[] {"billentry.mainbillentryid", "billentry.kitpid", "billentry.kitproducttype"}).
                sum("billentry.baseqty")
                .sum("billentry.unverifybaseqty").finish();

        QFilter baseUnitFilter = new QFilter("billstatus", "=", "C").and("billentry.kitpid", "in", pidSet);

        // Gives the base unit precision for each pid. It is joined to the summed rows on kitpid
        // and then used as the scale of every division for that pid.
        DataSet baseUnitDataSet =
            QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), "im_saloutbill",
                "billentry.kitpid, billentry.baseunit.precision, "
                    + "billentry.baseunit.precisionAccount",
                baseUnitFilter.toArray(), null).groupBy(
                    new String[] {"billentry.kitpid", "billentry.baseunit.precision"}).finish();

        DataSet joinDataSet = baseUnitDataSet.leftJoin(baseQtySum).on("billentry.kitpid", "billentry.kitpid")
            .select(new String[] {"billentry.mainbillentryid", "billentry.kitpid", "billentry.kitproducttype",
                "billentry.baseqty", "billentry.unverifybaseqty", "billentry.baseunit.precision"}).finish();

        Map<Long, Set<String>> mainBillEntryIdMap = new HashMap<>(16);

        for (Row row : joinDataSet) {

            String srcMainBillEntryId = row.getString("billentry.mainbillentryid");
            // Precision rows that found no summed entry have a null entry id and are skipped.
            if (srcMainBillEntryId == null) {
                continue;
            }
            String kitProductType = row.getString("billentry.kitproducttype");
            if ("kitparent".equals(kitProductType)) {
                // parentKey below takes the parent entry id of the child's own pid from
                // kitParentEntryIdMap, so row order does not matter.
                continue;
            }

            Long srcEntryPid = row.getLong("billentry.kitpid");
            BigDecimal childBaseQty = row.getBigDecimal("billentry.baseqty");
            BigDecimal unVerifyBaseQty = row.getBigDecimal("billentry.unverifybaseqty");
            // Only pids that survived filterKitResult and still have a non-empty child map are
            // processed. The lookup for this child's entry id must also succeed.
            Map<String, Object> kitQtyPriceMap = kitResult.get(srcEntryPid);
            if (kitQtyPriceMap == null) {
                continue;
            }
            Object status = kitQtyPriceMap.get("status");
            if ("FAIL".equals(status)) {
                continue;
            }
            Map<String, Map<String, Object>> childEntryQtyMap = (Map<String, Map<String, Object>>)kitQtyPriceMap.get("child");
            if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
                continue;
            }
            Map<String, Object> childQtyMap = childEntryQtyMap.get(srcMainBillEntryId);
            if (childQtyMap == null) {
                continue;
            }
            // childBaseQty × parentQty ÷ kitQty converts a child quantity into parent units.
            // Example: child base qty 10, kitQty 4, parentQty 2 gives 10 × 2 ÷ 4 = 5.
            BigDecimal childKitQty = (BigDecimal)childQtyMap.get("kitQty");
            BigDecimal parentKitQty = (BigDecimal)childQtyMap.get("parentQty");

            int precision = row.getInteger("billentry.baseunit.precision");

            maxBaseQtyMap.putIfAbsent(srcEntryPid, new HashMap<>(4));
            Map<String, Object> entryMaxBaseQtyMap = maxBaseQtyMap.get(srcEntryPid);

            // For blue pids each child's value is rounded down and the smallest over all children
            // is kept, so the limit is set by the child that supports the fewest complete kits.
            // Example: children giving 5 and 3.5 keep 3.5. A pid found in both lists only uses
            // this branch for the two limits.
            if (bluePids.contains(srcEntryPid)) {
                BigDecimal calParentBaseQty = childBaseQty.multiply(parentKitQty).divide(childKitQty, precision,
                    RoundingMode.DOWN);
                BigDecimal maxOutBaseQty = (BigDecimal)entryMaxBaseQtyMap.get("maxOutBaseQty");
                BigDecimal calUnVerifyBaseQty = unVerifyBaseQty.multiply(parentKitQty).divide(childKitQty, precision,
                    RoundingMode.DOWN);
                BigDecimal maxUnVerifyBaseQty = (BigDecimal)entryMaxBaseQtyMap.get("maxUnVerifyBaseQty");

                if (maxOutBaseQty == null || calParentBaseQty.compareTo(maxOutBaseQty) < 0) {
                    entryMaxBaseQtyMap.put("maxOutBaseQty", calParentBaseQty);
                }
                if (maxUnVerifyBaseQty == null || calUnVerifyBaseQty.compareTo(maxUnVerifyBaseQty) < 0) {
                    entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", calUnVerifyBaseQty);
                }
            } else if (redPids.contains(srcEntryPid)) {
                BigDecimal calParentBaseQty = childBaseQty.multiply(parentKitQty).divide(childKitQty, precision,
                    RoundingMode.UP);
                BigDecimal maxOutBaseQty = (BigDecimal)entryMaxBaseQtyMap.get("maxOutBaseQty");
                BigDecimal calUnVerifyBaseQty = unVerifyBaseQty.multiply(parentKitQty).divide(childKitQty, precision,
                    RoundingMode.UP);
                BigDecimal maxUnVerifyBaseQty = (BigDecimal)entryMaxBaseQtyMap.get("maxUnVerifyBaseQty");

                if (maxOutBaseQty == null || calParentBaseQty.compareTo(maxOutBaseQty) > 0) {
                    entryMaxBaseQtyMap.put("maxOutBaseQty", calParentBaseQty);
                }
                if (maxUnVerifyBaseQty == null || calUnVerifyBaseQty.compareTo(maxUnVerifyBaseQty) > 0) {
                    entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", calUnVerifyBaseQty);
                }
            }

            // If no parent row was read for this pid, the key ends in "null" and the parent total
            // defaults to zero.
            String parentKey = "kitparent" + srcEntryPid + kitParentEntryIdMap.get(srcEntryPid);
            String childKey = kitProductType + srcEntryPid + srcMainBillEntryId;
            if (bluePids.contains(srcEntryPid)) {
                BigDecimal blueChildBaseQty = blueQtyMap.getOrDefault(childKey, BigDecimal.ZERO);
                BigDecimal blueParentBaseQty = blueQtyMap.getOrDefault(parentKey, BigDecimal.ZERO);
                // The blue flag starts true and turns false once any child's blue total, converted
                // to parent units and rounded down, falls below the parent's blue total. Example:
                // parent total 3 and child total 10 with ratio 2/4 give 5, which is not below 3,
                // so the flag stays true.
                if (entryMaxBaseQtyMap.get("hasblueorderfullset") == null) {
                    entryMaxBaseQtyMap.put("hasblueorderfullset", true);
                }

                log.info(
                    "blue parentKey:{}, childKey:{}, parentKitQty:{}, childKitQty:{},"
                        + "blueChildBaseQty:{},blueParentBaseQty:{} ",
                    parentKey, childKey, parentKitQty, childKitQty, blueChildBaseQty, blueParentBaseQty);

                if ((blueChildBaseQty.abs().multiply(parentKitQty.abs()).divide(childKitQty.abs(), precision,
                    RoundingMode.DOWN)).compareTo(blueParentBaseQty.abs()) < 0) {
                    entryMaxBaseQtyMap.put("hasblueorderfullset", false);
                }
            }

            if (redPids.contains(srcEntryPid)) {
                BigDecimal redChildBaseQty = redQtyMap.getOrDefault(childKey, BigDecimal.ZERO);
                BigDecimal redParentBaseQty = redQtyMap.getOrDefault(parentKey, BigDecimal.ZERO);
                // The red flag follows the same rule on absolute red totals, so negative return
                // quantities compare like positive ones.
                if (entryMaxBaseQtyMap.get("hasredorderfullset") == null) {
                    entryMaxBaseQtyMap.put("hasredorderfullset", true);
                }
                log.info(
                    "red parentKey:{}, childKey:{}, parentKitQty:{}, childKitQty:{},"
                        + "redChildBaseQty:{},redParentBaseQty:{} ",
                    parentKey, childKey, parentKitQty, childKitQty, redChildBaseQty, redParentBaseQty);

                if ((redChildBaseQty.abs().multiply(parentKitQty.abs()).divide(childKitQty.abs(), precision,
                    RoundingMode.DOWN)).compareTo(redParentBaseQty.abs()) < 0) {
                    entryMaxBaseQtyMap.put("hasredorderfullset", false);
                }
            }

            Set<String> childEntryIds = childEntryQtyMap.keySet();
            // 初始化父项下的子项
            mainBillEntryIdMap.putIfAbsent(srcEntryPid, childEntryIds);
            // 移除已出库的子项，最后留下未出库的子项
            mainBillEntryIdMap.get(srcEntryPid).remove(srcMainBillEntryId);
        }

        // Any pid whose remaining set is non-empty, or that never got a set because none of its
        // child rows was processed, has both flags forced false and both limits forced to zero.
        // Example: children 7 and 8 where only 7 was shipped leave {8}, so the pid gets zero
        // limits.
        for (Long pid : pidSet) {
            Set<String> childEntryIds = mainBillEntryIdMap.get(pid);
            // 该父项所有子项都出库了
            if (childEntryIds != null && childEntryIds.isEmpty()) {
                continue;
            }
            // 进到这里，说明此pid的子项未全部出库
            maxBaseQtyMap.putIfAbsent(pid, new HashMap<>(2));
            Map<String, Object> entryMaxBaseQtyMap = maxBaseQtyMap.get(pid);
            entryMaxBaseQtyMap.put("hasblueorderfullset", false);
            entryMaxBaseQtyMap.put("hasredorderfullset", false);
            entryMaxBaseQtyMap.put("maxOutBaseQty", BigDecimal.ZERO);
            entryMaxBaseQtyMap.put("maxUnVerifyBaseQty", BigDecimal.ZERO);
        }
        log.info("maxBaseQtyMap:{}", maxBaseQtyMap);
        return maxBaseQtyMap;
    }

    /**
     * 过滤出业务上游为发货通知单或退货申请单且需检验的行
     *
     * @param delForBidChildRows 即将被删除的子项集合
     * @param model
     * @return 业务上游为发货通知单或退货申请单且需检验的子项行
     */
    private static List<Integer> getInspectRows(List<Integer> delForBidChildRows, IDataModel model) {
        List<Integer> inspectRows = new ArrayList<>(16);
        Map<Long, List<Integer>> kitChildMainEntryIdMap = new HashMap<>(16);
        Map<String, List<Long>> inspectSrcBillMap = new HashMap<>(16);
        // Each forbidden row is indexed by its mainbillentryid, and its upstream bill id is
        // collected under its srcbillentity, so the upstream bills can be traced once per entity.
        for (Integer delForBidChildRow : delForBidChildRows) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", delForBidChildRow);
            long mainBillEntryId = entryRowEntity.getLong("mainbillentryid");
            kitChildMainEntryIdMap.putIfAbsent(mainBillEntryId, new ArrayList<>(16));
            kitChildMainEntryIdMap.get(mainBillEntryId).add(delForBidChildRow);

            String srcBillEntity = entryRowEntity.getString("srcbillentity");
            long srcBillId = entryRowEntity.getLong("srcbillid");
            inspectSrcBillMap.putIfAbsent(srcBillEntity, new ArrayList<>(16));
            inspectSrcBillMap.get(srcBillEntity).add(srcBillId);
        }
        // 重新检查业务上游的是否为退货申请单和发货通知单
        Map<String, List<Long>> reCheckInspectBillMap = reCheckInspectBill(inspectSrcBillMap);
        if (!reCheckInspectBillMap.isEmpty()) {
            Set<Long> mainEntryIdSet = kitChildMainEntryIdMap.keySet();
            for (Map.Entry<String, List<Long>> inspectSrcEntry : reCheckInspectBillMap.entrySet()) {
                String srcBillEntity = inspectSrcEntry.getKey();
                // Only delivery notices and return applies are queried, restricted to entries
                // whose mainbillentryid is among the forbidden rows' ids and whose isinspect is
                // "1". Every forbidden row sharing a matching entry id is returned.
                if (SM_DELIVERNOTICE.equals(srcBillEntity) || SM_RETURNAPPLY.equals(srcBillEntity)) {
                    List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();
                    QFilter qFilter = new QFilter("id", "in", inspectSrcBillIds).and("billentry.mainbillentryid", "in", mainEntryIdSet)
                        .and("billentry.isinspect", "=", "1");
                    DataSet inspectData =
                        QueryServiceHelper.queryDataSet(KitManagementHelper.class.getName(), srcBillEntity, "billentry.mainbillentryid",
                            qFilter.toArray(), null);
                    for (Row inspectDatum : inspectData) {
                        Long inspectMainEntryId = inspectDatum.getLong("billentry.mainbillentryid");
                        // Ids can be found on several upstream bills, so a row index may be added
                        // more than once. The caller's removeAll deletes every copy.
                        inspectRows.addAll(kitChildMainEntryIdMap.get(inspectMainEntryId));
                    }
                }
            }
        }
        return inspectRows;
    }

    /**
     * 追溯上游单据中的发货通知单和退货申请单
     *
     * @param inspectSrcBillMap 上游单据标识及其单据id
     * @return inspectSrcBillMap 对于非发货通知单、非退货申请单的上游单据，将其来源的发货通知单或退货申请单一并加入此集合中
     */
    public static Map<String, List<Long>> reCheckInspectBill(Map<String, List<Long>> inspectSrcBillMap) {
        // The table ids of the two target entities are used to recognise source nodes by their
        // main table id.
        TableDefine deliNoticeTable = EntityMetadataCache.loadTableDefine(SM_DELIVERNOTICE, SM_DELIVERNOTICE);
        Long deliNoticeTableId = deliNoticeTable.getTableId();
        TableDefine returnApplyTable = EntityMetadataCache.loadTableDefine(SM_RETURNAPPLY, SM_RETURNAPPLY);
        Long returnApplyTableId = returnApplyTable.getTableId();
        // key：SrcBillEntity；遍历副本，循环中会向原集合加入新的键
        for (Map.Entry<String, List<Long>> inspectSrcEntry : new ArrayList<>(inspectSrcBillMap.entrySet())) {
            String srcBillEntity = inspectSrcEntry.getKey();
            List<Long> inspectSrcBillIds = inspectSrcEntry.getValue();
            // Bills that already are delivery notices or return applies need no tracing.
            if (SM_DELIVERNOTICE.equals(srcBillEntity) || SM_RETURNAPPLY.equals(srcBillEntity)) {
                continue;
            }
            // Loads the link-up trees of the upstream bills. findAllSourceNodes walks every
            // ancestor node, so a delivery notice or return apply several levels up is still
            // found.
            Map<Long, BFRowLinkUpNode> linkUpNodes =
                BFTrackerServiceHelper.loadBillLinkUpNodes(srcBillEntity, inspectSrcBillIds.toArray(new Long[0]), false);
            // key:destBillId
            for (Map.Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : linkUpNodes.entrySet()) {
                List<BFRowLinkUpNode> allSourceNodes = linkUpNodeEntry.getValue().findAllSourceNodes();
                for (BFRowLinkUpNode sourceNode : allSourceNodes) {
                    BFRowId rowId = sourceNode.getRowId();
                    Long mainTableId = rowId.getMainTableId();
                    String entityKey = null;
                    if (deliNoticeTableId.equals(mainTableId)) {
                        entityKey = SM_DELIVERNOTICE;
                    } else if (returnApplyTableId.equals(mainTableId)) {
                        entityKey = SM_RETURNAPPLY;
                    }
                    // Matching bill ids are appended to the input map itself, with no duplicate
                    // removal, and that same map is returned.
                    if (entityKey != null) {
                        Long billId = rowId.getBillId();
                        inspectSrcBillMap.putIfAbsent(entityKey, new ArrayList<>(16));
                        inspectSrcBillMap.get(entityKey).add(billId);
                    }
                }
            }
        }
        return inspectSrcBillMap;
    }

    /**
     * 过滤接口返回结果
     *
     * @param kitResult 成套发货拆分接口返回的结果
     */
    private static void filterKitResult(Map<Long, Map<String, Object>> kitResult) {
        // Iterates a copy so entries can be removed from kitResult without disturbing the loop.
        Map<Long, Map<String, Object>> newKitResult = new HashMap<>(kitResult);
        for (Map.Entry<Long, Map<String, Object>> kitResultEntry : newKitResult.entrySet()) {
            Object status = kitResultEntry.getValue().get("status");
            if ("FAIL".equals(status)) {
                kitResult.remove(kitResultEntry.getKey());
                continue;
            }
            Map<String, Map<String, Object>> childEntryQtyMap =
                (Map<String, Map<String, Object>>)kitResultEntry.getValue().get("child");
            // A pid with a null or empty child map is kept unchanged. Only a pid whose children
            // all get filtered out is dropped.
            if (childEntryQtyMap == null || childEntryQtyMap.isEmpty()) {
                continue;
            }
            Map<String, Map<String, Object>> newChildEntryQtyMap = new HashMap<>(childEntryQtyMap);
            for (Map.Entry<String, Map<String, Object>> childEntryQty : childEntryQtyMap.entrySet()) {
                String childEntryId = childEntryQty.getKey();
                Object storageOut = childEntryQty.getValue().get("storageOut");
                // Only a child whose storageOut is exactly Boolean.FALSE is removed. A missing or
                // non-Boolean value keeps the child.
                if (Boolean.FALSE.equals(storageOut)) {
                    newChildEntryQtyMap.remove(childEntryId);
                }
            }
            if (newChildEntryQtyMap.isEmpty()) {
                kitResult.remove(kitResultEntry.getKey());
                continue;
            }
            // The pid's child map is replaced by the pruned copy, so callers of calMaxBaseQty see
            // the reduced child set afterwards.
            kitResult.get(kitResultEntry.getKey()).put("child", newChildEntryQtyMap);
        }
    }

    /**
     * 根据物料的换算率，计算目标数量。
     *
     * @param material 物料
     * @param srcUnit 源单位，用于参考的单位
     * @param srcQty 单位换算前对应的数量
     * @param desUnit 目标单位，需要换算到的单位
     * @param roundingMode BigDecimal 的舍入模式常量
     * @return 源数量转化为目标数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
        DynamicObject desUnit, int roundingMode) {
        // Any null argument or a zero quantity returns zero with no lookup.
        if (null == material || null == srcUnit || null == desUnit || null == srcQty
            || srcQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // Identical units return the input quantity as it is, without rounding to the target
        // precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        // 获取物料的单位换算关系
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(),
            (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
        // The result is srcQty × numerator ÷ denominator, scaled to the target unit's precision
        // with the given rounding mode. Example: 5 with 12/1 at precision 0 gives 60. If no
        // conversion exists or the numerator is zero, the result is zero, not the input.
        if (muConv != null && muConv.getInt("numerator") != 0) {
            int precision = desUnit.getInt("precision");
            return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                .divide(new BigDecimal(muConv.getInt("denominator")), precision, roundingMode);
        }
        return BigDecimal.ZERO;
    }
}
