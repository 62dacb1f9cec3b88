/*
 * Turns a list of parameter maps into adjustment bills of form im_adjustbill, saves them batch by
 * batch, then submits and audits the saved bills, undoing the work if any stage fails. transfer
 * drives the flow: beforeTransfer gates it, and splitList cuts the input into 500-record batches.
 * For each batch the subclass's createTransferAdjustBill builds bills, which are checked by
 * verifyRequiredFields, saved and handed to afterSaveBills. Saved primary keys collect across
 * batches so that submit and audit run once over all of them inside a new transaction. On failure,
 * bills reported successful are unaudited and unsubmitted, and every saved bill is deleted.
 */
package kd.scmc.im.business.adjustbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.adjustbill.service.IBillField;
import kd.scmc.im.business.adjustbill.service.IBillTransfer;
import kd.scmc.im.helper.ParamsHelper;

/**
 * 调整单生成基类
 */
public abstract class AbstractTransferAdjustBillService implements IBillTransfer, IBillField {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(AbstractTransferAdjustBillService.class);
    /**
     * 序列号批次平台最大限制
     */
    protected static int batchSnMaxLimit = 100000;
    /**
     * 单据分组分录最大行数
     */
    protected static int oneBillGroupEntries = getOneBillGroupEntries();
    /**
     * 分批次处理最大条数
     */
    private static final int BATCHNUM = 500;

    /**
     * 获取单据分组分录最大行数
     *
     * @return 单据分组分录最大行数
     */
    private static int getOneBillGroupEntries() {
        // Runs once, at class load, because the static field oneBillGroupEntries is initialised
        // from this method. Example: a stored value of "2500" gives 2500 / 2 = 1250, and "2501"
        // also gives 1250 by integer division.
        String val = ParamsHelper.getDbParamValue("oneBillGroupEntries");
        if (val != null) {
            try {
                // 取参数值的一半
                return Integer.parseInt(val) / 2;
            } catch (NumberFormatException e) {
                // A non-numeric value falls back to the same default as a missing one.
                return 1250;
            }
        }
        return 1250;
    }

    /**
     * Form id used for every submit, audit, unaudit, unsubmit and delete call in this class.
     */
    @Override
    public String getTargetFormId() {
        return "im_adjustbill";
    }

    /**
     * 校验转调整单必填字段
     *
     * @param transferAdjustBill 待处理的动调整单
     */
    @Override
    public void verifyRequiredFields(DynamicObject[] transferAdjustBill) {

    }

    /**
     * 转调整单
     *
     * @param params 数据参数
     * @return 调整单转换结果
     */
    @Override
    public OperationResult transfer(List<Map<String, Object>> params) {
        // beforeTransfer is supplied by the concrete transfer; a failed result is returned as-is,
        // before any bill is built or saved.
        OperationResult operationResult = beforeTransfer(params);
        if (!operationResult.isSuccess()) {
            // 校验失败
            return operationResult;
        }
        // The same option set is reused for submit, audit and every rollback operation below.
        OperateOption option = this.getOperateOption();
        //转换成功保存调整单的pkId
        List<Object> successSavePkIds = new ArrayList<>();

        //按批次数对数据进行拆分处理
        List<List<Map<String, Object>>> argsList = this.splitList(params, BATCHNUM);
        //分批次处理数据。保存调整单
        for (List<Map<String, Object>> args : argsList) {
            // 1,构造数据
            DynamicObject[] transferAdjustBill = this.createTransferAdjustBill(args);
            // A null or empty batch stops the loop and marks failure; bills saved by earlier
            // batches stay in successSavePkIds and are deleted in the rollback below.
            if (transferAdjustBill == null || transferAdjustBill.length == 0) {
                operationResult.setSuccess(Boolean.FALSE);
                break;
            }
            //校验转调整单必填字段
            this.verifyRequiredFields(transferAdjustBill);

            SaveServiceHelper.save(transferAdjustBill);
            // Keys are read back from the same array after saving; a null key or a key equal to
            // Long 0 counts as not saved and is dropped.
            Object[] saveIds = Arrays.stream(transferAdjustBill)
                .map(bill -> bill.getPkValue())
                .filter(id -> id != null && !Long.valueOf(0L)
                    .equals(id))
                .toArray();
            // If no bill in the batch has a usable key, the whole transfer counts as failed and no
            // later batch is processed.
            if (saveIds.length == 0) {
                operationResult.setSuccess(Boolean.FALSE);
                break;
            }
            // 保存后的额外处理
            this.afterSaveBills(transferAdjustBill, args);
            //存储单据主键
            successSavePkIds.addAll(Arrays.asList(saveIds));
            // Logs the number of bills built in the batch, which can exceed the number of keys
            // kept.
            logger.info("形态转换单分批保存完成，当前批次保存{}张单据", transferAdjustBill.length);
        }

        //提交审核
        if (operationResult.isSuccess() && !successSavePkIds.isEmpty()) {
            Object[] allSaveIds = successSavePkIds.toArray(new Object[0]);
            // Submit and audit share a new transaction, so markRollback in the catch undoes both
            // together, apart from any caller transaction.
            try (TXHandle h = TX.requiresNew("AbstractTransferAdjustBillService.transfer")) {
                try {
                    // 2,提交待生成的调整单
                    operationResult = OperationServiceHelper.executeOperate("submit", this.getTargetFormId(), allSaveIds, option);
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(ResManager.loadKDString("%s单据失败。", "TransferAdjustBill_3", "scmc-im-business", "submit"));
                    }
                    // Only the keys that submit reports as successful are passed to audit.
                    Object[] submitIds = operationResult.getSuccessPkIds().toArray(new Object[0]);
                    //审核
                    operationResult = OperationServiceHelper.executeOperate("audit", this.getTargetFormId(), submitIds, option);
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(ResManager.loadKDString("%s单据失败。", "TransferAdjustBill_3", "scmc-im-business", "audit"));
                    }
                } catch (Exception e) {
                    // Any exception, including those thrown above, is logged, the transaction is
                    // marked for rollback and the result is forced to failure; operationResult
                    // still holds whichever submit or audit result was current.
                    logger.error(e.getMessage(), e);
                    h.markRollback();
                    operationResult.setSuccess(Boolean.FALSE);
                }
            }
        } else if (successSavePkIds.isEmpty()) {
            // Reached only when no key was saved, including empty input, for which splitList
            // returns no batches.
            operationResult.setSuccess(Boolean.FALSE);
        }
        // Only the first error or validation message is logged, with an empty string when there is
        // none.
        logger.info("形态转换单转换结果：{}，{}", operationResult.isSuccess(), operationResult.getAllErrorOrValidateInfo()
            .stream()
            .findFirst()
            .map(IOperateInfo::getMessage)
            .orElse(""));
        if (!operationResult.isSuccess()) {
            // These keys come from whichever result is current: the submit or audit result, or the
            // beforeTransfer result when failure came before submitting.
            List<Object> successAuditPkIds = operationResult.getSuccessPkIds();
            OperationResult result = this.unAuditAndunSubmitAdjustBill(successAuditPkIds, option);
            if (!result.isSuccess()) {
                logger.error("形态转换单转换反审核失败：{}", result.getAllErrorOrValidateInfo()
                    .stream()
                    .findFirst()
                    .map(IOperateInfo::getMessage)
                    .orElse(""));
            }
            // Deletion runs even if unaudit or unsubmit failed, and covers every key saved across
            // all batches.
            result = this.deleteSavedAdjustBill(successSavePkIds, option);
            if (!result.isSuccess()) {
                logger.error("形态转换单转换反删除失败：{}", result.getAllErrorOrValidateInfo()
                    .stream()
                    .findFirst()
                    .map(IOperateInfo::getMessage)
                    .orElse(""));
            }
        }

        return operationResult;
    }


    /**
     * 删除已保存的调整单
     *
     * @param ids    保存的调整单pkId
     * @param option OperateOption
     * @return 调整单操作结果
     */
    private OperationResult deleteSavedAdjustBill(List<Object> ids, OperateOption option) {
        // Null or empty ids give a fresh OperationResult without calling the platform.
        if (ids != null && !ids.isEmpty()) {
            return OperationServiceHelper.executeOperate("delete", this.getTargetFormId(), ids.toArray(new Object[0]), option);
        }
        return new OperationResult();
    }

    /**
     * 执行反审核和反提交调整单
     *
     * @param ids    已审核的调整单pkId
     * @param option OperateOption
     * @return 调整单操作结果
     */
    private OperationResult unAuditAndunSubmitAdjustBill(List<Object> ids, OperateOption option) {
        if (ids != null && !ids.isEmpty()) {
            // Unaudit comes first; unsubmit runs only if unaudit succeeded, and the result of the
            // last operation run is returned.
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", this.getTargetFormId(), ids.toArray(new Object[0]), option);
            if (result.isSuccess()) {
                result = OperationServiceHelper.executeOperate("unsubmit", this.getTargetFormId(), ids.toArray(new Object[0]), option);
            }
            return result;
        }
        return new OperationResult();
    }

    /**
     * 获取调整单提交审核操作的参数
     *
     * @return OperateOption
     */
    private OperateOption getOperateOption() {
        // These options turn off permission, interaction, validation and workflow handling for the
        // generated bills and mark them as transfer-generated.
        OperateOption option = OperateOption.create();
        // 是否有权限控制，true：无权限控制
        option.setVariableValue("ishasright", String.valueOf(true));
        // 参数：是否需要检查外部交互情况，true：不需要检查
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 参数：是否需要校验数据包
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        // 参数：是否需要走工作流相关操作
        option.setVariableValue("WF", String.valueOf(false));
        // 用于标记单据为转换生成
        option.setVariableValue("isTransferGenerate", String.valueOf(true));
        return option;
    }

    /**
     * 依据数据分批
     *
     * @param args      数据参数
     * @param batchSize 每批条数
     * @return 分批后的数据
     */
    public List<List<Map<String, Object>>> splitList(List<Map<String, Object>> args, int batchSize) {
        // batchSize must be positive, as it is used as a divisor. Example: 1203 records with
        // batchSize 500 give 2 full batches, [0,500) and [500,1000), plus a remainder batch
        // [1000,1203).
        int listSize = args.size();
        int numberOfBatches = listSize / batchSize;
        List<List<Map<String, Object>>> batches = new ArrayList<>(numberOfBatches + 1);

        for (int i = 0; i < numberOfBatches; i++) {
            int fromIndex = i * batchSize;
            int toIndex = fromIndex + batchSize;
            // Each batch is copied into its own ArrayList, so it is not a view backed by args.
            batches.add(new ArrayList<>(args.subList(fromIndex, toIndex)));
        }

        int remaining = listSize % batchSize;
        // When the size divides evenly no partial batch is added, and an empty list yields no
        // batches at all.
        if (remaining > 0) {
            int lastBatchStart = numberOfBatches * batchSize;
            batches.add(new ArrayList<>(args.subList(lastBatchStart, listSize)));
        }
        return batches;
    }

    /**
     * 创建状态转换后的调整单
     *
     * @param args 数据参数
     * @return 单据列表
     */
    public abstract DynamicObject[] createTransferAdjustBill(List<Map<String, Object>> args);

    /**
     * 调整单保存后额外操作
     *
     * @param bills 待处理的动调整单
     * @param args  数据参数
     */
    protected void afterSaveBills(DynamicObject[] bills, List<Map<String, Object>> args) {

    }

    /**
     * 获取分录字段映射
     *
     * @return 单据字段与实体映射字段之间的Map映射
     */
    protected Map<String, String> getEntryFieldMapping() {
        // Each pair maps a field name to the same name with suffix 1, for example warehouse to
        // warehouse1; subclasses may override this to change the pairs.
        Map<String, String> entryFieldMapping = new HashMap<>(32);
        entryFieldMapping.put("warehouse", "warehouse1");
        entryFieldMapping.put("location", "location1");
        entryFieldMapping.put("ownertype", "ownertype1");
        entryFieldMapping.put("owner", "owner1");
        entryFieldMapping.put("invtype", "invtype1");
        entryFieldMapping.put("keepertype", "keepertype1");
        entryFieldMapping.put("keeper", "keeper1");
        entryFieldMapping.put("invstatus", "invstatus1");
        entryFieldMapping.put("material", "material1");
        entryFieldMapping.put("auxpty", "auxpty1");
        entryFieldMapping.put("lotnumber", "lotnumber1");
        entryFieldMapping.put("project", "project1");
        entryFieldMapping.put("producedate", "producedate1");
        entryFieldMapping.put("expirydate", "expirydate1");
        entryFieldMapping.put("tracknumber", "tracknumber1");
        entryFieldMapping.put("configuredcode", "configuredcode1");
        entryFieldMapping.put("unit", "unit1");
        entryFieldMapping.put("qty", "qty1");
        entryFieldMapping.put("baseunit", "baseunit1");
        entryFieldMapping.put("baseqty", "baseqty1");
        entryFieldMapping.put("unit2nd", "unit2nd1");
        entryFieldMapping.put("qtyunit2nd", "qtyunit2nd1");
        return entryFieldMapping;
    }

}
