/*
 * Static checks for imported inventory bills and their entries. Each check builds a fresh
 * GeneralValResultInfo, calls setErrValResult only when a rule fails, and returns it untouched
 * otherwise. The auxiliary-property check is the exception: it returns a flag map (isSuccess,
 * isNext, isPBreak, errMsg). It sends numeric properties to checkAuxptyByDecimal and builds most
 * failures through getCheckAuxErrResult. Callers pass in the lookups the checks need, such as
 * allowed ids, per-material setups and per-warehouse location sets. Only the three-argument
 * checkLocation (through WarehouseHelper) and the purchase-inbill branch of checkOwner (through
 * OrgHelper) fetch data themselves. All error text is loaded through ResManager from the
 * scmc-im-business resources, and no state is shared between calls.
 */
package kd.scmc.im.business.helper.impt;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description: 导入业务校验辅助类
 */
@Deprecated
public class ImptValidateHelper {
    /**
     * 函数定义：对多语言文本进行判断，判断多语言文本是否超过指定长度。
     *
     * @param txtData  多语言文本数据(zh_CN,zh_TW,en_US)
     * @param limitLen 多语言文本的最大长度
     * @return boolean 是否符合文本长度规范
     */
    public static boolean checkLingualismTxtLen(Map<String, String> txtData, int limitLen) {
        // A null or empty map counts as within the limit and returns true. Only the zh_CN, zh_TW
        // and en_US entries are measured, so other language keys are never checked.
        if (txtData != null && !txtData.isEmpty()) {
            String txtCN = txtData.get("zh_CN");
            String txtTW = txtData.get("zh_TW");
            String txtEN = txtData.get("en_US");
            // A missing language entry is not a failure, and length counts UTF-16 chars. For
            // example, with limitLen 255, a zh_CN text of 256 chars makes the method return false
            // even if the other two are short.
            Boolean isTxtCN = ((txtCN != null) && (txtCN.length() > limitLen));
            Boolean isTxtTW = ((txtTW != null) && (txtTW.length() > limitLen));
            Boolean isTxtEN = ((txtEN != null) && (txtEN.length() > limitLen));
            if (isTxtCN || isTxtTW || isTxtEN) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param  materialStategyDym 物料策略
     * @return boolean  是否启用批号
     * @函数定义：判断参数materialStategyDym对应策略中是否启用批号
     */
    @SdkDeprecated
    public static boolean isEnableLot(DynamicObject materialStategyDym) {
        // A null strategy is treated as lot control not enabled rather than raising an error.
        if (materialStategyDym == null) {
            return false;
        }
        return materialStategyDym.getBoolean("enablelot");
    }


    /**
     * @param  materialStategyDym
     * @return boolean  是否启用保质期
     * @函数定义：判断参数materialStategyDym对应策略中的是否启用保质期
     */
    @SdkDeprecated
    public static boolean isEnableShelflifeMgr(DynamicObject materialStategyDym) {
        // As with isEnableLot, a null strategy yields false instead of failing.
        if (materialStategyDym == null) {
            return false;
        }
        return materialStategyDym.getBoolean("enableshelflifemgr");
    }


    /**
     * @param  inputNum
     * @return boolean    判断是否为数值型数据
     * @函数定义：判断字符串是否为数值
     */
    public static boolean isNumeric(String inputNum) {
        // Two stages decide the result. The text must first parse as a BigDecimal, then the
        // BigDecimal's toString must match this plain-decimal pattern. For example, "+5" becomes
        // "5" and passes, and ".5" becomes "0.5" and passes. "1E+3" keeps its exponent form "1E+3"
        // in toString and fails.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        String bigStr = null;
        try {
            // A parse failure of any kind, including a null input, is caught and reported as not
            // numeric.
            bigStr = new BigDecimal(inputNum).toString();
        } catch (Exception e) {
            return false;
        }
        Matcher isNum = pattern.matcher(bigStr);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }


    /**
     * @param  billObj 单据
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断部门是否属于当前组织
     */
    public static GeneralValResultInfo checkBizDept(DynamicObject billObj, List<Long> bizDeptIds) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //库存组织
        DynamicObject org = billObj.getDynamicObject("org");

        // Without an inventory organization the department is not examined at all, and the
        // missing-org message is the only result.
        if (org == null) {
            String errMsg = ResManager.loadKDString("请录入库存组织。", "ImptValidateHelperOrgtErr",
                    "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }

        String orgNum = org.getString("number");
        //库存管理部门
        DynamicObject bizDept = billObj.getDynamicObject("bizdept");
        // A missing department maps to id 0 only to keep the expression total, because the next
        // condition skips the check when bizDept is null.
        Long bizDeptId = (bizDept == null ? 0 : bizDept.getLong("id"));
        // A null bizDeptIds means no restriction and the department passes. An empty list, by
        // contrast, rejects every department that is filled in.
        if (bizDept != null && (bizDeptIds != null && !bizDeptIds.contains(bizDeptId))) {
            String bizDeptNum = bizDept.getString("number");
            String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在库管部门“%2$s”或该库管部门已被封存。",
                    "ImptValidateHelperCkDeptErr",
                    "scmc-im-business", new Object[0]), orgNum, bizDeptNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  transfercauseData 移动原因内容
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断移动原因内容的长度
     */
    public static GeneralValResultInfo checkTransferCause(Map<String, String> transfercauseData) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // Each language variant of the transfer cause may hold at most 255 chars. A longer variant
        // in any of the three languages produces the single error below.
        if (!checkLingualismTxtLen(transfercauseData, 255)) {
            String errMsg = String.format(ResManager.loadKDString("移动原因内容不能超过255个字符。",
                    "ImptValidateHelperCkTransferCauseErr",
                    "scmc-im-business", new Object[0]));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  currency 币种
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断币种数据是否可用
     */
    public static GeneralValResultInfo checkCurrency(DynamicObject currency) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //是否可用
        if (!currency.getBoolean("enable")) {
            String currencyNum = currency.getString("number");
            String errMsg = String.format(ResManager.loadKDString("币种“%s”不可用。",
                    "ImptValidateHelperCurrencyErr",
                    "scmc-im-business", new Object[0]), currencyNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  price 单价
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断单价取值范围
     */
    public static GeneralValResultInfo checkPrice(BigDecimal price) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //单价取值范围
        BigDecimal maxValue = new BigDecimal("9999999999999");
        // The accepted range is 0 <= price <= 9999999999999. A null price throws.
        if (maxValue.compareTo(price) < 0 || BigDecimal.ZERO.compareTo(price) > 0) {
            String errMsg = ResManager.loadKDString("请输入取值范围为“0≤价格≤9999999999999”的单价。",
                    "ImptValidateHelperCkPriceErr",
                    "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * Validates the entry's auxiliary-property JSON against the material's property setup and
     * returns flags instead of a GeneralValResultInfo. A pass gives isSuccess TRUE, isNext FALSE,
     * isPBreak FALSE. A property-count mismatch gives FALSE, TRUE, FALSE with errMsg. A failure on
     * a single property comes from getCheckAuxErrResult, which gives FALSE, TRUE, TRUE. The
     * material must have a masterid and the entry must carry auxpty; otherwise getter calls on
     * null throw.
     */
    public static Map<String, Object> checkAuxpty(DynamicObject entryObj,
                                                  Map<String, Object> proKeyToAuxInfo,
                                                  Map<Long, Integer> materialToAuxptySize,
                                                  Map<Long, List<Map<String, Object>>> materialToAuxSetup) {
        // 校验是否通过
        Map<String, Object> checkResult = new HashMap<>();
        //物料
        DynamicObject materialStategy = entryObj.getDynamicObject("material");
        // Auxiliary-property usage, id and number are read from the masterid record, not from the
        // material field's own object.
        DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
        //物料辅助属性是否启用
        boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
        // Either condition ends the check as a pass. proKeyToAuxInfo is consulted only for
        // emptiness here, never for its contents.
        if (!isuseauxpty || proKeyToAuxInfo.isEmpty()) {
            checkResult.put("isSuccess", Boolean.TRUE);
            checkResult.put("isNext", Boolean.FALSE);
            checkResult.put("isPBreak", Boolean.FALSE);
            return checkResult;
        }
        Long materialId = materialObj.getLong("id");
        String materialNum = materialObj.getString("number");
        @SuppressWarnings("unchecked")
        //辅助属性值
        DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
        // The stored value is a JSON object whose keys are matched below against each setup's
        // flexfield.
        String auxValue = auxpty.getString("value");
        String errMsg;
        try {
            // A parse failure surfaces as an IOException, which the catch block at the end
            // rethrows as a KDBizException carrying the parser message.
            Map<String, Object> imptAuxData = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
            int imptAuxSize = imptAuxData.size();
            // Unboxing requires materialToAuxptySize to hold an entry for this material id; a
            // missing entry throws.
            int auxSizeOfMt = materialToAuxptySize.get(materialId);
            // Counts are compared before any value is inspected. For example, a material set up
            // with 3 properties and an import carrying 2 keys fails here. This failure sets
            // isPBreak to FALSE, unlike the per-property failures.
            if (imptAuxSize != auxSizeOfMt) {
                errMsg = String.format(
                        ResManager.loadKDString("物料“%s”启用了辅助属性，请输入完整的辅助属性值。",
                                "ImptValidateHelperCkAuxptyErr", "scmc-im-business",
                                new Object[0]), materialNum);
                checkResult.put("isSuccess", Boolean.FALSE);
                checkResult.put("isNext", Boolean.TRUE);
                checkResult.put("isPBreak", Boolean.FALSE);
                checkResult.put("errMsg", errMsg);
                return checkResult;
            }

            // When the counts match but no per-property setup exists, the entry passes without any
            // value checks.
            List<Map<String, Object>> auxSetupList = materialToAuxSetup.get(materialId);
            if (auxSetupList == null || auxSetupList.isEmpty()) {
                checkResult.put("isSuccess", Boolean.TRUE);
                checkResult.put("isNext", Boolean.FALSE);
                checkResult.put("isPBreak", Boolean.FALSE);
                return checkResult;
            }
            for (Map<String, Object> auxSetup : auxSetupList) {
                // String.valueOf turns a missing key into the text "null". A flexfield absent from
                // the import therefore yields a non-empty txtVal and still goes through the type
                // checks below.
                String valType = String.valueOf(auxSetup.get("valType"));
                String valueType = String.valueOf(auxSetup.get("valueType"));
                String flexfield = String.valueOf(auxSetup.get("flexfield"));
                String txtVal = String.valueOf(imptAuxData.get(flexfield));
                // A valueType of "3" whose imported text still contains the importprop= marker is
                // rejected with the message asking for a fresh template. This check runs before
                // trimming and type checks.
                if ("3".equals(valueType) && StringUtils.isNotEmpty(txtVal) && txtVal.contains("importprop=")) {
                    errMsg = String.format(ResManager.loadKDString("辅助属性已更新，请下载最新的导入模板重新导入。",
                            "ImptValidateHelperCkAuxptyUpdReImpt",
                            "scmc-im-business", new Object[0]));
                    return getCheckAuxErrResult(errMsg);
                }
                String auxptyName = String.valueOf(auxSetup.get("auxptyName"));
                // The setup must supply istrim as a Boolean; unboxing a missing value throws.
                boolean istrim = (boolean) auxSetup.get("istrim");
                // 去空格
                if (istrim && StringUtils.isNotEmpty(txtVal)) {
                    txtVal = txtVal.trim();
                }
                // checkAuxptyByDecimal returns an empty map on success, so a non-empty result is a
                // failure and stops the loop at the first bad property.
                if ("decimal".equals(valType) && StringUtils.isNotEmpty(txtVal)) {
                    checkResult = checkAuxptyByDecimal(materialNum, auxSetup, txtVal, auxptyName);
                    if (!checkResult.isEmpty()) {
                        return checkResult;
                    }
                } else if ("varchar".equals(valType) && StringUtils.isNotEmpty(txtVal)) {
                    Object length = auxSetup.get("length");
                    // A configured length of 0 means no limit. For example, length 10 with an
                    // 11-char value fails, while length 0 accepts any length. The value must be an
                    // Integer for the cast.
                    if (length != null && ((txtVal.length() > ((int) length)) && ((int) length) != 0)) {
                        errMsg = String.format(ResManager.loadKDString(
                                "物料“%1$s”的辅助属性值“%2$s”字符大小超过值最大长度，请重新输入。",
                                "ImptValidateHelperCkAuxptyLenErr",
                                "scmc-im-business", new Object[0]), materialNum, txtVal);
                        return getCheckAuxErrResult(errMsg);
                    }
                }
            }
            // Every configured property passed, so the entry is accepted with the same flags as
            // the early passes.
            checkResult.put("isSuccess", Boolean.TRUE);
            checkResult.put("isNext", Boolean.FALSE);
            checkResult.put("isPBreak", Boolean.FALSE);
            return checkResult;
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("辅助属性值解析异常：%s。",
                    "ImptValidateHelperAuxptyParseErr",
                    "scmc-im-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * @param  materialNum 物料编码
     * @param  auxSetup    辅助属性设置
     * @param  txtVal      辅助属性值
     * @param  auxptyName  辅助属性
     * @return Map<String, Object> 校验失败时的结果，通过时为空
     * @函数定义：根据数值型辅助属性进行校验
     */
    private static Map<String, Object> checkAuxptyByDecimal(String materialNum,
                                                            Map<String, Object> auxSetup,
                                                            String txtVal,
                                                            String auxptyName) {
        // Checks run in a fixed order and the first failure returns: numeric form, minimum,
        // maximum, integer-part length, decimal-part length. An empty map signals a pass to
        // checkAuxpty.
        String errMsg;
        if (!isNumeric(txtVal)) {
            errMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不是数字类型，请重新输入。",
                            "ImptValidateHelperCkAuxptyNumErr",
                            "scmc-im-business", new Object[0]), materialNum, txtVal);
            return getCheckAuxErrResult(errMsg);
        }
        BigDecimal inputDec = new BigDecimal(txtVal);
        // minValue and maxValue must be stored as Double. BigDecimal.valueOf goes through
        // Double.toString, so 0.1 compares as 0.1 and not as its binary expansion.
        Double minValue = (Double) auxSetup.get("minValue");
        BigDecimal decMinVal = BigDecimal.valueOf(minValue);
        if (inputDec.compareTo(decMinVal) < 0) {
            errMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能小于设置的最小值，请重新输入。",
                            "ImptValidateHelperCkAuxptyMinErr",
                            "scmc-im-business", new Object[0]), materialNum, txtVal);
            return getCheckAuxErrResult(errMsg);
        }
        Double maxValue = (Double) auxSetup.get("maxValue");
        BigDecimal decMaxVal = BigDecimal.valueOf(maxValue);
        if (inputDec.compareTo(decMaxVal) > 0) {
            errMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”的辅助属性值“%2$s”不能大于设置的最大值，请重新输入。",
                            "ImptValidateHelperCkAuxptyMaxErr",
                            "scmc-im-business", new Object[0]), materialNum, txtVal);
            return getCheckAuxErrResult(errMsg);
        }
        // Both values must be Integer; a missing key throws on unboxing.
        int precision = (int) auxSetup.get("precision");
        int scale = (int) auxSetup.get("scale");
        // "precision" is compared with the characters before the dot, which include any minus
        // sign. For example, with precision 5 and scale 2, "123.456" passes this test with "123"
        // but fails the next one with 3 decimals. "-1234.5" has an integer part "-1234" of length
        // 5.
        if (txtVal.contains(".")) {
            int dotIndex = txtVal.indexOf(".");
            String integers = txtVal.substring(0, dotIndex);
            if (integers.length() > precision) {
                errMsg = String.format(ResManager.loadKDString(
                        "物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的整体精度不符，请重新输入。",
                        "ImptValidateHelperCkAuxptyPreciErr",
                        "scmc-im-business", new Object[0]), materialNum, txtVal, auxptyName);
                return getCheckAuxErrResult(errMsg);
            }
            // The decimal-digit count is the total length minus the integer part minus one for the
            // dot. For "123.456" that is 7 - 3 - 1 = 3.
            if ((txtVal.length() - integers.length() - 1) > scale) {
                errMsg = String.format(ResManager.loadKDString(
                        "物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的小数精度不符，请重新输入。",
                        "IM-W-623754", "scmc-im-business",
                        new Object[0]), materialNum, txtVal, auxptyName);
                return getCheckAuxErrResult(errMsg);
            }
        } else {
            // Without a dot the whole text, sign included, is measured against precision. For
            // example, "123456" with precision 5 fails.
            if (txtVal.length() > precision) {
                errMsg = String.format(ResManager.loadKDString(
                        "物料“%1$s”的辅助属性值“%2$s”与辅助属性定义“%3$s”设置的整体精度不符，请重新输入。",
                        "ImptValidateHelperCkAuxptyPreciErr",
                        "scmc-im-business", new Object[0]), materialNum, txtVal, auxptyName);
                return getCheckAuxErrResult(errMsg);
            }
        }
        //按精度截取
        inputDec = inputDec.setScale(scale, RoundingMode.DOWN);
        return new HashMap<String, Object>();
    }

    /**
     * Builds the failure map for a single property, with isPBreak TRUE to tell it apart from the
     * count-mismatch failure in checkAuxpty.
     */
    private static Map<String, Object> getCheckAuxErrResult(String errMsg) {
        Map<String, Object> checkResult = new HashMap<>();
        checkResult.put("isSuccess", Boolean.FALSE);
        checkResult.put("isNext", Boolean.TRUE);
        checkResult.put("isPBreak", Boolean.TRUE);
        checkResult.put("errMsg", errMsg);
        return checkResult;
    }


    /**
     * @param  qty         主数量
     * @param  qtyunit2nd  辅数量
     * @return GeneralValResultInfo 校验结果
     * @函数定义：数量与辅数量取值范围
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkQty(BigDecimal qty, BigDecimal qtyunit2nd) {
        // Only the upper bound 9999999999999 is compared, and both arguments must be non-null. A
        // failing qty returns at once, so a bad qtyunit2nd is reported only once qty passes.
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //数量与辅数量取值范围
        BigDecimal maxValue = new BigDecimal("9999999999999");
        if (maxValue.compareTo(qty) < 0) {
            String errMsg = ResManager.loadKDString("请输入取值范围为“0≤数量≤9999999999999”的数量。",
                    "ImptValidateHelperCkQtyErr",
                    "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }
        if (maxValue.compareTo(qtyunit2nd) < 0) {
            String errMsg = ResManager.loadKDString("请输入取值范围为“0≤辅助数量≤9999999999999”的辅助数量。",
                    "ImptValidateHelperCkQty2ndErr",
                    "scmc-im-business", new Object[0]);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  fixedConvUnits 基本单位下的物料固定换算
     * @param  unitId         计量单位ID
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断计量单位与基本单位是否有固定换算关系
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkUnit(Set<Long> fixedConvUnits, Long unitId) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // A null or empty set rejects every unit, because it can hold no fixed conversion to the
        // base unit.
        if (fixedConvUnits == null || fixedConvUnits.isEmpty() || !fixedConvUnits.contains(unitId)) {
            String errMsg = String.format(ResManager.loadKDString("计量单位必须与基本单位有固定换算关系。",
                    "ImptValidateHelperCkUnitErr",
                    "scmc-im-business", new Object[0]));
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  fixedConvUnits 基本单位下的物料固定换算
     * @param  unitId         计量单位ID
     * @param  matNum         物料编码
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断计量单位与基本单位是否有固定换算关系(提示中包含物料编码)
     */
    public static GeneralValResultInfo checkUnit(Set<Long> fixedConvUnits, Long unitId, String matNum) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        if (fixedConvUnits == null || fixedConvUnits.isEmpty() || !fixedConvUnits.contains(unitId)) {
            // The material number is substituted through the {0} placeholder by passing it to
            // loadKDString, not through String.format.
            String errMsg = ResManager.loadKDString("物料“{0}”的计量单位必须与基本单位有固定换算关系。",
                    "IM-P-154086",
                    "scmc-im-business",
                    new Object[]{matNum});
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  entryObj      分录
     * @param  warehouse	   仓库
     * @param  outLocation   仓位字段标识
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断仓位是否属于当前仓库
     */
    @SdkDeprecated
    @Deprecated
    public static GeneralValResultInfo checkLocation(DynamicObject entryObj, DynamicObject warehouse, String outLocation) {
        // The outcome depends on this order. No warehouse passes, and no location (null or 0)
        // passes. A location on a warehouse without location management fails. Otherwise
        // WarehouseHelper decides whether the location belongs to the warehouse.
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

        if (warehouse == null) {
            return valResultInfo;
        }

        boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
        // outLocation is the entry field key whose value is read as the location id.
        Long locationId = entryObj.getLong(outLocation);
        String warehouseNum = warehouse.getString("number");

        if(locationId == null || locationId.equals(0L)) {
            return valResultInfo;
        }

        if (!isOpenlocation) {
            String errMsg = String.format(ResManager.loadKDString("仓库“%1s”未启用仓位管理,请检查后重新导入。",
                    "ImptValidateHelperCkLocatErr_3", "scmc-im-business",
                    new Object[0]), warehouseNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }

        // The warehouse primary key must be a Long for this cast.
        Long warehouseId = (Long) warehouse.getPkValue();

        boolean isContains = WarehouseHelper.containLocationInWarehouse(warehouseId, locationId);
        if (!isContains) {
            // The message always reads the number from the entry's "location" field, whatever key
            // outLocation names.
            String locationNum = entryObj.getString("location.number");
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2",
                    "scmc-im-business", new Object[0]), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  entryObj      分录
     * @param  warehouse	   仓库
     * @param  outLocation   仓位字段标识
     * @param  whIdToLocationIdsMap 仓库对应仓位
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断仓位是否属于当前仓库
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkLocation(DynamicObject entryObj, DynamicObject warehouse, String outLocation, Map<Long, Set<Long>> whIdToLocationIdsMap) {
        // Same order of checks as the three-argument overload, but membership comes from the
        // caller's precomputed map instead of a WarehouseHelper lookup.
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();

        if (warehouse == null) {
            return valResultInfo;
        }

        boolean isOpenlocation = warehouse.getBoolean("isopenlocation");
        Long locationId = entryObj.getLong(outLocation);
        String warehouseNum = warehouse.getString("number");

        if(locationId == null || locationId.equals(0L)) {
            return valResultInfo;
        }

        if (!isOpenlocation) {
            String errMsg = String.format(ResManager.loadKDString("仓库“%1s”未启用仓位管理,请检查后重新导入。",
                    "ImptValidateHelperCkLocatErr_3", "scmc-im-business",
                    new Object[0]), warehouseNum);
            valResultInfo.setErrValResult(errMsg);
            return valResultInfo;
        }

        Long warehouseId = (Long) warehouse.getPkValue();

        // A warehouse missing from the map counts as not containing the location.
        boolean isContains = whIdToLocationIdsMap.get(warehouseId) != null && whIdToLocationIdsMap.get(warehouseId).contains(locationId);
        if (!isContains) {
            // The location number for the message is derived from the first segment of
            // outLocation. For example, a key "a.b" reads "a.number", and a key without a dot
            // reads key + ".number".
            String[] loca = outLocation.split("\\.");
            String locationNum = entryObj.getString(loca[0] + ".number");
            String errMsg = String.format(ResManager.loadKDString("仓位“%1$s”与仓库“%2$s”不匹配。",
                    "ImptValidateHelperCkLocatErr_2",
                    "scmc-im-business", new Object[0]), locationNum, warehouseNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  invType
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断库存类型数据是否有效
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkInvType(DynamicObject invType) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // A null inventory type is accepted, and only a disabled one is reported, by its number.
        if (invType != null) {
            //是否启用
            boolean isEnableType = invType.getBoolean("enable");
            String invTypeNum = invType.getString("number");
            if (!isEnableType) {
                String errMsg = String.format(ResManager.loadKDString("编码为%s的库存类型不可用。",
                        "ImptValidateHelperCkInvTypeErr_3",
                        "scmc-im-business", new Object[0]), invTypeNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }


    /**
     * @param  invStatus
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断导入的库存状态是否启用
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkInvStatus(DynamicObject invStatus) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //是否启用
        if (invStatus != null) {
            boolean isEnableStatus = invStatus.getBoolean("enable");
            String invStatusNum = invStatus.getString("number");
            if (!isEnableStatus) {
                String errMsg = String.format(ResManager.loadKDString("编码为%s的库存状态不可用。",
                        "ImptValidateHelperCkInvStatusErr",
                        "scmc-im-business", new Object[0]), invStatusNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

    /**
     * Applies only when the owner type is "bos_org" and an owner is given; every other combination
     * returns a clean result. For "im_purinbill" the owner must equal the company that OrgHelper
     * resolves from the inventory org. Other bill types accept the owner when it is among
     * accountOwners or shares the inventory org's number.
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkOwner(DynamicObject billObj,
                                                  String ownerType,
                                                  DynamicObject owner,
                                                  DynamicObject reqOrg,
                                                  DynamicObject org,
                                                  List<Object> accountOwners,
                                                  String billType) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        if ("bos_org".equals(ownerType) && owner != null) {
            //货主Id
            Object ownerId = owner.getPkValue();
            String ownerNum = owner.getString("number");
            String orgNum = (org == null ? "" : org.getString("number"));

            if ("im_purinbill".equals(billType)) {
                // With a null org this empty map is kept. orgMap.get("id") is then null, so the
                // owner comparison below fails and the error is set.
                Map<String, Object> orgMap = new HashMap<>(16);
                if (org != null) {
                    orgMap =
                            OrgHelper.getCompanyByOrgAndCorporation((Long) org.getPkValue(), Boolean.FALSE, Boolean.TRUE);
                }

                // A null result from OrgHelper means no company could be resolved for the org,
                // which is reported with the same message as a mismatch.
                if (orgMap == null) {
                    //库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。
                    String errMsg =
                            String.format(ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
                                            "ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
                                    orgNum, ownerNum);
                    valResultInfo.setErrValResult(errMsg);
                } else {
                    if (!owner.getPkValue().equals(orgMap.get("id"))) {
                        String errMsg =
                                String.format(ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
                                                "ImptValidateHelperCkOwnerErr", "scmc-im-business", new Object[0]),
                                        orgNum, ownerNum);
                        valResultInfo.setErrValResult(errMsg);
                    }
                }
            } else {
                // An owner passes if either test holds. For example, an owner absent from
                // accountOwners but numbered the same as the inventory org is accepted. With a
                // null org, orgNum is "" and only membership in accountOwners can pass.
                if ((accountOwners == null || accountOwners.isEmpty()
                        || !accountOwners.contains(ownerId)) && (!orgNum.equals(ownerNum))) {
                    String errMsg =
                            String.format(ResManager.loadKDString("库存组织“%1$s”下不存在核算组织类型货主“%2$s”，请检查该货主数据。",
                                    "ImptValidateHelperCkOwnerErr",
                                    "scmc-im-business", new Object[0]), orgNum, ownerNum);
                    valResultInfo.setErrValResult(errMsg);
                }
            }
        }
        return valResultInfo;
    }

    /**
     * @param  billObj 单据
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断需求组织或单据组织是否位于可用组织范围内
     */
    public static GeneralValResultInfo checkReqOrg(DynamicObject billObj, DynamicObject reqOrg, Set<Long> bosOrgs) {
        // The bill org and reqOrg must be non-null, and bosOrgs must be non-null.
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //业务单元
        DynamicObject org = billObj.getDynamicObject("org");
        Long orgId = org.getLong("id");
        Long reqOrgId = reqOrg.getLong("id");
        String reqNum = reqOrg.getString("number");
        // The error is raised only when neither the demand org nor the bill's own org is in
        // bosOrgs; one match is enough to pass.
        if (!bosOrgs.contains(reqOrgId) && !bosOrgs.contains(orgId)) {
            String errMsg =
                    String.format(ResManager.loadKDString("编码为“%s”的需求组织不存在，请输入业务单元范围内的需求组织。",
                            "ImptValidateHelperCkReqOrgErr",
                            "scmc-im-business", new Object[0]), reqNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  bizTypeIds 该类单据允许的业务类型
     * @param  bizType    业务类型
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断业务类型与单据的业务类型是否匹配
     */
    public static GeneralValResultInfo checkBizType(Set<Long> bizTypeIds, DynamicObject bizType) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // A missing business type passes. When one is given, bizTypeIds must be non-null.
        if (bizType == null) {
            return valResultInfo;
        }
        Long bizTypeId = bizType.getLong("id");
        if (!bizTypeIds.contains(bizTypeId)) {
            String bizTypeNum = bizType.getString("number");
            String errMsg = String.format(ResManager.loadKDString("业务类型“%s”与单据不匹配或禁用。",
                    "ImptValidateHelperCkBizTypeErr",
                    "scmc-im-business", new Object[0]), bizTypeNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  commentData
     * @return GeneralValResultInfo 校验结果
     * @函数定义：备注内容与默认长度对比
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkComment(Map<String, String> commentData) {
        //备注内容与默认长度对比
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // The same 255 limit applies per language, and it is also substituted into the message.
        if (!checkLingualismTxtLen(commentData, 255)) {
            String errMsg = String.format(ResManager.loadKDString("备注内容不能超过%s个字符。",
                    "ImptValidateHelperCkCommentErr",
                    "scmc-im-business", new Object[0]), 255);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  billObj 单据
     * @return GeneralValResultInfo 校验结果
     * @函数定义：判断部门是否属于当前组织
     */
    @SdkDeprecated
    public static GeneralValResultInfo checkDept(DynamicObject billObj, List<Long> deptIds) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //库存组织
        DynamicObject org = billObj.getDynamicObject("org");
        // Unlike checkBizDept, a missing org is not reported here; the message simply carries an
        // empty org number.
        String orgNum = (org == null ? "" : org.getString("number"));
        //库存管理部门
        DynamicObject dept = billObj.getDynamicObject("dept");
        Long deptId = (dept == null ? 0 : dept.getLong("id"));
        // A null deptIds means no restriction, while an empty list rejects any department that is
        // filled in.
        if (dept != null && (deptIds != null && !deptIds.contains(deptId))) {
            String deptNum = dept.getString("number");
            String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在库管部门“%2$s”或该库管部门已被封存。",
                    "ImptValidateHelperCkDeptErr",
                    "scmc-im-business", new Object[0]), orgNum, deptNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    public static GeneralValResultInfo checkCustomer(DynamicObject billObj, Set<Long> customers) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        //库存组织
        DynamicObject org = billObj.getDynamicObject("org");
        // The bill must have an org, since its number is read without a null check.
        String orgNum = org.getString("number");
        DynamicObject customer = billObj.getDynamicObject("customer");
        Long customerId = (customer == null ? 0 : customer.getLong("id"));
        // A missing customer passes. When one is present, customers must be non-null and contain
        // its id.
        if (customer != null && !customers.contains(customerId)) {
            String customerNum = customer.getString("number");
            String errMsg = String.format(ResManager.loadKDString("库存组织“%1$s”下不存在客户“%2$s”。",
                    "ImptValidateHelperCkCustomerErr",
                    "scmc-im-business", new Object[0]), orgNum, customerNum);
            valResultInfo.setErrValResult(errMsg);
        }
        return valResultInfo;
    }

    /**
     * @param  invscheme  库存事务
     * @param  invschemes 有效的库存事务
     * @return GeneralValResultInfo 校验结果
     * @函数定义：库存事务与单据的业务类型是否匹配
     */
    public static GeneralValResultInfo checkInvschemes(DynamicObject invscheme, List<Long> invschemes) {
        GeneralValResultInfo valResultInfo = new GeneralValResultInfo();
        // A missing inventory scheme is always an error here, unlike the optional fields in the
        // other checks.
        if (invscheme == null) {
            String errMsg = String.format(ResManager.loadKDString("库存事务不能为空。",
                    "ImptValidateHelperCkInvschemeEmpty",
                    "scmc-im-business", new Object[0]));
            valResultInfo.setErrValResult(errMsg);
        } else {
            Long invschemeId = invscheme.getLong("id");
            // A null or empty invschemes list accepts any scheme. This differs from checkUnit,
            // where an empty set rejects every value.
            if (invschemes != null && !invschemes.isEmpty() && !invschemes.contains(invschemeId)) {
                String invschemeNum = invscheme.getString("number");
                String errMsg = String.format(ResManager.loadKDString("库存事务“%s”与单据的业务类型不匹配或已禁用，请输入正确的库存事务。",
                        "ImptValidateHelperCkInvschemeErr", "scmc-im-business", new Object[0]), invschemeNum);
                valResultInfo.setErrValResult(errMsg);
            }
        }
        return valResultInfo;
    }

}
