/*
 * Static field checks for imported inventory and purchase bills. Each public check reads a bill
 * header or entry row as a DynamicObject and compares it with allowed ids, mappings or master data
 * the caller has already gathered. It returns a ValidateResult that stays as constructed on
 * success and carries a localized message from setErrValResult on failure. Several checks also
 * change the entity they read: they clear lot numbers, dates or locations the material or
 * warehouse does not use, and fill in expiry or production dates, operator group, settle type, pay
 * condition or tax rate. Both checkAuxpty overloads share the private decimal check, while the
 * department checks resolve a user's departments through getDeptIdsByUserId, cached per thread in
 * userIdDeptIdsMap.
 */
package kd.scmc.im.business.helper.importdata;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.helper.ShelfLifeDateUtil;
import kd.scmc.im.utils.DateUtils;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapperFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 导入数据字段校验helper
 */
public class ImptValidateHelper {
    /**
     * Value of an aux setup's valueType for plain text entry. checkAuxpty skips such setups
     * entirely in its per-field loop, so their values get no trim, decimal or length check.
     */
    private static final String AUXPTY_MANUAL_BASE = "1";// 手工录入-文本
    /**
     * valueType for list-based or referenced aux values. For these, checkAuxpty reads the imported
     * value as a Long id and requires it in the auxptyValueRange set for that material and flex
     * field.
     */
    private static final String AUXPTY_MANUAL_AUXPTY = "2";// 手工录入-下拉列表/建档引用

    /**
     * checkLotNumber tests this with a strict greater-than, so a 50-character lot number passes
     * and one of 51 fails. The error text carries the figure 50 literally, so the text and this
     * constant have to change together.
     */
    private static final int LOTNUMBER_MAX_LENGTH = 50;// 批号字段长度
    /**
     * Per-locale limit that checkComment passes to checkLingualismTxtLen and also formats into its
     * message, so the message always shows the value in force.
     */
    private static final int COMMENT_MAX_LENGTH = 255;

    /**
     * setDate compares this with the material's calculationforenddate. Under this rule a
     * production date cannot be derived backwards from an expiry date, and a forward result
     * earlier than the production date is rejected.
     */
    private static final String CALFORENDDATERULE_2 ="2"; //计算保质期时结束日期规则：生产日期+保质期上个月的最后一天

    /**
     * Per-thread cache from user id to that user's department ids, read and filled only by
     * getDeptIdsByUserId. checkBizDept and checkDeptByParams both go through it, so a second
     * lookup for the same user on the same thread reuses the first list instead of calling
     * UserServiceHelper again. No method in this class removes the map, so cached lists stay with
     * the thread.
     */
    private static ThreadLocal<Map<Long, List<Long>>> userIdDeptIdsMap = new ThreadLocal<>();

    /**
     * 是否执行单据操作，false：不执行，true：执行
     *
     * @param opKey
     * @param dataEntity
     * @return
     */
    public static boolean isCheck(String opKey, ExtendedDataEntity dataEntity) {
        // Returns true for any opKey other than "save". For "save" it is true only when the bill
        // is not a charge-off and billcretype is "1", "3" or "4". Example: opKey "save",
        // ischargeoff false and billcretype "2" give false, while the same bill with opKey
        // "submit" gives true.
        boolean isCheck = false;
        DynamicObject billObj = dataEntity.getDataEntity();
        String billCreType = billObj.getString("billcretype");
        boolean isChargeOff = billObj.getBoolean("ischargeoff");
        if (!isChargeOff && ("1".equals(billCreType) || "3".equals(billCreType) || "4".equals(billCreType))) {
            isCheck = true;
        }
        return isCheck || !"save".equals(opKey);
    }

    /**
     * 验证多语文本长度
     *
     * @param txtData  多语文本，格式：userlocaleid:值
     * @param limitLen 文本最大长度
     * @return 是否校验通过，false：不通过，true：通过
     */
    public static boolean checkLingualismTxtLen(Map<String, String> txtData, int limitLen) {
        // A null or empty map passes, so a missing multilingual value never produces a length
        // error.
        if (txtData == null || txtData.isEmpty()) {
            return true;
        }
        // Only the zh_CN, zh_TW and en_US entries are measured; text stored under any other locale
        // key is not limited. Example with limitLen 255: a 256-character zh_CN value returns false
        // even when the other two are short or absent, and 255 characters pass.
        String txtCN = txtData.get("zh_CN");
        String txtTW = txtData.get("zh_TW");
        String txtEN = txtData.get("en_US");
        Boolean isTxtCN = txtCN != null && txtCN.length() > limitLen;
        Boolean isTxtTW = txtTW != null && txtTW.length() > limitLen;
        Boolean isTxtEN = txtEN != null && txtEN.length() > limitLen;
        if (isTxtCN || isTxtTW || isTxtEN) {
            return false;
        }
        return true;
    }

    /**
     * 物料是否启用批号
     *
     * @param materialStategyDym 物料信息[库存组织视图]
     * @return 是否启用批号，false：否，true：是
     */
    public static boolean isEnableLot(DynamicObject materialStategyDym) {
        // A null inventory view counts as not lot-managed. checkLotNumber then clears the entry's
        // lot number instead of requiring one.
        if (materialStategyDym == null) {
            return false;
        }
        // 物料启用批号
        return materialStategyDym.getBoolean("enablelot");
    }

    /**
     * 物料是否启用保质期管控
     *
     * @param materialStategyDym 物料信息[库存组织视图]
     * @return 是否启用保质期管控 false：否，true：是
     */
    public static boolean isEnableShelflifeMgr(DynamicObject materialStategyDym) {
        // A null inventory view counts as not shelf-life managed, which leads
        // checkProduceDateAndExpiryDate to clear both dates on the entry.
        if (materialStategyDym == null) {
            return false;
        }
        // 物料保质期管控
        return materialStategyDym.getBoolean("enableshelflifemgr");
    }

    /**
     * 物料是否启用辅助属性
     *
     * @param materialStategyDym 物料信息[库存组织视图]
     * @return 是否启用辅助属性 false：否，true：是
     */
    public static boolean isEnableAuxpty(DynamicObject materialStategyDym) {
        // The flag is read from the master material referenced by masterid, not from the inventory
        // view passed in. Both checkAuxpty overloads stop with a pass when it is false.
        if (materialStategyDym == null) {
            return false;
        }
        // 物料基本信息
        DynamicObject materialObj = materialStategyDym.getDynamicObject("masterid");
        // 物料是否启用辅助属性
        return materialObj.getBoolean("isuseauxpty");
    }

    /**
     * 判断字符串是否为数字
     *
     * @param inputNum 要判断的数字
     * @return 是否为数字 false：否，true：是
     */
    public static boolean isNumeric(String inputNum) {
        // 正则表达式匹配
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        // The input is parsed with BigDecimal first, and the regex is applied to
        // BigDecimal.toString(), not to the raw text. So "+5" becomes "5" and passes, while " 12"
        // and null throw and return false. "0.0000001" becomes "1E-7" and "1e3" becomes "1E+3",
        // and the regex rejects both.
        String bigStr = null;
        try {
            // 采用BigDecimal表示数值，可精确表达正负小数
            bigStr = new BigDecimal(inputNum).toString();
        } catch (Exception e) {
            return false;// 异常 说明包含非数字
        }
        // Only a whole-string match counts: an optional minus, at least one digit, then an
        // optional dot and further digits, with no exponent letter.
        Matcher isNum = pattern.matcher(bigStr);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 校验业务部门
     *
     * @param billObj    单据信息
     * @param bizDeptIds 业务部门id
     * @return 业务部门信息
     */
    public static ValidateResult checkBizDept(DynamicObject billObj, List<Long> bizDeptIds) {
        // Both the business organization and the business department must be set before any rule
        // applies; a bill missing either passes with an empty result.
        DynamicObject bizOrg = billObj.getDynamicObject("bizorg");
        DynamicObject bizDept = billObj.getDynamicObject("bizdept");
        if (bizDept == null || bizOrg == null) {
            return new ValidateResult();
        }
        // 判断是否是行政组织
        boolean fisadministrative = false;
        // The administrative flag comes from the department object when it has that property,
        // otherwise from a cached load of the bos_org record with the department's id. It matters
        // only in the shortcuts where department and organization are the same record.
        if (bizDept.containsProperty("fisadministrative")) {
            fisadministrative = bizDept.getBoolean("fisadministrative");
        } else {
            DynamicObject org =
                    BusinessDataServiceHelper.loadSingleFromCache(bizDept.getPkValue(), "bos_org", "id, fisadministrative");
            fisadministrative = org.getBoolean("fisadministrative");
        }
        // 校验实体类型
        String entityName = billObj.getDataEntityType().getName();
        // InvBizDataCtrlHelper supplies this list for the entity name. The im_productinbill,
        // im_materialreqoutbill and im_purinbill cases test membership in the list, while
        // im_purreceivebill and im_saloutbill are compared against entityName directly.
        List<String> entityTypeList = InvBizDataCtrlHelper.getEntityTypeList(entityName);
        // 入库业务特殊处理：若库存组织为行政组织，业务部门=库存组织，则不校验数据范围
        if (entityTypeList.contains("im_productinbill") && bizOrg.getPkValue().equals(bizDept.getPkValue())
                && fisadministrative) {
            return new ValidateResult();
        }
        // 出库业务特殊处理：若库存组织为行政组织，业务部门=库存组织，则不校验数据范围
        if (entityTypeList.contains("im_materialreqoutbill")) {
            // For im_materialreqoutbill the same organization-equals-department shortcut applies
            // first. Failing that, the department may still pass when it is one of the requesting
            // user's own departments.
            if (bizOrg.getPkValue().equals(bizDept.getPkValue())
                    && fisadministrative) {
                return new ValidateResult();
            }
            // 获取出库申请人
            DynamicObject requser = billObj.getDynamicObject("requser");
            if (requser != null) {
                // 申请人的部门在申请人部门id集合
                Long userId = (Long) requser.getPkValue();
                // Department ids come through the thread cache. An empty list does not admit the
                // department; control then falls through to the purchase and sales branch and
                // finally to checkbizDept.
                List<Long> userDeptIds = getDeptIdsByUserId(userId);
                // 可能存在应用了行政组织设置但没有业务部门的情况，需要做个兼容
                if (!userDeptIds.isEmpty() && userDeptIds.contains(bizDept.getLong("id"))) {
                    return new ValidateResult();
                }
            }
        }

        // 采购入库、采购收料通知、销售出库业务特殊处理：若库存组织为行政组织且与业务部门一致则不校验数据范围
        if (entityTypeList.contains("im_purinbill") ||
                "im_purreceivebill".equals(entityName) ||
                "im_saloutbill".equals(entityName)) {
            if (bizOrg.getPkValue().equals(bizDept.getPkValue())
                    && fisadministrative) {
                return new ValidateResult();
            }
            // 获取业务员
            DynamicObject operator = billObj.getDynamicObject("bizoperator");
            if (operator != null) {
                // 业务员的部门在业务部门id集合
                Long userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
                List<Long> userDeptIds = getDeptIdsByUserId(userId);
                // 可能存在应用了行政组织设置但没有业务部门的情况，需要做个兼容
                if (!userDeptIds.isEmpty() && userDeptIds.contains(bizDept.getLong("id"))) {
                    return new ValidateResult();
                }
            }
        }

        // Reached only when none of the shortcuts above returned. The department then has to be in
        // bizDeptIds, unless that list is null or empty.
        return checkbizDept(bizDeptIds, bizOrg, bizDept);
    }

    /**
     * 校验业务部门进一步判断
     *
     * @param bizDeptIds 业务部门id
     * @param bizOrg     业务组织
     * @param bizDept    业务部门
     * @return 业务部门校验信息
     */
    public static ValidateResult checkbizDept(List<Long> bizDeptIds, DynamicObject bizOrg, DynamicObject bizDept) {
        // An unmodified ValidateResult means the check passed; only setErrValResult marks a
        // failure, and callers read the outcome from it.
        ValidateResult valResultInfo = new ValidateResult();
        if (bizDept == null) {
            return valResultInfo;
        }
        // 业务组织编码
        String orgNum = bizOrg.getString("number");
        // 业务部门id
        Long bizDeptId = bizDept.getLong("id");
        // A null or empty allowed list turns the check off instead of rejecting everything.
        // Example: bizDeptIds [5, 6] with department 7 fails; bizDeptIds [] with department 7
        // passes.
        if (bizDeptIds == null || bizDeptIds.isEmpty() || bizDeptIds.contains(bizDeptId))  {
            return valResultInfo;
        }

        // The organization and department numbers are formatted into the message in that order,
        // matching the two indexed placeholders.
        String bizDeptNum = bizDept.getString("number");
        // 错误信息
        String errMsg = String
                .format(ResManager.loadKDString("业务组织“%1$s”下不存在业务部门“%2$s”。",
                        "ImptValidateHelperBizOrgCkDeptErr", "scmc-im-business"), orgNum, bizDeptNum);
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 校验移动原因字段长度
     *
     * @param transfercauseData 多语文本
     * @return 校验结果
     */
    public static ValidateResult checkTransferCause(Map<String, String> transfercauseData) {
        ValidateResult valResultInfo = new ValidateResult();
        // The limit of 255 is applied per locale through checkLingualismTxtLen. The message
        // repeats the same figure as literal text instead of reading a constant.
        if (checkLingualismTxtLen(transfercauseData, 255)) {
            return valResultInfo;
        }
        // 错误信息
        String errMsg = String
                .format(ResManager.loadKDString("移动原因内容不能超过255个字符。", "ImptValidateHelperCkTransferCauseErr",
                        "scmc-im-business"));
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 校验币种是否可用
     *
     * @param currency 币种
     * @return 校验结果
     */
    public static ValidateResult checkCurrency(DynamicObject currency) {
        ValidateResult valResultInfo = new ValidateResult();
        // Only the currency's enable flag is tested. The currency argument must be non-null
        // because the flag is read directly.
        boolean enable = currency.getBoolean("enable");
        if (enable) {
            return valResultInfo;
        }
        // 币种编码
        String currencyNum = currency.getString("number");
        // 错误信息
        String errMsg = String
                .format(ResManager.loadKDString("币种“%s”不可用。", "ImptValidateHelperCurrencyErr",
                        "scmc-im-business"), currencyNum);
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 校验单价
     *
     * @param price 单价
     * @return 校验结果
     */
    public static ValidateResult checkPrice(BigDecimal price) {
        ValidateResult valResultInfo = new ValidateResult();
        // Both limits are inclusive, and compareTo ignores scale, so 0.00 and 9999999999999 pass
        // while -0.01 and 9999999999999.01 fail.
        BigDecimal maxValue = new BigDecimal("9999999999999");
        if (maxValue.compareTo(price) >= 0 && BigDecimal.ZERO.compareTo(price) <= 0) {
            return valResultInfo;
        }
        // 错误信息
        String errMsg = ResManager.loadKDString("请输入取值范围为“0≤价格≤9999999999999”的单价。",
                "ImptValidateHelperCkPriceErr", "scmc-im-business");
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 校验辅助属性
     *
     * @param entryObj          分录行
     * @param materialInvInfo   物料信息
     * @param materialToAuxptys 物料可用分配的辅助属性信息
     * @param isSubEntry        是否为子分录（子分录取auxpty1字段）
     * @return 校验结果
     */
    public static ValidateResult checkAuxpty(DynamicObject entryObj, DynamicObject materialInvInfo,
                                             Map<String, Object> materialToAuxptys, Boolean isSubEntry) {
        // The result starts as a pass and is replaced or marked at the first failing rule; once a
        // rule fails, the later rules are not evaluated.
        ValidateResult validateResult = new ValidateResult();
        // 1.物料保证有值
        DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
        // masterid must be set. Its number feeds every message, and its id keys each lookup in
        // materialToAuxptys.
        String materialNum = materialObj.getString("number");
        Long materialId = materialObj.getLong("id");

        // 2.物料是否启用辅助属性
        if (!ImptValidateHelper.isEnableAuxpty(materialInvInfo)) {
            return validateResult;
        }

        // 3. 辅助属性是否保证有值
        DynamicObject auxpty = entryObj.getDynamicObject(isSubEntry ? "auxpty1" : "auxpty");
        // isSubEntry selects auxpty1 instead of auxpty. An entry with no aux value passes, so this
        // method does not require one to be entered.
        if (auxpty == null) {
            return validateResult;
        }

        // materialToAuxptys is read under three keys: materialToAuxptySize (material id to its
        // count of aux properties), materialToAuxSetup (material id to a list of setup maps) and
        // auxptyValueRange (allowed ids for list-type values).
        Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) materialToAuxptys.get("materialToAuxptySize");
        // 4. 如果物料启用辅助属性，但是没有维护辅助属性信息，需要提示
        Integer auxptySizeObj = materialToAuxptySize == null ? null : materialToAuxptySize.get(materialId);
        // A material that uses aux properties but has no recorded count, or a count of zero, fails
        // before the imported JSON is parsed. An empty materialToAuxptys reaches the same message.
        if (materialToAuxptys.isEmpty() || auxptySizeObj == null || auxptySizeObj == 0) {
            String errMsg = String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请维护物料的辅助属性信息。",
                    "InvBillImptValidateCkAuxptyInfo", "scmc-im-business"), materialNum);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }

        Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) materialToAuxptys
                .get("materialToAuxSetup");
        // 5.如果维护了辅助属性信息，需要check辅助属性是否保存完整
        String auxValue = auxpty.getString("value");
        try {
            // The aux value is a JSON object keyed by flex field. A parse IOException is turned
            // into a KDBizException by the catch below, so malformed JSON aborts the import step
            // rather than returning a failed result.
            Map<String, Object> imptAuxData = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
            int imptAuxSize = imptAuxData.size();
            Integer auxSizeOfMt = auxptySizeObj;
            // The number of imported keys must equal the material's configured count. Example:
            // with 3 configured, 2 imported keys give the incomplete-value message and 4 give the
            // message about an outdated template; only exactly 3 go on to per-field checks.
            if (imptAuxSize < auxSizeOfMt) {
                String errMsg = String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请输入完整的辅助属性值。",
                        "ImptValidateHelperCkAuxptyErr", "scmc-im-business"), materialNum);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            } else if (imptAuxSize > auxSizeOfMt) {
                String errMsg = ResManager.loadKDString(
                        "导入的辅助属性个数大于物料维护的辅助属性个数，请核对辅助属性信息或下载最新的导入模板重新导入。",
                        "ImptValidateHelperCkAuxptyUpdErr",
                        "scmc-im-business");
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }

            // With matching counts but no setup list for the material, the value passes without
            // any per-field check.
            List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
            if (auxSetupList == null || auxSetupList.isEmpty()) {
                return validateResult;
            }
            for (Map<String, Object> auxSetup : auxSetupList) {
                // Setup entries lacking valueType or flexfield are skipped, not failed, so
                // incomplete setup data loosens the check rather than blocking the row.
                Object valueTypeObj = auxSetup.get("valueType");
                if (valueTypeObj == null) {
                    continue;
                }
                String valueType = String.valueOf(valueTypeObj);
                if (AUXPTY_MANUAL_BASE.equals(valueType)) {
                    continue;
                }
                Object flexfieldObj = auxSetup.get("flexfield");
                if (flexfieldObj == null) {
                    continue;
                }
                String flexfield = String.valueOf(flexfieldObj);
                // 6.如果上面check通过，还需要check每个辅助属性的值是否在范围内
                // 6.1.下拉列表的辅助属性需要check取值范围
                if (AUXPTY_MANUAL_AUXPTY.equals(valueType)) {
                    // The imported value is cast to Long, so list-type values must arrive in the
                    // JSON as numeric ids.
                    Long auxptyId = (Long) imptAuxData.get(flexfield);
                    Map<String, Map<String, Set<Long>>> auxptyValueRange = (Map<String, Map<String, Set<Long>>>) materialToAuxptys
                            .get("auxptyValueRange");
                    // The outer key joins the material id and flex field with an underscore, and
                    // the inner map is then read by flex field alone. Example: material 1001 with
                    // flex field "color" looks up "1001_color", then "color".
                    Set<Long> values = auxptyValueRange.get(materialId + "_" + flexfield).get(flexfield);
                    // A null set means no permitted values. A list-type field either continues to
                    // the next setup here or returns the range error below, so the text checks
                    // that follow never run for it.
                    if (values != null && values.contains(auxptyId)) {
                        continue;
                    }
                    String errMsg = String.format(ResManager.loadKDString(
                                    "物料“%s”的辅助属性值范围不存在导入的值或导入的辅助属性值未启用，请检查辅助属性的值。",
                                    "ImptValidateHelperCkAuxptyValueRange", "scmc-im-business"),
                            materialNum);
                    validateResult.setErrValResult(errMsg);
                    return validateResult;

                }
                Object valTypeObj = auxSetup.get("valType");
                Object txtValObj = imptAuxData.get(flexfield);
                if (txtValObj == null || valTypeObj == null) {
                    continue;
                }
                String valType = String.valueOf(valTypeObj);
                String txtVal = String.valueOf(txtValObj);
                // A value containing "importprop=" is rejected with a request to download the
                // current template, before any type-specific check.
                if (txtVal.contains("importprop=")) {
                    String errMsg = String.format(ResManager
                            .loadKDString("辅助属性已更新，请下载最新的导入模板重新导入。", "ImptValidateHelperCkAuxptyUpdReImpt",
                                    "scmc-im-business"));
                    validateResult.setErrValResult(errMsg);
                    return validateResult;
                }
                Object auxptyNameObj = auxSetup.get("auxptyName");
                // "Unknown" is what the precision and scale messages show when the setup has no
                // auxptyName.
                String auxptyName = "Unknown";
                if (auxptyNameObj != null) {
                    auxptyName = String.valueOf(auxptyNameObj);
                }
                // 6.2.输入类型的辅助先check是否去除前后空字符
                boolean istrim = (boolean) auxSetup.get("istrim");
                // Trimming happens before the decimal and varchar checks. When istrim is set,
                // surrounding spaces neither break the numeric test nor count toward a length
                // limit.
                if (istrim) {
                    txtVal = txtVal.trim();
                }
                // 6.3.number类型的辅助，需要check数字精度、最大最小范围
                if ("decimal".equals(valType)) {
                    // A failed decimal check is returned; a passing one goes on to the next field.
                    validateResult = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
                    if (!validateResult.getIsVaild()) {
                        return validateResult;
                    }

                } else if ("varchar".equals(valType)) {
                    // 6.4.字符串类型的辅助，需要check长度
                    Object length = auxSetup.get("length");
                    // A missing or zero length means no limit. Example: with length 10, the
                    // trimmed value "ABCDEFGHIJK" (11 characters) fails and "ABCDEFGHIJ" passes.
                    if (length != null && (int) length != 0 && txtVal.length() > (int) length) {
                        String errMsg = String.format(ResManager.loadKDString(
                                        "物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。", "ImptValidateHelperCkAuxptyLenErr",
                                        "scmc-im-business"),
                                materialNum, txtVal);
                        validateResult.setErrValResult(errMsg);
                        return validateResult;
                    }
                }
            }
        } catch (IOException e) {
            // The parser's message is appended to the localized text so the cause of the JSON
            // failure reaches the user.
            throw new KDBizException(String.format(ResManager.loadKDString("辅助属性值解析异常：%s。",
                    "ImptValidateHelperAuxptyParseErr", "scmc-im-business"), e.getMessage()));
        }

        // Reaching this point means every setup passed or was skipped; the result is either the
        // initial pass or the last passing decimal result.
        return validateResult;
    }

    /**
     * 校验辅助属性
     *
     * @param entryObj          分录行
     * @param materialInvInfo   物料信息
     * @param materialToAuxptys 物料可用分配的辅助属性信息
     * @return 校验结果
     */
    public static ValidateResult checkAuxpty(DynamicObject entryObj, DynamicObject materialInvInfo,
                                             Map<String, Object> materialToAuxptys) {
        // Same rule order as the four-argument overload, with the value always read from the
        // entry's auxpty field.
        ValidateResult validateResult = new ValidateResult();

        // 1.物料保证有值
        DynamicObject materialObj = materialInvInfo.getDynamicObject("masterid");
        String materialNum = materialObj.getString("number");
        Long materialId = materialObj.getLong("id");

        // 2.物料是否启用辅助属性
        if (!ImptValidateHelper.isEnableAuxpty(materialInvInfo)) {
            return validateResult;
        }

        // 3. 辅助属性是否保证有值
        DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
        if (auxpty == null) {
            return validateResult;
        }

        Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) materialToAuxptys.get("materialToAuxptySize");
        // 4. 如果物料启用辅助属性，但是没有维护辅助属性信息，需要提示
        Integer auxptySizeObj = materialToAuxptySize == null ? null : materialToAuxptySize.get(materialId);
        // Checked before parsing, so a material with aux properties but no configured count fails
        // even when the imported JSON is well formed.
        if (materialToAuxptys.isEmpty() || auxptySizeObj == null || auxptySizeObj == 0) {
            String errMsg = String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请维护物料的辅助属性信息。",
                    "InvBillImptValidateCkAuxptyInfo", "scmc-im-business"), materialNum);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }

        Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) materialToAuxptys
                .get("materialToAuxSetup");
        // 5.如果维护了辅助属性信息，需要check辅助属性是否保存完整
        String auxValue = auxpty.getString("value");
        try {
            // Same JSON contract as the other overload: keys are flex fields, and a parse
            // IOException is wrapped into a KDBizException by the catch below.
            Map<String, Object> imptAuxData = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
            int imptAuxSize = imptAuxData.size();
            Integer auxSizeOfMt = auxptySizeObj;
            // Example: with 2 configured, 2 imported keys continue to per-field checks, while a
            // single key stops with the incomplete-value message.
            if (imptAuxSize < auxSizeOfMt) {
                String errMsg = String.format(ResManager.loadKDString("物料“%s”启用了辅助属性，请输入完整的辅助属性值。",
                        "ImptValidateHelperCkAuxptyErr", "scmc-im-business"), materialNum);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            } else if (imptAuxSize > auxSizeOfMt) {
                String errMsg = ResManager.loadKDString(
                        "导入的辅助属性个数大于物料维护的辅助属性个数，请核对辅助属性信息或下载最新的导入模板重新导入。",
                        "ImptValidateHelperCkAuxptyUpdErr",
                        "scmc-im-business");
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }

            // A material with a count but no setup list passes after the count check alone.
            List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
            if (auxSetupList == null || auxSetupList.isEmpty()) {
                return validateResult;
            }
            for (Map<String, Object> auxSetup : auxSetupList) {
                Object valueTypeObj = auxSetup.get("valueType");
                if (valueTypeObj == null) {
                    continue;
                }
                String valueType = String.valueOf(valueTypeObj);
                // Plain text setups are skipped here as well, so they are covered only by the
                // count comparison above.
                if (AUXPTY_MANUAL_BASE.equals(valueType)) {
                    continue;
                }
                Object flexfieldObj = auxSetup.get("flexfield");
                if (flexfieldObj == null) {
                    continue;
                }
                String flexfield = String.valueOf(flexfieldObj);
                // 6.如果上面check通过，还需要check每个辅助属性的值是否在范围内
                // 6.1.下拉列表的辅助属性需要check取值范围
                if (AUXPTY_MANUAL_AUXPTY.equals(valueType)) {
                    Long auxptyId = (Long) imptAuxData.get(flexfield);
                    Map<String, Map<String, Set<Long>>> auxptyValueRange = (Map<String, Map<String, Set<Long>>>) materialToAuxptys
                            .get("auxptyValueRange");
                    // Ranges are kept per material and flex field pair, so an id permitted for one
                    // material is not automatically permitted for another that shares the same aux
                    // property.
                    Set<Long> values = auxptyValueRange.get(materialId + "_" + flexfield).get(flexfield);
                    if (values != null && values.contains(auxptyId)) {
                        continue;
                    }
                    String errMsg = String.format(ResManager.loadKDString(
                                    "物料“%s”的辅助属性值范围不存在导入的值或导入的辅助属性值未启用，请检查辅助属性的值。",
                                    "ImptValidateHelperCkAuxptyValueRange", "scmc-im-business"),
                            materialNum);
                    validateResult.setErrValResult(errMsg);
                    return validateResult;

                }
                Object valTypeObj = auxSetup.get("valType");
                Object txtValObj = imptAuxData.get(flexfield);
                if (txtValObj == null || valTypeObj == null) {
                    continue;
                }
                String valType = String.valueOf(valTypeObj);
                String txtVal = String.valueOf(txtValObj);
                // Text with "importprop=" is refused before trimming or type checks, so no decimal
                // or length message can hide the template-update message.
                if (txtVal.contains("importprop=")) {
                    String errMsg = String.format(ResManager
                            .loadKDString("辅助属性已更新，请下载最新的导入模板重新导入。", "ImptValidateHelperCkAuxptyUpdReImpt",
                                    "scmc-im-business"));
                    validateResult.setErrValResult(errMsg);
                    return validateResult;
                }
                Object auxptyNameObj = auxSetup.get("auxptyName");
                String auxptyName = "Unknown";
                if (auxptyNameObj != null) {
                    auxptyName = String.valueOf(auxptyNameObj);
                }
                // 6.2.输入类型的辅助先check是否去除前后空字符
                boolean istrim = (boolean) auxSetup.get("istrim");
                // When istrim is set, the trimmed text is used both for the decimal checks and for
                // the varchar length comparison.
                if (istrim) {
                    txtVal = txtVal.trim();
                }
                // 6.3.number类型的辅助，需要check数字精度、最大最小范围
                if ("decimal".equals(valType)) {
                    // A failed decimal check is returned; a passing one goes on to the next field.
                    validateResult = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
                    // The decimal result replaces validateResult. A passing one is
                    // indistinguishable from the initial pass, so the loop moves on to the next
                    // setup.
                    if (!validateResult.getIsVaild()) {
                        return validateResult;
                    }

                } else if ("varchar".equals(valType)) {
                    // 6.4.字符串类型的辅助，需要check长度
                    Object length = auxSetup.get("length");
                    // Length is measured with String.length after optional trimming, against the
                    // setup's integer length. A null or zero length never fails.
                    if (length != null && (int) length != 0 && txtVal.length() > (int) length) {
                        String errMsg = String.format(ResManager.loadKDString(
                                        "物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。", "ImptValidateHelperCkAuxptyLenErr",
                                        "scmc-im-business"),
                                materialNum, txtVal);
                        validateResult.setErrValResult(errMsg);
                        return validateResult;
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("辅助属性值解析异常：%s。",
                    "ImptValidateHelperAuxptyParseErr", "scmc-im-business"), e.getMessage()));
        }

        return validateResult;
    }

    /**
     * Runs its checks in a fixed order (numeric form, minimum, maximum, then digit counts) and
     * returns at the first failure. So a value that is both too large and too precise reports only
     * the maximum.
     */
    private static ValidateResult checkAuxptyByDecimal(String materialNum, Map<String, Object> auxSetup,
                                                       String txtVal, String auxptyName) {
        ValidateResult validateResult = new ValidateResult();
        if (!isNumeric(txtVal)) {
            String errMsg = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不是数字类型，请重新输入。",
                    "ImptValidateHelperCkAuxptyNumErr", "scmc-im-business"), materialNum, txtVal);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }
        // Constructing the BigDecimal cannot throw here, because isNumeric has already parsed the
        // same text successfully.
        BigDecimal inputDec = new BigDecimal(txtVal);
        Object minValueObj = auxSetup.get("minValue");
        // An absent minValue or maxValue falls back to 0.0; stored values are cast directly to
        // Double, so setups must hold them in that type.
        Double minValue = 0.0;
        if (minValueObj != null) {
            minValue = (Double) minValueObj;
        }

        BigDecimal decMinVal = BigDecimal.valueOf(minValue);
        // The comparison is numeric, so "5" and "5.00" are treated alike against both bounds.
        if (inputDec.compareTo(decMinVal) < 0) {
            String errMsg = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能小于设置的最小值，请重新输入。",
                    "ImptValidateHelperCkAuxptyMinErr", "scmc-im-business"), materialNum, txtVal);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }

        Object maxValueObj = auxSetup.get("maxValue");
        Double maxValue = 0.0;
        if (maxValueObj != null) {
            maxValue = (Double) maxValueObj;
        }

        BigDecimal decMaxVal = BigDecimal.valueOf(maxValue);
        if (inputDec.compareTo(decMaxVal) > 0) {
            String errMsg = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能大于设置的最大值，请重新输入。",
                    "ImptValidateHelperCkAuxptyMaxErr", "scmc-im-business"), materialNum, txtVal);
            validateResult.setErrValResult(errMsg);
            return validateResult;
        }

        // Here precision limits the characters before the dot, or the whole text when there is no
        // dot, and scale limits the characters after it. Example with precision 5 and scale 2:
        // "123.45" passes, "123.456" fails on scale (7 - 3 - 1 = 3), and "123456" fails on
        // precision with 6 characters.
        int precision = (int) auxSetup.get("precision");
        int scale = (int) auxSetup.get("scale");
        // 6.3.1.如果是小数，需要check小数部分
        if (txtVal.contains(".")) {
            int dotIndex = txtVal.indexOf(".");
            // The integer part is counted on the raw text, so a leading minus sign counts as one
            // character: "-1234" has length 5.
            String integers = txtVal.substring(0, dotIndex);
            if (integers.length() > precision) {
                String errMsg = String.format(ResManager.loadKDString(
                        "物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的整体精度不符，请重新输入。",
                        "ImptValidateHelperCkAuxptyPreciNotMatch",
                        "scmc-im-business"), materialNum, txtVal, auxptyName);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }
            // Trailing zeros count as fractional characters: "1.500" has three and fails when
            // scale is 2, although its value has one decimal place.
            if ((txtVal.length() - integers.length() - 1) > scale) {
                String errMsg = String.format(ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的小数精度不符，请重新输入。",
                        "IM-W-623754",
                        "scmc-im-business"), materialNum, txtVal, auxptyName);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }
        } else {
            // 6.3.2.如果是整数，需要check整数部分精度
            if (txtVal.length() > precision) {
                // Without a dot the whole text is measured, including any minus sign.
                String errMsg = String.format(ResManager.loadKDString(
                        "物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的整体精度不符，请重新输入。",
                        "ImptValidateHelperCkAuxptyPreciErr",
                        "scmc-im-business"), materialNum, txtVal, auxptyName);
                validateResult.setErrValResult(errMsg);
                return validateResult;
            }
        }
        return validateResult;
    }

    /**
     * 校验件数
     *
     * @param qty        数量
     * @param qtyunit2nd 辅助数量
     * @return 校验结果
     */
    public static ValidateResult checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        ValidateResult valResultInfo = new ValidateResult();
        // Both ranges are inclusive, and qty is tested first. When qty fails, qtyunit2nd is not
        // examined and only the quantity message is reported. Example: qty 5 with qtyunit2nd -1
        // yields the auxiliary-quantity message.
        BigDecimal maxValue = new BigDecimal("9999999999999");
        if (maxValue.compareTo(qty) < 0 || BigDecimal.ZERO.compareTo(qty) > 0) {
            // 错误信息
            String errMsg = ResManager.loadKDString("请输入取值范围为“0≤数量≤9999999999999”的数量。",
                    "ImptValidateHelperCkQtyErr", "scmc-im-business");
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }

        if (maxValue.compareTo(qtyunit2nd) < 0 || BigDecimal.ZERO.compareTo(qtyunit2nd) > 0) {
            // 错误信息
            String errMsg = ResManager.loadKDString("请输入取值范围为“0≤辅助数量≤9999999999999”的辅助数量。",
                    "ImptValidateHelperCkQty2ndErr", "scmc-im-business");
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验件数
     *
     * @param qty        数量
     * @param qtyunit2nd 辅助数量
     * @return 校验结果
     */
    public static ValidateResult checkUnQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        ValidateResult valResultInfo = new ValidateResult();
        // Mirror of checkQty for negative quantities: both values must lie in [-9999999999999, 0].
        // Example: qty -3 with qtyunit2nd 0 passes, and qty 1 fails on the first message without
        // looking at the second value.
        BigDecimal minValue = new BigDecimal("-9999999999999");
        if (minValue.compareTo(qty) > 0 || BigDecimal.ZERO.compareTo(qty) < 0) {
            // 错误信息
            String errMsg = ResManager.loadKDString("请输入取值范围为“-9999999999999≤数量≤0”的数量。",
                    "ImptValidateHelperCkUnQtyErr",
                    "scmc-im-business");
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        if (minValue.compareTo(qtyunit2nd) > 0 || BigDecimal.ZERO.compareTo(qtyunit2nd) < 0) {
            // 错误信息
            String errMsg = ResManager.loadKDString(
                    "请输入取值范围为“-9999999999999≤辅助数量≤0”的辅助数量。",
                    "ImptValidateHelperCkUnQty2ndErr", "scmc-im-business");
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验是否符合固定转换率
     *
     * @param fixedConvUnits 固定转换率的计量单位
     * @param unitId         单位id
     * @return 校验结果
     */
    public static ValidateResult checkUnit(Set<Long> fixedConvUnits, Long unitId) {
        // A null set fails every unit, as does any unit absent from it. The caller supplies the
        // units that have a fixed conversion to the base unit.
        ValidateResult valResultInfo = new ValidateResult();
        // 计量单位无固定转换率
        if (fixedConvUnits == null || !fixedConvUnits.contains(unitId)) {
            // 错误信息
            String errMsg = ResManager.loadKDString("计量单位必须与基本单位有固定换算关系。", "ImptValidateHelperCkUnitErr",
                    "scmc-im-business");
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验批号是否合法
     *
     * @param entryObj 分录行
     * @return 校验结果
     */
    public static ValidateResult checkLotNumber(DynamicObject entryObj) {
        // The entry's material field holds the inventory view that isEnableLot reads, with the
        // master record under masterid supplying the number for messages.
        ValidateResult valResultInfo = new ValidateResult();
        // 物料
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // 是否启用批号
        if (isEnableLot(materialInfo)) {
            // 物料基本信息
            DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
            String materialNum = materialObj.getString("number");

            // The lot number is cast to String, so the field holds text or null.
            String lotNumber = (String) entryObj.get("lotnumber");
            // 批号不能为空
            if (StringUtils.isEmpty(lotNumber)) {
                // 错误信息
                String errMsg = String.format(ResManager.loadKDString("物料“%s”已启用批号管理，批号不允许为空。",
                        "ImptValidateHelperCkLotErr_1", "scmc-im-business"), materialNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
            // 批号不能大于50个字符
            if (lotNumber.length() > LOTNUMBER_MAX_LENGTH) {
                // 错误信息
                String errMsg = String.format(ResManager.loadKDString("物料“%s”批号不能超过50个字符。",
                        "ImptValidateHelperCkLotErr_2", "scmc-im-business"), materialNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
        } else {
            // When lot management is off, any imported lot number is cleared on the entry instead
            // of being reported, so the entity changes even though the check passes.
            entryObj.set("lotnumber", null);
        }
        return valResultInfo;
    }

    /**
     * 校验生产日期、有效期
     *
     * @param entryObj 分录行
     * @return 校验结果
     */
    @SdkDeprecated
    public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entryObj) {
        // Both dates are read before shelflifeHandle runs. shelflifeHandle later re-reads them
        // from the entry because setDate may have written one of them.
        Date produceDate = entryObj.getDate("producedate");
        Date expiryDate = entryObj.getDate("expirydate");
        // 物料
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        if (isEnableShelflifeMgr(materialInfo)) {
            return shelflifeHandle(entryObj, produceDate, expiryDate, materialInfo);
        }
        // Without shelf-life management both dates are cleared on the entry and the check passes.
        entryObj.set("producedate", null);
        entryObj.set("expirydate", null);
        return new ValidateResult();
    }

    /**
     * 设置生产日期、有效期
     *
     * @param entryObj        分录行
     * @param date            日期
     * @param validateResult  校验结果
     * @param isProduceDate   是否为生产日期
     */
    private static void setDate(DynamicObject entryObj, Date date, ValidateResult validateResult,
                                boolean isProduceDate) {
        // 物料
        DynamicObject materialInfo = entryObj.getDynamicObject("material");
        // 物料基本信息
        DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
        // Errors go into the caller's validateResult and leave the entry untouched. Success writes
        // the computed counterpart date and leaves validateResult as it was.
        String materialNum = materialObj.getString("number");

        String shelfLifeUnit = materialInfo.getString("shelflifeunit");
        // Unit, shelf life and end-date rule come from the inventory view, and ShelfLifeDateUtil
        // also derives an end-date number from that view for the calculation below.
        int shelfLife = materialInfo.getInt("shelflife");
        // 计算生产日期时判断保质期到期日计算规则是否是指定规则
        String calculationForEndDate = materialInfo.getString("calculationforenddate");
        int calculationForEnddateNum = ShelfLifeDateUtil.getCalculationForEnddateNum(materialInfo);
        // Backward calculation is refused under rule "2", with a message asking for the production
        // date; the entry keeps its dates.
        if(!isProduceDate && CALFORENDDATERULE_2.equals(calculationForEndDate)){
            String errMsg = String.format(ResManager.loadKDString(
                    "物料“%s”保质期计算方式为“生产日期+保质期上个月的最后一天”，无法根据到期日期计算生产日期，请填写生产日期。",
                    "ImptValidateHelperCkProduceDateAndExpiryDate_2", "scmc-im-business"), materialNum);
            validateResult.setErrValResult(errMsg);
            return;
        }
        // The shelf life is negated to calculate backwards. Example: shelflife 12 with
        // isProduceDate false passes -12 to ShelfLifeDateUtil, starting from the expiry date.
        Date result = ShelfLifeDateUtil.shelflifeDateCal(shelfLifeUnit, isProduceDate ? shelfLife : shelfLife * -1,
                date, calculationForEndDate, calculationForEnddateNum);
        // Only under rule "2" is a forward result earlier than the production date rejected. Both
        // dates are formatted into the message, expiry first.
        if (isProduceDate && result.before(date) && CALFORENDDATERULE_2.equals(calculationForEndDate)) {
            String newExpiryDateStr = DateUtils.getDateString(result);
            String newProduceDateStr = DateUtils.getDateString(date);
            String errMsg = String.format(ResManager.loadKDString(
                    "物料“%1$s”根据生产日期计算出的到期日期“%2$s”小于生产日期“%3$s”，不允许录入，请确认物料库存信息保质期到期日计算方式和保质期设置。",
                    "ImptValidateHelperCkProduceDateAndExpiryDate_3", "scmc-im-business"), materialNum,
                    newExpiryDateStr, newProduceDateStr);
            validateResult.setErrValResult(errMsg);
            return;
        }
        // A given production date fills expirydate, and a given expiry date fills producedate,
        // overwriting whatever the entry held in that field.
        entryObj.set(isProduceDate ? "expirydate" : "producedate", result);
    }

    /**
     * 校验仓库是否合法
     *
     * @param entryObj     分录行
     * @param warehouseIds 仓库id集合
     * @param org          库存组织
     * @param isInitBill   是否为初始化单据
     * @return 校验结果
     */
    public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds,
                                                DynamicObject org, boolean isInitBill) {
        ValidateResult valResultInfo = new ValidateResult();
        // 仓库
        DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
        // The warehouse must be set, since its id is read before any other test.
        Long warehouseId = warehouse.getLong("id");
        // 校验仓库
        if (warehouseIds == null) {
            // A null id set skips every warehouse test, including enable and status. An empty set
            // still rejects any bill that is not an initialization bill.
            return valResultInfo;
        }
        // The warehouse must be enabled and have status "C". This is tested before membership, so
        // an unusable warehouse reports that message even when it is in the set.
        String warehouseNum = warehouse.getString("number");
        // 仓库不可用
        if (!warehouse.getBoolean("enable") || !"C".equals(warehouse.getString("status"))) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("仓库“%s”不可用，请检查仓库是否已审核或已启用。",
                    "ImptValidateHelperCkWarehouseErr_1", "scmc-im-business"), warehouseNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        // 当前仓库不在仓库id集合中
        if (!warehouseIds.contains(warehouseId) && !isInitBill) {
            // Initialization bills skip the membership test and need only a usable warehouse. The
            // org's number appears only in this message, so org may be null when isInitBill is
            // true.
            String orgNum = org.getString("number");
            // 错误信息
            String errMsg = String
                    .format(ResManager.loadKDString("仓库“%1$s”不是库存组织“%2$s”下已启用已初始化的仓库，请检查仓库设置。",
                            "ImptValidateHelperCkWarehouseErr_2", "scmc-im-business"), warehouseNum, orgNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        return valResultInfo;
    }

    /**
     * 校验仓库是否合法
     *
     * @param entryObj       分录行
     * @param warehouseIds   仓库id集合
     * @param org            库存组织
     * @param isInitBill     是否为初始化单据
     * @param warehouseField 仓库字段标识
     * @return 校验结果
     */
    public static ValidateResult checkWarehouse(DynamicObject entryObj, Set<Long> warehouseIds,
                                                DynamicObject org, boolean isInitBill, String warehouseField) {
        // Same rules as the overload above, but the warehouse is read from the field named by
        // warehouseField, so one method serves bills with differently named warehouse fields.
        ValidateResult valResultInfo = new ValidateResult();
        // 仓库
        DynamicObject warehouse = entryObj.getDynamicObject(warehouseField);
        Long warehouseId = warehouse.getLong("id");
        // 校验仓库
        if (warehouseIds == null) {
            return valResultInfo;
        }
        String warehouseNum = warehouse.getString("number");
        // 仓库不可用
        if (!warehouse.getBoolean("enable") || !"C".equals(warehouse.getString("status"))) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("仓库“%s”不可用，请检查仓库是否已审核或已启用。",
                    "ImptValidateHelperCkWarehouseErr_1", "scmc-im-business"), warehouseNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        // 当前仓库不在仓库id集合中
        if (!warehouseIds.contains(warehouseId) && !isInitBill) {
            String orgNum = org.getString("number");
            // 错误信息
            String errMsg = String
                    .format(ResManager.loadKDString("仓库“%1$s”不是库存组织“%2$s”下已启用已初始化的仓库，请检查仓库设置。",
                            "ImptValidateHelperCkWarehouseErr_2", "scmc-im-business"), warehouseNum, orgNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        return valResultInfo;
    }

    /**
     * 校验仓位是否合法
     *
     * @param entryObj  分录行
     * @param warehouse 仓库
     * @return 校验结果
     */
    @Deprecated
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse,
                                               String locationField) {
        // The location is optional in this variant: a missing one passes, and a present one is
        // matched through WarehouseHelper.containLocationInWarehouse on each call.
        ValidateResult valResultInfo = new ValidateResult();
        // 仓库是否启用仓位
        boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
        if (!isOpenlocation) {
            // When the warehouse does not use locations, any imported location in locationField is
            // cleared on the entry and the check passes.
            entryObj.set(locationField, null);
            return valResultInfo;
        }
        // 仓位
        DynamicObject location = entryObj.getDynamicObject(locationField);
        String warehouseNum = warehouse.getString("number");

        if (location == null) {
            return valResultInfo;
        }
        // 仓库id
        Long warehouseId = (Long) warehouse.getPkValue();
        // 仓位id
        Long locationId = (Long) location.getPkValue();
        // 判断仓位和仓库是否匹配
        boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
        if (!isContains) {
            String locationNum = location.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2", "scmc-im-business"), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验仓位是否合法
     *
     * @param entryObj  分录行
     * @param warehouse 仓库
     * @return 校验结果
     */
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse,
                                               String locationField, Map<Long, Set<Long>> whIdToLocationIdsMap) {
        // Same rules as the variant above, but matching uses the caller's whIdToLocationIdsMap. A
        // warehouse missing from the map fails every location. Example: with map {7 -> {71, 72}},
        // warehouse 7 with location 73 fails, and warehouse 8 with any location fails.
        ValidateResult valResultInfo = new ValidateResult();
        // 仓库是否启用仓位
        boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
        if (!isOpenlocation) {
            entryObj.set(locationField, null);
            return valResultInfo;
        }
        // 仓位
        DynamicObject location = entryObj.getDynamicObject(locationField);
        String warehouseNum = warehouse.getString("number");

        if (location == null) {
            return valResultInfo;
        }
        // 仓库id
        Long warehouseId = (Long) warehouse.getPkValue();
        // 仓位id
        Long locationId = (Long) location.getPkValue();
        // 判断仓位和仓库是否匹配
        boolean contain = whIdToLocationIdsMap.get(warehouseId) != null && whIdToLocationIdsMap.get(warehouseId).contains(locationId);
        if (!contain) {
            String locationNum = location.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2", "scmc-im-business"), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验仓位是否合法，启用仓位管理时仓位必填
     *
     * @param entryObj  分录行
     * @param warehouse 仓库
     * @return 校验结果
     */
    public static ValidateResult checkLocation(DynamicObject entryObj, DynamicObject warehouse) {
        // Stricter variant on the fixed field location: when the warehouse uses locations, a
        // missing location is an error rather than a pass.
        ValidateResult valResultInfo = new ValidateResult();
        // 仓库是否启用仓位
        boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
        if (!isOpenlocation) {
            entryObj.set("location", null);
            return valResultInfo;
        }
        // 仓位
        DynamicObject location = entryObj.getDynamicObject("location");
        String warehouseNum = warehouse.getString("number");

        if (location == null) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("仓库“%s”已开启仓位管理,请填写仓位信息。",
                    "ImptValidateHelperCkLocatErr_1", "scmc-im-business"), warehouseNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        // 仓库id
        Long warehouseId = (Long) warehouse.getPkValue();
        // 仓位id
        Long locationId = (Long) location.getPkValue();
        // 判断仓位和仓库是否匹配
        boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
        if (!isContains) {
            // The number is read through the dotted path location.number on the entry, which names
            // the same location already loaded above.
            String locationNum = entryObj.getString("location" + ".number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2", "scmc-im-business"), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验库存类型是否合法
     *
     * @param isInUpdate 是否为修改状态（true：修改状态，false：新增状态）
     * @param invType    库存类型
     * @return 校验结果
     */
    public static ValidateResult checkInvType(boolean isInUpdate, DynamicObject invType,
                                              DynamicObjectCollection invTypeEntrys, String invSchemeNum) {
        ValidateResult valResultInfo = new ValidateResult();
        // A missing inventory type passes; only its enable flag is tested.
        if (invType == null) {
            return valResultInfo;
        }
        // 库存类型编码
        String invTypeNum = invType.getString("number");
        boolean isEnableType = invType.getBoolean("enable");
        // 校验库存类型是否可用
        if (!isEnableType) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("编码为%s的库存类型不可用。",
                    "ImptValidateHelperCkInvTypeErr_3", "scmc-im-business"), invTypeNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        return valResultInfo;
    }

    /**
     * 校验货主是否合法
     *
     * @param ownerType    货主类型
     * @param owner        货主
     * @param org          库存组织
     * @param accountOwners 货主id集合
     * @return 校验结果
     */
    public static ValidateResult checkOwner(String ownerType, DynamicObject owner,
                                            DynamicObject org, List<Object> accountOwners) {
        ValidateResult valResultInfo = new ValidateResult();

        // 货主类型为业务组织
        if ("bos_org".equals(ownerType) && owner != null) {
            // Only ownerType "bos_org" with an owner set is checked; other owner types pass here.
            // Unlike most allowed-id lists in this class, a null or empty accountOwners fails the
            // owner. Example: accountOwners [1, 2] with owner 3 fails, and [] with owner 1 also
            // fails.
            Object ownerId = owner.getPkValue();
            String ownerNum = owner.getString("number");
            // org must be set on this path, since its number is read before the membership test.
            String orgNum = org.getString("number");
            // 判断货主是否存在在库存组织的核算组织名称中
            if (accountOwners == null || accountOwners.isEmpty() || !accountOwners.contains(ownerId)) {
                // 错误信息
                String errMsg = String.format(ResManager.loadKDString(
                                "库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。", "ImptValidateHelperCkOwnerErr",
                                "scmc-im-business"),
                        orgNum, ownerNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * 校验客户、供应商货主与库存组织的关系
     *
     * @param ownerType     货主类型
     * @param owner         货主
     * @param org           库存组织
     * @param ownerIds      货主id集合
     * @param message       货主名称
     * @return 校验结果
     */
    public static ValidateResult checkSupplierOrCustomerOwner(String ownerType, DynamicObject owner, DynamicObject org, List<Object> ownerIds, String message) {
        ValidateResult valResultInfo = new ValidateResult();
        // Only bd_customer and bd_supplier owners are checked; any other type passes at once,
        // leaving bos_org owners to checkOwner.
        if (!("bd_customer".equals(ownerType) || "bd_supplier".equals(ownerType) )) {
            return valResultInfo;
        }

        // 货主类型为客户、供应商
        if (owner != null) {
            Object ownerId = owner.getPkValue();
            String ownerNum = owner.getString("number");
            // As in checkOwner, a null or empty ownerIds list fails a set owner.
            String orgNum = org.getString("number");

            // 判断货主是否存在在库存组织的客户范围内
            if (ownerIds == null || ownerIds.isEmpty() || !ownerIds.contains(ownerId)) {
                // 错误信息
                String errMsg;
                // The owner type picks the customer or supplier template, and message fills the
                // third placeholder as the type label shown to the user.
                if ("bd_customer".equals(ownerType)) {
                    errMsg = String.format(ResManager.loadKDString(
                                    "库存组织“%1$s”中无编码为“%2$s”的客户类型“%3$s”，或已禁用/未审核。", "ImptValidateHelperCkOwnerErr_1",
                                    "scmc-im-business"),
                            orgNum, ownerNum, message);
                } else {
                    errMsg = String.format(ResManager.loadKDString(
                                    "库存组织“%1$s”中无编码为“%2$s”的供应商类型“%3$s”，或已禁用/未审核。", "ImptValidateHelperCkOwnerErr_2",
                                    "scmc-im-business"),
                            orgNum, ownerNum, message);
                }
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }


    /**
     * 校验需求组织是否合法
     *
     * @param billObj  单据信息
     * @param reqOrg   需求组织
     * @param bosOrgs 库存组织id集合
     * @return 校验结果
     */
    public static ValidateResult checkReqOrg(DynamicObject billObj, DynamicObject reqOrg,
                                             Set<Long> bosOrgs) {
        ValidateResult valResultInfo = new ValidateResult();
        DynamicObject org = billObj.getDynamicObject("org");
        Long orgId = org.getLong("id");
        Long reqOrgId = reqOrg.getLong("id");
        String reqNum = reqOrg.getString("number");
        // The row passes when either the requesting organization or the bill's org is in bosOrgs.
        // Example: with bosOrgs {1}, bill org 1 with req org 9 passes, while bill org 2 with req
        // org 9 fails.
        if (!bosOrgs.contains(reqOrgId) && !bosOrgs.contains(orgId)) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString(
                    "编码为“%s”的需求组织不存在，请输入业务单元范围内的需求组织。", "ImptValidateHelperCkReqOrgErr",
                    "scmc-im-business"), reqNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验业务类型是否合法
     *
     * @param bizTypeIds 业务类型id集合
     * @param bizType    业务类型
     * @return 校验结果
     */
    public static ValidateResult checkBizType(Set<Long> bizTypeIds, DynamicObject bizType) {
        ValidateResult valResultInfo = new ValidateResult();
        // bizTypeIds must be non-null; the id is compared as a Long.
        Long bizTypeId = bizType.getLong("id");
        // 业务类型id不在可用业务类型id集合中
        if (!bizTypeIds.contains(bizTypeId)) {
            String bizTypeNum = bizType.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("业务类型“%s”与单据不匹配或禁用。",
                    "ImptValidateHelperCkBizTypeErr", "scmc-im-business"), bizTypeNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验业务类型是否合法
     *
     * @param bizTypeIds 业务类型id集合
     * @param bizType    业务类型
     * @param billType  单据类型
     * @return 校验结果
     */
    public static ValidateResult checkBizType(List<Object> bizTypeIds, DynamicObject bizType, DynamicObject billType) {
        ValidateResult valResultInfo = new ValidateResult();
        // The raw id value is compared with List.contains, which uses equals, so list entries must
        // have the same boxed type as the id property: a Long 5 does not equal an Integer 5.
        Object bizTypeId = bizType.get("id");
        // 业务类型id不在可用业务类型id集合中
        if (!bizTypeIds.contains(bizTypeId)) {
            String bizTypeNum = bizType.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("业务类型“%1$s”不是单据类型“%2$s”关联的业务类型。",
                    "ImptValidateHelperCkBizTypeErr_1", "scmc-im-business"), bizTypeNum, billType.getString("number"));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验备注长度
     *
     * @param commentData 备注多语信息
     * @return 校验结果
     */
    public static ValidateResult checkComment(Map<String, String> commentData) {
        ValidateResult valResultInfo = new ValidateResult();
        // The limit is applied per locale, and the message shows COMMENT_MAX_LENGTH.
        if (!checkLingualismTxtLen(commentData, COMMENT_MAX_LENGTH)) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("备注内容不能超过%s个字符。",
                    "ImptValidateHelperCkCommentErr", "scmc-im-business"), COMMENT_MAX_LENGTH);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验库管部门合法性
     *
     * @param billObj 单据信息
     * @param deptIds 库管部门id集合
     * @return 校验结果
     */
    public static ValidateResult checkDept(DynamicObject billObj, List<Long> deptIds) {
        ValidateResult valResultInfo = new ValidateResult();
        // 库存组织
        DynamicObject org = billObj.getDynamicObject("org");

        // 库管部门
        DynamicObject dept = billObj.getDynamicObject("dept");

        // A bill without org or dept passes before any lookup is made.
        if (org == null || dept == null) {
            return valResultInfo;
        }

        return checkDeptByParams(billObj, deptIds, valResultInfo, dept, org);
    }

    /**
     * 按库存组织、库管部门及库管员部门校验库管部门
     *
     * @param billObj         单据信息
     * @param deptIds         库管部门id集合
     * @param valResultInfo   校验结果
     * @param dept            库管部门
     * @param org             库存组织
     * @return 校验结果
     */
    private static ValidateResult checkDeptByParams(DynamicObject billObj, List<Long> deptIds,
                                                    ValidateResult valResultInfo, DynamicObject dept, DynamicObject org) {
        // Decision order: an administrative org that is the same record as the department passes;
        // a department in deptIds passes; otherwise, when the bill has a non-null operator,
        // deptIds is replaced by that operator user's departments; finally the department fails
        // only when the resulting list is non-empty and lacks it.
        boolean fisadministrative = false;
        // 判断是否是行政组织
        if (org.containsProperty("fisadministrative")) {
            // Unlike checkBizDept, the administrative flag is read from the organization, with the
            // same cached bos_org load when the property is absent.
            fisadministrative = org.getBoolean("fisadministrative");
        } else {
            DynamicObject orgFromData = BusinessDataServiceHelper.loadSingleFromCache(org.getPkValue(), "bos_org",
                    "id, fisadministrative");
            fisadministrative = orgFromData.getBoolean("fisadministrative");
        }
        if (org.getPkValue().equals(dept.getPkValue()) && fisadministrative)
             return valResultInfo;
        // 库管部门在部门id集合中则通过
        if (deptIds != null && !deptIds.isEmpty()) {
            if (deptIds.contains(dept.getLong("id"))) {
                return valResultInfo;
            }
        }
        // 需要获取用户部门id
        DataEntityPropertyCollection properties = billObj.getDataEntityType().getProperties();
        // 是否存在业务员
        boolean existOperator = properties.containsKey("operator");
        // Testing whether the entity type declares operator first lets bill types without that
        // field use this check.
        if (existOperator) {
            DynamicObject operator = billObj.getDynamicObject("operator");
            if (operator != null) {
                // The operator's departments replace the caller's list entirely, so a department
                // outside deptIds can still pass. Example: deptIds [10, 20], department 30 and an
                // operator user in [30] pass; with the operator in [40] they fail.
                Long userId = (Long) operator.getDynamicObject("operatorid")
                        .getPkValue();
                // 获取部门id集合
                deptIds = getDeptIdsByUserId(userId);
            }
        }
        // 需要校验
        if (deptIds != null && !deptIds.isEmpty() && !deptIds.contains(dept.getLong("id"))) {
            // Reached only with a non-empty list that lacks the department. A null or empty list,
            // such as deptIds [] on a bill without operator, passes silently.
            String deptNum = dept.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString(
                    "库存组织“%1$s”下不存在库管部门“%2$s”或该库管部门已被封存。", "ImptValidateHelperCkDeptErr",
                    "scmc-im-business"), org.getString("number"), deptNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * userIdDeptIdsMap
     * 线程缓存优化
     *
     * @param userId
     * @return
     */
    private static List<Long> getDeptIdsByUserId(Long userId) {
        // The current thread's map is consulted first. A cached entry is returned as is, so
        // department changes made later on the same thread are not seen.
        Map<Long, List<Long>> userIdMap = userIdDeptIdsMap.get();
        List<Long> deptIdList = null;
        if (userIdMap != null) {
            if (userIdMap.containsKey(userId)) {
                return userIdMap.get(userId);
            } else {
                // On a miss the list is fetched once from UserServiceHelper, stored under the user
                // id and returned.
                deptIdList = UserServiceHelper.getUserDepartments(userId, Boolean.FALSE, Boolean.FALSE);
                userIdMap.put(userId, deptIdList);
                userIdDeptIdsMap.set(userIdMap);
                return deptIdList;
            }
        } else {
            // First use on a thread creates the map and binds it to the ThreadLocal, so later
            // calls on that thread find it.
            userIdMap = new HashMap<Long, List<Long>>(8);
            deptIdList = UserServiceHelper.getUserDepartments(userId, Boolean.FALSE, Boolean.FALSE);
            userIdMap.put(userId, deptIdList);
            userIdDeptIdsMap.set(userIdMap);
            return deptIdList;
        }
    }

    /**
     * checkPurDept
     *
     * @param billObj 单据信息
     * @param deptIds 采购部门id
     * @return 采购部门合法性校验信息
     */
    public static ValidateResult checkPurDept(DynamicObject billObj, List<Long> deptIds, String orgKey,
                                              String deptKey) {
        // The caller supplies the field keys, so the same rule serves any organization and
        // department pair on the bill; missing either passes.
        ValidateResult valResultInfo = new ValidateResult();
        // 采购组织
        DynamicObject org = billObj.getDynamicObject(orgKey);
        // 采购部门
        DynamicObject dept = billObj.getDynamicObject(deptKey);
        if (org == null || dept == null) {
            return valResultInfo;
        }
        // 采购组织编码
        String orgNum = org.getString("number");
        // 采购部门id
        Long deptId = dept.getLong("id");

        // A null or empty deptIds passes, as in checkbizDept.
        if (deptIds == null || deptIds.isEmpty() || deptIds.contains(deptId)) {
            return valResultInfo;
        }

        String deptNum = dept.getString("number");
        // 错误信息
        String errMsg = String
                .format(ResManager.loadKDString("采购组织“%1$s”下不存在采购部门“%2$s”或该采购部门已封存。",
                        "ImptValidateHelperPurCkDeptErr", "scmc-im-business"), orgNum, deptNum);
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 校验客户是否合法
     *
     * @param billObj   单据信息
     * @param customers 客户id列表
     * @return 客户合法性校验信息
     */
    public static ValidateResult checkCustomer(DynamicObject billObj, Set<Long> customers) {
        ValidateResult valResultInfo = new ValidateResult();
        // org is read unconditionally, so it must be set, and customers must be non-null.
        DynamicObject org = billObj.getDynamicObject("org");
        // 库存组织编码
        String orgNum = org.getString("number");
        DynamicObject customer = billObj.getDynamicObject("customer");
        Long customerId = customer == null ? 0L : customer.getLong("id");
        // A bill without a customer passes before any id is tested.
        if (customer == null || customers.contains(customerId)) {
            return valResultInfo;
        }
        // 客户编码
        String customerNum = customer.getString("number");
        // 错误信息
        String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在客户“%2$s”。",
                "ImptValidateHelperCkCustomerErr", "scmc-im-business"), orgNum, customerNum);
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 已废弃，始终返回校验通过
     *
     * @param invscheme  库存事务
     * @param invschemes 允许的库存事务
     * @return 空的校验结果
     * @deprecated
     */
    @Deprecated
    public static ValidateResult checkInvschemes(DynamicObject invscheme, List<Long> invschemes) {
        // Always passes, whatever its arguments; checkInvSchemes does the actual business type
        // test.
        return new ValidateResult();
    }

    /**
     * 校验库存事务是否存在
     *
     * @param invScheme     库存事务
     * @param bizTypeId     当前单据的业务类型
     * @return 库存事务合法性校验信息
     */
    public static ValidateResult checkInvSchemes(DynamicObject invScheme, Long bizTypeId) {
        ValidateResult valResultInfo = new ValidateResult();
        boolean enable = invScheme.getBoolean("enable");
        DynamicObjectCollection bizTypeEntry = invScheme.getDynamicObjectCollection("bitypeentry");
        Set<Long> invSchemeBizTypeIds = new HashSet<Long>(8);
        // Business type ids are collected from bitypeentry only when the scheme is enabled, so a
        // disabled scheme leaves the set empty and every business type fails. Example: an enabled
        // scheme with entries 11 and 12 accepts bizTypeId 12 and rejects 13.
        if (bizTypeEntry != null && !bizTypeEntry.isEmpty() && enable) {
            for (DynamicObject entry : bizTypeEntry) {
                // 库存事务业务类型分录行，记录业务类型
                Long entryBizTypeId = entry.getLong("biztype_id");
                invSchemeBizTypeIds.add(entryBizTypeId);
            }
        }
        if (!invSchemeBizTypeIds.contains(bizTypeId)) {
            String invSchemeNum = invScheme.getString("number");
            String errMsg = String
                    .format(ResManager.loadKDString(
                            "库存事务“%s”与单据的业务类型不匹配或已禁用，请输入正确的库存事务。",
                            "ImptValidateHelperCkInvschemeErr", "scmc-im-business"),
                            invSchemeNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验物料是否合法
     *
     * @param org       库存组织
     * @param material  物料
     * @param queryData 库存组织下可用物料id集合
     * @return 物料合法性校验信息
     */
    public static ValidateResult checkAvailableMasterData(DynamicObject org, DynamicObject material,
                                                          Map<Long, Set<Long>> queryData) {
        ValidateResult valResultInfo = new ValidateResult();
        // A null material passes.
        if (material == null) {
            return valResultInfo;
        }
        // 组织编码
        String orgNum = org.getString("number");
        // 获取组织id
        Long orgId = org.getLong("id");
        // 物料编码
        String masterNum = material.getString("number");
        // 获取物料id
        Long masterId = material.getLong("id");

        // 根据组织id获取该组织下可用物料id集合
        Set<Long> queryMasterIds = queryData.get(orgId);

        // An org with no entry in queryData passes; a present entry must contain the material id.
        // Example: with queryData {1 -> {100}}, org 1 with material 101 fails, while org 2 with
        // any material passes.
        if (queryMasterIds == null || queryMasterIds.contains(masterId)) {
            return valResultInfo;
        }
        // 错误信息
        String errMsg = String.format(ResManager.loadKDString("组织“%1$s”无权使用物料“%2$s”。",
                "ImptValidateHelperCkAvailableMasterErr", "scmc-im-business"), orgNum, masterNum);
        valResultInfo.setErrValResult(errMsg);
        return valResultInfo;
    }

    /**
     * 校验库存组织是否已启用
     *
     * @param billObj        单据信息
     * @param startedInvOrgs 已启用库存组织集合
     * @return 库存组织合法性校验信息
     */
    public static ValidateResult checkStartedInvOrg(DynamicObject billObj,
                                                     List<DynamicObject> startedInvOrgs) {
        ValidateResult valResultInfo = new ValidateResult();
        // 库存组织
        DynamicObject orgDy = (DynamicObject) billObj.get("org");
        // Ids are compared as strings, so different numeric box types still match. The loop keeps
        // scanning after a match and skips entries whose org is null, and an empty startedInvOrgs
        // list fails every bill.
        String OrgPkValue = orgDy.getPkValue() + "";
        boolean isStartedInvOrg = false;
        for (DynamicObject startedInvOrg : startedInvOrgs) {
            DynamicObject startedInvOrgDy = (DynamicObject) startedInvOrg.get("org");
            if (startedInvOrgDy == null) {
                continue;
            }
            String startedInvOrgPkValue = startedInvOrgDy.getPkValue() + "";
            if (startedInvOrgPkValue.equals(OrgPkValue)) {
                isStartedInvOrg = true;
            }
        }

        if (!isStartedInvOrg) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("组织“%s”未启用库存。",
                    "ImptValidateHelperCkOrgErr", "scmc-im-business"), orgDy.getString("number"));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验业务组织是否合法
     *
     * @param billObj      单据信息
     * @param invToPurOrgs 库存组织可用的业务组织
     * @return 业务组织合法性校验信息
     */
    public static ValidateResult checkBizOrg(DynamicObject billObj,
                                              Map<Long, List<Long>> invToPurOrgs) {
        ValidateResult valResultInfo = new ValidateResult();
        DynamicObject org = (DynamicObject) billObj.get("org");
        // The key is converted through its string form to Long so that it matches the Long keys of
        // invToPurOrgs.
        Long pkValue = Long.valueOf(org.getPkValue() + "");
        // 获取库存组织可以使用的采购组织信息
        List<Long> purOrgs = invToPurOrgs.get(pkValue);
        DynamicObject bizOrg = (DynamicObject) billObj.get("bizorg");
        // A missing business org is an error, except when the first entry row has srcsystem "EAS".
        // Only row 0 is examined, and an empty or absent entry collection leads to the error.
        if (bizOrg == null) {
            // 获取单据实体标识和单据分录标识
            String billKey = billObj.getDataEntityType().getName();
            // BillFieldMapperFactory supplies the entry collection key for this bill type, so the
            // EAS test works across bill types.
            BillFieldMapper billFieldMapper = BillFieldMapperFactory.getBillFieldMapper(billKey);
            String entryKey = billFieldMapper.getBillEntryKey();
            // 来源系统为EAS的单据不校验采购组织
            DynamicObjectCollection entryObjs = billObj.getDynamicObjectCollection(entryKey);
            if (entryObjs != null && !entryObjs.isEmpty()) {
                String srcSystem = entryObjs.get(0).getString("srcsystem");
                if ("EAS".equals(srcSystem)) {
                    return valResultInfo;
                }
            }
            // 错误提示信息
            String errMsg = String.format(ResManager.loadKDString("采购组织数据不存在或者不符合字段筛选条件。",
                    "ImptValidateHelperCkBizOrgErr_1", "scmc-im-business"));
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }

        // The inventory org must have an entry in invToPurOrgs here, because contains is called on
        // that list directly.
        Long bizOrgPk = Long.valueOf(bizOrg.getPkValue() + "");
        // 业务组织不存在采购组织列表中
        if (!purOrgs.contains(bizOrgPk)) {
            // 采购组织编码
            String bizOrgNumber = bizOrg.getString("number");
            // 库存组织编码
            String orgNumber = org.getString("number");
            // 错误提示信息
            String errMsg = String.format(ResManager.loadKDString(
                            "业务单元协作设置中采购组织“%1$s”未委托库存组织“%2$s”，或采购组织“%3$s”没有采购职能。", "ImptValidateHelperCkBizOrgErr",
                            "scmc-im-business"),
                    bizOrgNumber, orgNumber, bizOrgNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验分录需求组织是否合法
     *
     * @param billObj 单据信息
     * @return 需求组织合法性校验信息
     */
    public static ValidateResult checkEntryReqOrg(DynamicObject billObj,
                                                  DynamicObject entryObj, Map<Object, Object> purOrgToReqOrgs,
                                                  String purOrgKey, String reqOrgKey) {
        ValidateResult valResultInfo = new ValidateResult();
        // 采购组织
        DynamicObject org = (DynamicObject) billObj.get(purOrgKey);
        // The purchase org named by purOrgKey must be set, since its pk is read before any null
        // test.
        Long pkValue = Long.valueOf(org.getPkValue() + "");
        if (purOrgToReqOrgs == null) {
            return valResultInfo;
        }
        List<Long> reqOrgs = (List<Long>) purOrgToReqOrgs.get(pkValue);
        // 需求组织
        DynamicObject reqOrg = (DynamicObject) entryObj.get(reqOrgKey);
        Long reqOrgPk = Long.valueOf(reqOrg.getPkValue() + "");
        // A null mapping, no list for the purchase org, or an empty list all pass; only a
        // non-empty list lacking the requesting org fails. Example: {1 -> [7, 8]} with req org 9
        // fails, and {1 -> []} passes.
        if (reqOrgs == null) {
            return valResultInfo;
        }
        // 需求组织不存在业务单元协作设置下
        if (!reqOrgs.isEmpty() && !reqOrgs.contains(reqOrgPk)) {
            // 需求组织编码
            String reqOrgNumber = reqOrg.getString("number");
            // 采购组织编码
            String orgNumber = org.getString("number");
            // 错误提示信息
            String errMsg = String.format(ResManager.loadKDString(
                            "业务单元协作设置中需求组织“%1$s”未委托采购组织“%2$s”或需求组织“%3$s”不是业务单元。",
                            "ImptValidateHelperCkEntryReqOrgErr", "scmc-im-business"),
                    reqOrgNumber, orgNumber, reqOrgNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验供应商是否合法
     *
     * @param billObj     单据信息
     * @param supplierIds 可用供应商id集合
     * @return 供应商合法性校验
     */
    public static ValidateResult checkSupplier(DynamicObject billObj, List<Object> supplierIds) {
        // 校验供应商
        ValidateResult valResultInfo = new ValidateResult();
        // 供应商
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        // A missing supplier gets id "", which fails membership unless the list holds an empty
        // string. The else branch then passes it because supplier is null.
        Object supplierId = supplier == null ? "" : supplier.getPkValue();

        // 供应商是否可用：true-可用 false-不可用
        boolean isSupplier = false;

        if (supplierIds != null && supplierIds.contains(supplierId)) {
            isSupplier = true;
        }

        if (isSupplier) {
            // 采购入库单上vmi业务校验
            Set<String> vMI = new HashSet<>();
            // The VMI test applies only when the bill's business type number is one of these four
            // strings; a listed supplier without enablevmi then fails. biztype must be set on this
            // path.
            vMI.add("130");
            vMI.add("1301");
            vMI.add("323");
            vMI.add("3231");

            // 业务类型
            DynamicObject bizType = billObj.getDynamicObject("biztype");
            String bizTypeNumber = bizType.getString("number");

            if (vMI.contains(bizTypeNumber)) {
                // vmi业务
                if (supplier != null && !supplier.getBoolean("enablevmi")) {
                    // 供应商编码
                    String supplierNumber = supplier.getString("number");
                    // 错误信息：供应商A不可VMI
                    String errMsg = String.format(
                            ResManager.loadKDString("供应商“%s”不可VMI。",
                                    "ImptValidateHelperCkSupplierErr_0", "scmc-im-business"),
                            supplierNumber);
                    valResultInfo.setErrValResult(errMsg);
                }
            }
        } else {
            // 供应商不存在或者已被禁用
            // 库存组织
            DynamicObject org = billObj.getDynamicObject("org");
            // An unlisted supplier is reported only when both org and supplier are present;
            // otherwise the row passes.
            if (org == null || supplier == null) {
                return valResultInfo;
            }
            // 库存组织编码
            String orgNumber = org.getString("number");
            // 供应商编码
            String supplierNumber = supplier.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString(
                            "库存组织“%1$s”不能使用供应商“%2$s”或供应商已被禁用。", "ImptValidateHelperCkSupplierErr_1",
                            "scmc-im-business"),
                    orgNumber, supplierNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验供应商是否合法
     *
     * @param billObj 单据信息
     * @return 供应商合法性校验
     */
    @Deprecated
    public static ValidateResult checkSupplier(DynamicObject billObj) {
        // 校验供应商
        ValidateResult valResultInfo = new ValidateResult();
        // 库存组织
        DynamicObject org = billObj.getDynamicObject("org");
        // Instead of a caller list, this variant queries bd_supplier by id, the enable value of
        // EnableStatusEnum.ENABLE, status "C" and the org's base data filter, so each call issues
        // its own query.
        Long orgId = org == null ? 0L : (Long) org.getPkValue();
        // 供应商
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        Object supplierId = supplier == null ? 0L
                : billObj.getDynamicObject("supplier").getPkValue();

        // 查询组织可用的已启用、已审核供应商
        QFilter filter = new QFilter("id", "=", supplierId);
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("status", "=", "C");
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId));
        boolean exists = QueryServiceHelper.exists("bd_supplier", filter.toArray());

        if (exists) {
            // 采购入库单上vmi业务校验
            Set<String> vMI = new HashSet<>();
            vMI.add("130");
            vMI.add("1301");
            vMI.add("323");
            vMI.add("3231");

            // 业务类型
            DynamicObject bizType = billObj.getDynamicObject("biztype");
            String bizTypeNumber = bizType.getString("number");

            if (vMI.contains(bizTypeNumber)) {
                // vmi业务
                if (supplier != null && !supplier.getBoolean("enablevmi")) {
                    // 供应商编码
                    String supplierNumber = supplier.getString("number");
                    // 错误信息：供应商A不可VMI
                    String errMsg = String.format(
                            ResManager.loadKDString("供应商“%s”不可VMI。",
                                    "ImptValidateHelperCkSupplierErr_0", "scmc-im-business"),
                            supplierNumber);
                    valResultInfo.setErrValResult(errMsg);
                }
            }
        } else {
            // 供应商不存在或者已被禁用
            if (org == null || supplier == null) {
                return valResultInfo;
            }
            // 库存组织编码
            String orgNumber = org.getString("number");
            // 供应商编码
            String supplierNumber = supplier.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString(
                            "库存组织“%1$s”不能使用供应商“%2$s”或供应商已被禁用。", "ImptValidateHelperCkSupplierErr_1",
                            "scmc-im-business"),
                    orgNumber, supplierNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验供应商是否合法
     *
     * @param billObj 单据信息
     * @param orgAndSupIds k-库存组织 v-库存组织使用供应商id
     * @return 供应商合法性校验
     */
    public static ValidateResult checkSupplier(DynamicObject billObj, Map<Long, Set<Long>> orgAndSupIds) {
        ValidateResult valResultInfo = new ValidateResult();
        // 库存组织
        DynamicObject org = billObj.getDynamicObject("org");
        // Suppliers are looked up for the bill's org, with 0 as the key when org is missing. An
        // org absent from orgAndSupIds gets an empty set, so every supplier fails membership.
        Long orgId = org == null ? 0L : (Long) org.getPkValue();
        // 供应商
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        Long supplierId = supplier == null ? 0L : (Long) billObj.getDynamicObject("supplier").getPkValue();
        Set<Long> supIds = orgAndSupIds.getOrDefault(orgId, new HashSet<>(0));
        // Example: with orgAndSupIds {1 -> {50}}, org 1 with supplier 50 goes on to the VMI test,
        // supplier 51 fails, and a bill without supplier passes through the else branch.
        if (supIds.contains(supplierId)) {
            // 采购入库单上vmi业务校验
            Set<String> vMI = new HashSet<>();
            vMI.add("130");
            vMI.add("1301");
            vMI.add("323");
            vMI.add("3231");

            // 业务类型
            DynamicObject bizType = billObj.getDynamicObject("biztype");
            String bizTypeNumber = bizType.getString("number");

            if (vMI.contains(bizTypeNumber)) {
                // vmi业务
                if (supplier != null && !supplier.getBoolean("enablevmi")) {
                    // 供应商编码
                    String supplierNumber = supplier.getString("number");
                    // 错误信息：供应商A不可VMI
                    String errMsg = String.format(ResManager.loadKDString("供应商“%s”不可VMI。","ImptValidateHelperCkSupplierErr_0", "scmc-im-business"), supplierNumber);
                    valResultInfo.setErrValResult(errMsg);
                }
            }
        } else {
            // 供应商不存在或者已被禁用
            if (org == null || supplier == null) {
                return valResultInfo;
            }
            // 库存组织编码
            String orgNumber = org.getString("number");
            // 供应商编码
            String supplierNumber = supplier.getString("number");
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString(
                            "库存组织“%1$s”不能使用供应商“%2$s”或供应商已被禁用。", "ImptValidateHelperCkSupplierErr_1",
                            "scmc-im-business"),
                    orgNumber, supplierNumber);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验供应商是否合法
     *
     * @param supplier  供应商参数
     * @param key       参数
     * @param supplierIds  可用供应商id集合
     * @return 供应商合法的校验结果
     */
    public static ValidateResult checkEnableSupplier(DynamicObject supplier,
                                                      String key, List<Object> supplierIds) {
        ValidateResult valResultInfo = new ValidateResult();

        Object supplierId = supplier == null ? "" : supplier.getPkValue();

        // 供应商是否可用：true-可用 false-不可用
        boolean isSupplier = false;

        if (supplierIds != null && supplierIds.contains(supplierId)) {
            isSupplier = true;
        }

        if (!isSupplier) {
            // A failing supplier is reported with an empty number when it is null, and its id ""
            // fails membership unless the list holds an empty string.
            String supplierNumber = supplier == null ? "" : supplier.getString("number");
            Map<String, String> nameMap = new HashMap(4);
            nameMap.put("providersupplier", ResManager.loadKDString("供货供应商",
                    "ImptValidateHelperCkEnableSupplier_0", "scmc-im-business"));
            nameMap.put("receivesupplier", ResManager.loadKDString("收款供应商",
                    "ImptValidateHelperCkEnableSupplier_1", "scmc-im-business"));
            nameMap.put("invoicesupplier", ResManager.loadKDString("出票供应商",
                    "ImptValidateHelperCkEnableSupplier_2", "scmc-im-business"));
            // Only providersupplier, receivesupplier and invoicesupplier have labels; key selects
            // which label is formatted into the message.
            String supplierName = nameMap.get(key);
            String errMsg = String.format(ResManager.loadKDString(
                            "编码为“%1$s”的%2$s是库存组织管控范围内的不可用的供应商。", "ImptValidateHelperCkEnableSupplier",
                            "scmc-im-business"),
                    supplierNumber, supplierName);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验操作员是否合法
     *
     * @param operatorGrpType 业务员组类型，KCZ-取库存组织、库管员、库管组，其他-取业务组织、业务员、业务组
     * @param billObj         单据信息
     * @param operatorGroupMapping 组织可用的业务组及其业务员
     * @return 操作人合法性校验
     */
    public static ValidateResult checkOperator(String operatorGrpType,
                                               DynamicObject billObj, Map<Long, Set<Long>> operatorGroupMapping) {
        ValidateResult valResultInfo = new ValidateResult();
        // 判断当前处理的是那个业务员组信息
        boolean isInv = "KCZ".equals(operatorGrpType);

        // "KCZ" selects org, operator and operatorgroup; any other type selects bizorg,
        // bizoperator and bizoperatorgroup. The chosen org must be set, since its number is read
        // first.
        String orgString = isInv ? "org" : "bizorg";
        String operatorString = isInv ? "operator" : "bizoperator";
        String operatorGroupString = isInv ? "operatorgroup" : "bizoperatorgroup";

        // 库存业务组织：org 采购业务组织：bizorg
        DynamicObject org = billObj.getDynamicObject(orgString);
        // 业务员
        DynamicObject operator = billObj.getDynamicObject(operatorString);
        // 业务组
        DynamicObject operatorGroup = billObj.getDynamicObject(operatorGroupString);

        // 组织编码
        String orgNum = org.getString("number");

        // With neither operator nor group set, the check passes without touching the bill.
        if (operator == null && operatorGroup == null) {
            return valResultInfo;
        }

        // When exactly one is set, an operator alone triggers a search for a group containing it,
        // and a group alone is cleared from the bill.
        if (operator == null || operatorGroup == null) {
            // 库存业务组织对应的可管理的业务组信息
            if (operator != null) {
                boolean flag = false;
                // Groups are scanned in the map's iteration order, and the first containing the
                // operator's id is written into the group field as its id. When an operator
                // belongs to several groups, that order decides the choice.
                for (Map.Entry<Long, Set<Long>> operatorGroupEntry : operatorGroupMapping.entrySet()) {
                    Set<Long> operators = operatorGroupEntry.getValue();
                    if (operators.contains(operator.getLong("id"))) {
                        // 设置可用操作员组
                        billObj.set(operatorGroupString, operatorGroupEntry.getKey());
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    String errMsg = String
                            .format(ResManager.loadKDString("当前组织“%1$s”下业务员“%2$s”不可用，或该业务员已失效。",
                                            "ImptValidateHelperCkOperator_3", "scmc-im-business"),
                                    orgNum, operator.getString("operatornumber"));
                    valResultInfo.setErrValResult(errMsg);
                }
            } else {
                // 清空需要管理的操作组信息
                billObj.set(operatorGroupString, null);
            }
        } else {
            // 当前业务组对应的业务员
            Set<Long> operators = operatorGroupMapping.get(operatorGroup.getLong("id"));
            // With both set, the group must be a key in the mapping and the operator one of its
            // members. Example: with {3 -> {30, 31}}, group 3 with operator 31 passes, group 4
            // fails with the group message, and group 3 with operator 32 fails with the member
            // message.
            if (operators == null) {
                String errMsg = String
                        .format(ResManager.loadKDString(
                                        "组织“%1$s”不可用业务组“%2$s”，业务组未启用或该业务组与业务组类型不匹配。",
                                        "ImptValidateHelperCkOperator_1", "scmc-im-business"),
                                orgNum, operatorGroup.getString("number"));
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
            if (!operators.contains(operator.getLong("id"))) {
                String errMsg = String
                        .format(ResManager
                                        .loadKDString("当前业务组“%1$s”下不存在业务员“%2$s”，或该业务员已失效。",
                                                "ImptValidateHelperCkOperator_2", "scmc-im-business"),
                                operatorGroup.getString("number"),
                                operator.getString("operatornumber"));
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }

        }
        return valResultInfo;
    }

    /**
     * 校验结算方式
     *
     * @param billObj               单据信息
     * @param settleTypeMapping 结算方式
     * @return 结算方式合法性校验
     */
    public static ValidateResult checkSettleType(DynamicObject billObj,
                                                 Map<Object, DynamicObject> settleTypeMapping) {
        ValidateResult valResultInfo = new ValidateResult();
        // 结算方式
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        DynamicObject settletype = billObj.getDynamicObject("settletype");
        // With no settle type entered, the supplier's settlementtypeid is copied onto the bill.
        // The membership test below uses the value read at entry, so it runs only when a settle
        // type was present.
        if (settletype == null) {
            if (supplier != null) {
                // 未录入结算方式时带出供应商的结算方式
                DynamicObject settlementType = supplier.getDynamicObject("settlementtypeid");
                billObj.set("settletype", settlementType);
            }
        }
        if (settletype != null) {
            Object pkValue = settletype.getPkValue();
            // 结算方式编码
            String number = settletype.getString("number");
            // A null mapping fails any entered settle type, and the message shows its number.
            if (settleTypeMapping == null ||!settleTypeMapping.containsKey(pkValue)) {
                String errMsg = String
                        .format(ResManager.loadKDString("（供应商或导入的）结算方式“%s”不存在或已禁用。",
                                        "ImptValidateHelperCkcheckSettleType", "scmc-im-business"),
                                number);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * 校验是否付款条件
     *
     * @param billObj               单据信息
     * @param payConditionMapping 付款条件
     * @return 付款条件合法的校验信息
     */
    public static ValidateResult checkPayCondition(DynamicObject billObj,
                                                   Map<Object, DynamicObject> payConditionMapping) {
        ValidateResult valResultInfo = new ValidateResult();
        // 付款条件
        DynamicObject supplier = billObj.getDynamicObject("supplier");
        DynamicObject payCondition = billObj.getDynamicObject("paycondition");
        // With no pay condition entered, the supplier's paycond is copied onto the bill. The test
        // below runs only for a condition present at entry.
        if (payCondition == null) {
            if (supplier != null) {
                // 未录入付款条件时带出供应商的付款条件
                DynamicObject payCond = supplier.getDynamicObject("paycond");
                billObj.set("paycondition", payCond);
            }
        }

        if(payCondition != null){
            Object pkValue = payCondition.getPkValue();
            String number = payCondition.getString("number");
            // A null mapping fails any entered pay condition.
            if (payConditionMapping == null ||!payConditionMapping.containsKey(pkValue)) {
                // 错误信息
                String errMsg = String.format(ResManager.loadKDString("付款条件“%s”不存在或已禁用。","ImptValidateHelperCkPayCondition", "scmc-im-business"),number);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * 校验是否税率
     *
     * @param billObj               单据信息
     * @param taxRateIdMapping 税率
     * @return 税率合法性校验
     */
    public static ValidateResult checkTaxRateId(DynamicObject billObj, DynamicObject entryObj, Map<Object, DynamicObject> taxRateIdMapping) {
        ValidateResult valResultInfo = new ValidateResult();
        // 业务日期
        Date bizTime = billObj.getDate("biztime");
        // 当业务日期在有效期范围内时，税率自动带入
        DynamicObject taxRateId = entryObj.getDynamicObject("taxrateid");

        // taxrateid must be set. A rate absent from taxRateIdMapping passes without filling
        // taxrate.
        Object taxRateIdPk = taxRateId.getPkValue();
        DynamicObject taxRate = taxRateIdMapping.get(taxRateIdPk);
        if (taxRate != null) {
            // Dates and rate come from the entry's own taxrateid object; the mapping only decides
            // whether the check runs. The range is inclusive at both ends and open-ended when
            // expdate is null, so biztime equal to activedate fills taxrate, while biztime before
            // it gives the error and leaves taxrate unchanged.
            Date activedate = taxRateId.getDate("activedate");
            Date expdate = taxRateId.getDate("expdate");
            Object taxrate = taxRateId.get("taxrate");
            // 在范围内才能设置默认值
            if (activedate.compareTo(bizTime) <= 0 && (expdate == null || expdate.compareTo(bizTime) >= 0)) {
                entryObj.set("taxrate", taxrate);
            } else {
                // 错误提示信息
                String errMsg = ResManager.loadKDString("业务日期不在税率生效日期范围内。",
                        "ImptValidateHelperCkTaxRateId", "scmc-im-business");
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
        }
        return valResultInfo;
    }

    /**
     * 校验项目是否合规
     *
     * @param project               项目
     * @return 项目合法性校验
     */
    public static ValidateResult checkProject(DynamicObject project) {
        ValidateResult valResultInfo = new ValidateResult();
        // project为空时，不校验
        if (project != null) {
            // A null project passes; otherwise status must be "C" and enable true, and either
            // failing gives the same message.
            String status = project.getString("status");
            boolean enable = project.getBoolean("enable");
            if (!"C".equals(status) || !enable) {
                String proNum = project.getString("number");// 项目
                // 错误信息
                String errMsg = String.format(ResManager.loadKDString("项目号“%s”未审核或者未启用,请先审核或启用。",
                                "ImptValidateHelperCkProject_1", "scmc-im-business"),
                        proNum);
                valResultInfo.setErrValResult(errMsg);
                return valResultInfo;
            }
        }
        return valResultInfo;
    }

    /**
     * caldirection decides which date may be derived, and a blank value is treated as CALBOTH.
     * With CALBOTH and both dates imported, the production date wins and the imported expiry date
     * is replaced. CALENDDATE and CALSTARTDATE fill only a missing date, and CALNONE changes
     * nothing.
     */
    private static ValidateResult shelflifeHandle(DynamicObject entryObj, Date producedate,
                                                  Date expirydate, DynamicObject materialInfo) {
        ValidateResult valResultInfo = new ValidateResult();
        // 物料
        DynamicObject materialObj = materialInfo.getDynamicObject("masterid");
        String materialNum = materialObj.getString("number");

        // 计算方向，为空时按双向计算
        String caldirec = materialInfo.getString("caldirection");

        caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
        if (caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
            // 不计算，什么都不做
        } else {
            if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
                // 双向计算
                if (producedate != null) {
                    // 1.有生产日期，就根据生产日期去计算到期日期
                    setDate(entryObj, producedate, valResultInfo, true);
                } else if (expirydate != null) {
                    // 2.无生产日期，有到期日期，根据到期日期反推生产日期
                    setDate(entryObj, expirydate, valResultInfo, false);
                }
            } else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
                // 有保质期，根据生产日期推导到期日期
                if (producedate != null && expirydate == null) {
                    // 3.有生产日期，无到期日期，根据生产日期去计算到期日期
                    setDate(entryObj, producedate, valResultInfo, true);
                }
            } else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {
                // 有到期日期，推导生产日期
                if (expirydate != null && producedate == null) {
                    // 4.无生产日期，有到期日期，根据到期日期反推生产日期
                    setDate(entryObj, expirydate, valResultInfo, false);
                }
            }
        }

        // Dates are re-read after setDate so the order test sees any computed value rather than
        // the imported one.
        producedate = entryObj.getDate("producedate");
        expirydate = entryObj.getDate("expirydate");
        // 5.有生产日期和到期日期，生产日期比到期日期大，报错
        if (producedate != null && expirydate != null && producedate.after(expirydate)) {
            // 错误信息
            String errMsg = String.format(ResManager.loadKDString("生产日期不能大于到期日期。",
                            "InvBillImptShelflifeDateErr_4", "scmc-im-business"),
                    materialNum);
            // Fails only when the production date is strictly after the expiry date; equal dates
            // pass.
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * 校验是否符合固定转换率
     *
     * @param fixedConvUnits 固定转换率的计量单位
     * @param unitId         单位id
     * @param matNum         物料编码
     * @return 校验结果
     */
    public static ValidateResult checkUnit(Set<Long> fixedConvUnits, Long unitId, String matNum) {
        // Variant of checkUnit whose message names the material: matNum is passed to
        // ResManager.loadKDString together with the {0} pattern. A null set fails every unit, as
        // in the other overload.
        ValidateResult valResultInfo = new ValidateResult();
        // 计量单位无固定转换率
        if (fixedConvUnits == null || !fixedConvUnits.contains(unitId)) {
            // 错误信息
            String errMsg = ResManager.loadKDString("物料“{0}”的计量单位必须与基本单位有固定换算关系。", "IM-P-154086", "scmc-im-business", matNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }
}
