/*
 * Maps an inventory adjustment bill's business type id to three lists of field names: fields to
 * copy, fields to sync and fields to lock. Each getter starts from the six commonFields and then
 * appends the constant array whose AdjustBillConst type matches by equals. The lock getter first
 * removes warehouse and location from the common part. A null id yields an empty list, and an id
 * matching no branch yields only the common part. Every call builds a new ArrayList, so changes a
 * caller makes to the result never reach the shared static arrays.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.scmc.im.consts.AdjustBillConst;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 库存调整单业务类型辅助类：
 *
 * 按业务类型返回需要复制、同步和锁定的字段；
 *
 * 业务类型：物料调整，批号调整，状态调整，SN调整，单位调整，其他调整，检验调整。
 */
public class AdjustBizTypeHelper {

    /**
     * 批号调整
     */
    private static final String[] BIZTYPE_LOTADJUST_LOCKFIELDS = new String[]{"material", "materialmasterid",
            "auxpty", "expirydate", "producedate", "project", "unit", "qty", "unit2nd", "qtyunit2nd", "baseunit",
            "baseqty","invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * 批号调整-同步字段
     */
    private static final String[] BIZTYPE_LOTADJUST_LOCKFIELDS_AFTER = new String[]{"material",  "auxpty",
            "expirydate", "producedate", "project", "unit", "baseunit", "unit2nd",
            "invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * Lock list for lot adjustment; it leaves out expirydate, producedate and unit2nd from the lot
     * sync list, so those three are synced but not locked.
     */
    private static final String[] BIZTYPE_LOTADJUST_LOCKFIELDS_AFTER_LOCK = new String[]{"material","auxpty",
             "project", "unit", "baseunit",
            "invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * 状态调整
     */
    private static final String[] BIZTYPE_STATUSADJUST_FIELDS = new String[]{"material", "materialmasterid",
            "lotnumber", "lot", "auxpty", "expirydate", "producedate", "project", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty","invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * Status sync list: the status copy list minus materialmasterid and invtype; invstatus is
     * absent from both lists.
     */
    private static final String[] BIZTYPE_STATUSADJUST_FIELDS_AFTER = new String[]{ "material",  "auxpty",
            "lotnumber", "lot", "expirydate", "producedate", "project", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "configuredcode", "tracknumber", "wbs"};

    /**
     * Holds the same sixteen names, in the same order, as the status sync list, so every synced
     * field is also locked for status adjustment.
     */
    private static final String[] BIZTYPE_STATUSADJUST_FIELDS_AFTER_LOCK = new String[]{ "material",
            "auxpty", "lotnumber", "lot", "expirydate", "producedate", "project", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "configuredcode", "tracknumber",
            "wbs"};
    /**
     * SN调整
     */
    private static final String[] BIZTYPE_SNADJUST_FIELDS = new String[]{"material", "materialmasterid",
            "auxpty", "lot", "lotnumber", "expirydate", "producedate", "project", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * SN sync list: the SN copy list minus materialmasterid, 18 names.
     */
    private static final String[] BIZTYPE_SNADJUST_FIELDS_FIELDS_AFTER = new String[]{"material",
            "auxpty", "lot", "lotnumber", "project", "expirydate", "producedate", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * SN lock list: the SN sync list minus expirydate and producedate.
     */
    private static final String[] BIZTYPE_SNADJUST_FIELDS_FIELDS_AFTER_LOCK = new String[]{"material",
            "auxpty", "lot", "lotnumber", "project", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};


    /**
     * 单位调整
     */
    private static final String[] BIZTYPE_UNITADJUST_FIELDS = new String[]{"material", "materialmasterid",
            "auxpty", "lot", "lotnumber", "project", "unit", "qty", "unit2nd", "qtyunit2nd",
            "baseunit", "baseqty", "invstatus", "invtype", "expirydate", "producedate", "configuredcode", "tracknumber", "wbs"};

    /**
     * Neither unit nor qty is in this list; producedate and expirydate appear twice, so
     * getNeedSyncFields returns each of them twice for unit adjustment.
     */
    private static final String[] BIZTYPE_UNITADJUST_FIELDS_AFTER = new String[]{"material",
            "auxpty", "lot", "lotnumber", "expirydate", "producedate", "project",
            "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "producedate",
            "expirydate", "configuredcode", "tracknumber", "wbs"};

    /**
     * Unit lock list: qty is locked here although it is not synced, and unit is the only unit
     * field not locked.
     */
    private static final String[] BIZTYPE_UNITADJUST_FIELDS_AFTER_LOCKS = new String[]{"material", "lot", "lotnumber",
            "auxpty", "project", "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "producedate",
            "expirydate", "configuredcode", "tracknumber", "wbs"};

    /**
     * 其他调整
     */
    private static final String[] BIZTYPE_OTHERADJUST_FILEDS = new String[]{"material", "materialmasterid",
            "auxpty", "lot", "lotnumber", "expirydate", "producedate", "project", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "configuredcode", "tracknumber", "wbs"};

    /**
     * Serves as both the sync list and the lock list for other adjustment; auxpty, expirydate,
     * producedate, project, configuredcode, tracknumber and wbs are in neither.
     */
    private static final String[] BIZTYPE_OTHERADJUST_FILEDS_AFTER = new String[]{"material", "lot", "lotnumber",
            "unit", "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype"};

    /**
     * 检验调整
     */
    private static final String[] BIZTYPE_INSEPECTADJUST_FILEDS = new String[]{"material", "materialmasterid",
            "auxpty", "lot", "lotnumber", "expirydate", "producedate", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invstatus", "invtype", "project", "tracknumber", "configuredcode", "wbs"};

    /**
     * Used only by getNeedLockFields; getNeedSyncFields has no inspection branch, so for that type
     * it returns just the six common fields.
     */
    private static final String[] BIZTYPE_INSEPECTADJUST_FILEDS_AFTER = new String[]{"material", "auxpty", "unit",
            "qty", "unit2nd", "qtyunit2nd", "baseunit", "baseqty", "invtype",  "project", "tracknumber", "configuredcode", "wbs"};
    /**
     * 公共的字段有六个
     */
    private static final String[] commonFields = new String[]{"warehouse", "location", "owner", "ownertype",
            "keeper", "keepertype"};

    /**
     * 获取需要复制的字段
     *
     * @param bizTypeId 业务类型id
     * @return 字段列表
     */
    @SdkDeprecated
    public static List<String> getNeedCopyFields(Object bizTypeId) {
        // A null type returns an empty list, without even the common fields.
        List<String> fieldArray = new ArrayList<>();
        if (bizTypeId == null) {
            return fieldArray;
        }
        // 添加公共部分字段
        fieldArray.addAll(Arrays.asList(commonFields));
        // Matching relies on the constant's equals, so bizTypeId only selects a branch when it has
        // the same type and value as the AdjustBillConst constant.
        if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
            // Material adjustment adds only these four names, giving 6 + 4 = 10 fields in all.
            String[] lockFields = new String[]{"project", "configuredcode", "tracknumber", "wbs"};
            fieldArray.addAll(Arrays.asList(lockFields));
        } else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_LOTADJUST_LOCKFIELDS));
        } else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_STATUSADJUST_FIELDS));
        } else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_SNADJUST_FIELDS));
        } else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_UNITADJUST_FIELDS));
        } else if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_OTHERADJUST_FILEDS));
        } else if (AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_INSEPECTADJUST_FILEDS));
        }
        // Example: lot adjustment returns the 6 common names followed by the 17 lot names, 23
        // entries in all.
        return fieldArray;
    }

    /**
     * 获取需要同步的字段
     *
     * @param bizTypeId 业务类型id
     * @return 字段列表
     */
    @SdkDeprecated
    public static List<String> getNeedSyncFields(Object bizTypeId) {
        List<String> fieldArray = new ArrayList<>();
        if (bizTypeId == null) {
            return fieldArray;
        }
        // 添加公共部分字段
        fieldArray.addAll(Arrays.asList(commonFields));
        // For material adjustment the empty array adds nothing, so the result is the six common
        // fields.
        if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
            // 物料调整没有需要同步的字段
            String[] lockFields = new String[]{};
            fieldArray.addAll(Arrays.asList(lockFields));
        } else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_LOTADJUST_LOCKFIELDS_AFTER));
        } else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_STATUSADJUST_FIELDS_AFTER));
        } else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_SNADJUST_FIELDS_FIELDS_AFTER));
        } else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_UNITADJUST_FIELDS_AFTER));
        } else if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_OTHERADJUST_FILEDS_AFTER));
        }
        return fieldArray;
    }

    /**
     * 返回需要锁定的字段名称，由业务类型决定
     *
     * @param bizTypeId 业务类型id
     * @return 字段列表
     */
    @SdkDeprecated
    public static List<String> getNeedLockFields(Object bizTypeId) {
        List<String> fieldArray = new ArrayList<>();
        if (bizTypeId == null) {
            return fieldArray;
        }
        // 添加公共部分字段
        fieldArray.addAll(Arrays.asList(commonFields));
        // 去除仓库、仓位
        fieldArray.remove("warehouse");
        fieldArray.remove("location");

        if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
            String[] lockFields = new String[]{};
            fieldArray.addAll(Arrays.asList(lockFields));
        } else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_LOTADJUST_LOCKFIELDS_AFTER_LOCK));
        } else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_STATUSADJUST_FIELDS_AFTER_LOCK));
        } else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_SNADJUST_FIELDS_FIELDS_AFTER_LOCK));
        } else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_UNITADJUST_FIELDS_AFTER_LOCKS));
        } else if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
            // The other-adjustment sync array is reused unchanged as its lock list.
            fieldArray.addAll(Arrays.asList(BIZTYPE_OTHERADJUST_FILEDS_AFTER));
        } else if (AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
            fieldArray.addAll(Arrays.asList(BIZTYPE_INSEPECTADJUST_FILEDS_AFTER));
        }
        return fieldArray;
    }

}
