/*
 * Finds the enabled inventory scheme (an im_invscheme record) for a bill form and business type.
 * It reads that scheme's default entry rows for inventory type, inventory status, owner type and
 * keeper type, and applies them to a bill form's entry rows and controls. Most default getters
 * scan an entry collection for the first row flagged default and fall back to row 0.
 * initEntrysValue writes the type and status defaults into rows, and setDefalutOwnerAndKeeeper
 * then turns the owner and keeper types already on a row into actual ids through an
 * InvSchemeService, so the types must be set first. When the model is not yet initialized, writes
 * are wrapped in beginInit/endInit and the touched fields are refreshed with updateView.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.InvSchemeConst;
import kd.scmc.im.consts.InvschemeConsts;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 库存方案助手类
 *
 */
@SdkDeprecated
public class InvSchemeHelper {
    /**
     * Inbound entry field keys that setViewByUpdate shows, hides and marks mandatory as one group,
     * driven by the isInUpdate flag.
     */
    private static final String[] inCheckFields = {"owner", "keeper", "ownertype", "keepertype",
            "invstatus", "invtype"};
    /**
     * Outbound counterparts of inCheckFields, driven by the isOutUpdate flag.
     */
    private static final String[] outCheckFields = {"outowner", "outkeeper", "outownertype",
            "outkeepertype", "outinvstatus", "outinvtype"};

    protected static final String[] specialBill =
        {"im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_omcmplinbill"};
    /**
     * 委托销售控制的控件key列表
     */
    private static final String[] ENTRUSTSALE_BUTTON = new String[] {"bar_copy", "addrow", "deleterow",
            "splitrow", "fillbatch", "qinvacc", "matchingruleout"};
    /**
     * 销售出库单委托销售控制的面板key列表
     */
    private static final String[] ENTRUSTSALE_PANEL = new String[] {"flexpanelap1", "flexpanelap2", "billentry"};
    /**
     * 直运业务控制的控件key列表
     */
    private static final String[] DIRECTTRAN_BUTTON = new String[] {"bar_copy"};

    /**
     * 获取单据对应的已启用库存方案
     *
     * @param entityID 实体
     * @return 符合的库存方案
     */
    public static List<DynamicObject> getInvSchemeByEntityID(String entityID) {
        // Comma-separated selector covering the scheme's fields, used as the load field list.
        String fields = InvSchemeConst.getAllSelector();
        QFilter qFilter1 = new QFilter("billform", "=", entityID);
        // The enable flag is compared with the string "1", so only enabled schemes are loaded.
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        DynamicObject[] invSchemes =
            BusinessDataServiceHelper.load("im_invscheme", fields, new QFilter[] {qFilter1, qFilter2});
        // Arrays.asList gives a fixed-size list over the loaded array, so callers cannot add or
        // remove items; the list is empty when nothing matches.
        return Arrays.asList(invSchemes);
    }

    /**
     * Passes false, so a scheme is returned whether or not its business type row allows manual
     * add.
     */
    public static DynamicObject getInvSchemeByEntityAndBizTypeNotAllowManualAdd(String billFormID, Long bizTypeID) {
        return getInvSchemeByEntityAndBizTypeInner(billFormID, bizTypeID, false);
    }

    /**
     * Passes true, which adds the allowmanualadd condition to the query.
     */
    public static DynamicObject getInvSchemeByEntityAndBizType(String billFormID, Long bizTypeID) {
        return getInvSchemeByEntityAndBizTypeInner(billFormID, bizTypeID, true);
    }

    /**
     * 根据单据与业务类型获取库存方案，优先返回该业务类型为默认的方案
     *
     * @param billFormID 单据
     * @param bizTypeID 业务类型
     * @param filterManualAdd 是否只取允许手工新增的方案
     * @return 符合的库存方案
     */
    private static DynamicObject getInvSchemeByEntityAndBizTypeInner(String billFormID, Long bizTypeID,
        boolean filterManualAdd) {
        // A zero business type id is treated like a missing one, and null is returned without
        // querying.
        if (billFormID == null || bizTypeID == null || bizTypeID.longValue() == 0L) {
            return null;
        }
        String fields = InvSchemeConst.getAllSelector();
        QFilter qFilter1 = new QFilter("billform", "=", billFormID);
        // Filters on the bitypeentry sub-entry, matching schemes that list the requested business
        // type in that entry.
        QFilter qFilter2 = new QFilter("bitypeentry.biztype", "=", bizTypeID);
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        if (filterManualAdd) {
            // The manual-add condition is ANDed onto the enable filter, so all three QFilter
            // objects still go to the load call.
            qFilter3.and(new QFilter("bitypeentry.allowmanualadd", "=", "1"));
        }

        // A set is used so that property names added below that are already in the selector are
        // not selected twice.
        Set<String> fieldsSet = new HashSet<>(Arrays.asList(fields.split(",")));

        // 补充单据上库存方案字段引用的属性及分录属性
        BasedataProp invSchemeProp = (BasedataProp)MetadataServiceHelper.getDataEntityType(billFormID).findProperty("invscheme");
        if (invSchemeProp != null) {
            DataEntityPropertyCollection properties = invSchemeProp.getComplexType().getProperties();
            for (IDataEntityProperty property : properties) {
                // Entry properties are selected through their child fields in "entry.field" form;
                // for example, entry bitypeentry with child biztype yields "bitypeentry.biztype".
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)property;
                    String entryName = entryProp.getName();
                    DataEntityPropertyCollection entityProperties =
                        entryProp.getDynamicCollectionItemPropertyType().getProperties();
                    for (IDataEntityProperty entryProperty : entityProperties) {
                        fieldsSet.add(entryName + "." + entryProperty.getName());
                    }
                }
                // Each property name is also added on its own, including the name of an entry
                // property.
                fieldsSet.add(property.getName());
            }
        }
       
		// HashSet order is unspecified, so the joined field order can change between calls; only
		// the set of fields matters to the load.
		String loadSelectFields = String.join(",", fieldsSet);
		
        // The cache load is ordered by "number", and the LinkedHashMap keeps that order, so
        // invSchemes[0] below is the matching scheme with the lowest number.
        LinkedHashMap<Object, DynamicObject> invSchemesMap = (LinkedHashMap<Object, DynamicObject>)BusinessDataServiceHelper.loadFromCache(
			"im_invscheme", loadSelectFields, new QFilter[] {qFilter1, qFilter2, qFilter3}, "number");
       
        if (invSchemesMap == null || invSchemesMap.isEmpty()) {
            return null;
        }
        Collection<DynamicObject> values = invSchemesMap.values();
        DynamicObject[] invSchemes = values.toArray(new DynamicObject[values.size()]);

        // The first scheme in number order that has a default bitypeentry row for the requested
        // business type wins.
        for (DynamicObject invScheme : invSchemes) {
            DynamicObjectCollection bizTypeEntry = invScheme.getDynamicObjectCollection("bitypeentry");
            if (bizTypeEntry == null || bizTypeEntry.isEmpty()) {
                continue;
            }
            for (DynamicObject curRowObj : bizTypeEntry) {
                boolean isDefault = curRowObj.getBoolean("biztypeisdefault");
                if (isDefault) {
                    DynamicObject bizType = (DynamicObject)curRowObj.get("biztype");
                    Long curBizTypeId = (Long)bizType.getPkValue();
                    // Long.equals compares values; for example, a requested 100L matches a row
                    // whose business type key is 100L.
                    if (bizTypeID.equals(curBizTypeId)) {
                        return invScheme;
                    }
                }
            }
        }
        // 返回缓存中的第一个
        return invSchemes[0];
    }

    /**
     * @param invScheme 方案
     * @return 默认库存类型
     */
    public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    /**
     * @param invScheme 方案
     * @return 默认库存类型id列表
     */
    public static List<Object> getInvtypes(DynamicObject invScheme) {
        // Returns only the ids of rows flagged default, not every inventory type in the entry.
        return getInvTypes(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    public static Map<Long, List<String>> getInvTypeMap(DynamicObject invScheme) {
        return getTypeMap(invScheme, "invtypeentry", "invtype", "ownertype1", "keepertype1");
    }

    public static Map<Long, List<String>> getOutInvType(DynamicObject invScheme) {
        return getTypeMap(invScheme, "outinvtypeentry", "outinvtype", "outownertype1", "outkeepertype1");
    }

    /**
     * Maps each inventory type id to a two-element list of owner type and keeper type. Rows with
     * no type are skipped, and a type id that appears twice keeps the later row's values.
     */
    public static Map<Long, List<String>> getTypeMap(DynamicObject invScheme, String entryKey, String invTypeKey, String ownerTypeKey, String keeperKey) {
        DynamicObjectCollection typeEntrys = invScheme.getDynamicObjectCollection(entryKey);
        Map<Long, List<String>> typeMap = new HashMap<>(16);
        for (DynamicObject typeEntry : typeEntrys) {
            DynamicObject invType = typeEntry.getDynamicObject(invTypeKey);
            if (invType == null) {
                continue;
            }
            long invTypeId = invType.getLong("id");
            String ownerType = typeEntry.getString(ownerTypeKey);
            String keeperType = typeEntry.getString(keeperKey);
            // The list always has two elements: index 0 is the owner type and index 1 is the
            // keeper type.
            List<String> ownerKeeperList = new ArrayList<>(2);
            ownerKeeperList.add(ownerType);
            ownerKeeperList.add(keeperType);
            typeMap.put(invTypeId, ownerKeeperList);
        }
        return typeMap;
    }

    /**
     * @param invScheme 方案
     * @return 默认出库库存类型
     */
    public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }

    /**
     * @param invScheme 方案
     * @return 默认入库货主类型
     */
    public static String getDefaultOwnerType(DynamicObject invScheme) {
        return getDefaultOwnerKeeperType(invScheme, "invtypeentry", "invtypeisdefault", "ownertype1");
    }

    /**
     * @param invScheme 方案
     * @return 默认入库保管者类型
     */
    public static String getDefaultKeeperType(DynamicObject invScheme) {
        return getDefaultOwnerKeeperType(invScheme, "invtypeentry", "invtypeisdefault", "keepertype1");
    }

    /**
     * @param invScheme 方案
     * @return 默认出库货主类型
     */
    public static String getDefaultOutOwnerType(DynamicObject invScheme) {
        return getDefaultOwnerKeeperType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outownertype1");
    }

    /**
     * @param invScheme 方案
     * @return 默认出库保管者类型
     */
    public static String getDefaultOutKeeperType(DynamicObject invScheme) {
        return getDefaultOwnerKeeperType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outkeepertype1");
    }

    /**
     * 无默认行时取第一行
     *
     * @param invScheme 方案
     * @return 默认库存类型或库存状态
     */
    private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme, String invTypeOrStatusEntry,
        String invTypeOrStatusIsDefault, String invTypeOrStatus) {
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeOrStatusEntry);
        DynamicObject defaultInvTypeOrStatus = null;
        if (entries != null && entries.size() > 0) {
            for (DynamicObject entry : entries) {
                // The first row flagged default wins, even if later rows are flagged too.
                if (entry.getBoolean(invTypeOrStatusIsDefault)) {
                    defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
                    break;
                }
            }
            // This checks the value, not whether a default row was found, so a default row whose
            // field is null also falls back to row 0's value; a null or empty collection returns
            // null.
            if (defaultInvTypeOrStatus == null) {
                defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
            }
        }
        return defaultInvTypeOrStatus;
    }

    /**
     * 无默认行时取第一行
     *
     * @param invScheme        库存方案
     * @param invTypeEntry     库存方案分录
     * @param invTypeIsDefault 是否默认
     * @return 默认的分录行
     */
    private static DynamicObject getDefaultInvTypeEntry(DynamicObject invScheme, String invTypeEntry,
        String invTypeIsDefault) {
        // Same selection as getDefaultInvTypeOrStatus, but it returns the whole entry row rather
        // than one field of it.
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaultInvTypeEntry = null;
        if (entries != null && entries.size() > 0) {
            for (DynamicObject entry : entries) {
                if (entry.getBoolean(invTypeIsDefault)) {
                    defaultInvTypeEntry = entry;
                    break;
                }
            }
            if (defaultInvTypeEntry == null) {
                defaultInvTypeEntry = entries.get(0);
            }
        }
        return defaultInvTypeEntry;
    }

    /**
     * 未找到对应类型时返回默认分录行
     *
     * @param invScheme        库存方案
     * @param invType          库存分录库存类型字段名
     * @param invTypeValue       对应库存类型
     * @param invTypeEntry      库存方案分录
     * @param invTypeIsDefault 是否默认
     * @return 对应类型的分录行
     */
    public static DynamicObject getInvTypeEntryByInvType(DynamicObject invScheme, String invType, String invTypeValue,
        String invTypeEntry, String invTypeIsDefault) {
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject invTypeEntryObj = null;
        if (entries != null && entries.size() > 0) {
            for (DynamicObject entry : entries) {
                // Rows are matched by the number of the referenced type object, using exact,
                // case-sensitive String.equals.
                if (entry.getDynamicObject(invType).getString("number").equals(invTypeValue)) {
                    invTypeEntryObj = entry;
                    break;
                }
            }
            // When no row's number matches, the default row is used, or row 0 if none is flagged;
            // a null or empty collection gives null.
            if (invTypeEntryObj == null) {
                invTypeEntryObj = getDefaultInvTypeEntry(invScheme, invTypeEntry, invTypeIsDefault);
            }
        }
        return invTypeEntryObj;
    }

    /**
     * 无默认行时取第一行
     *
     * @param invScheme        库存方案
     * @param entryName        对应库存方案分录
     * @param invTypeIsDefault 对应库存方案分录是否默认
     * @param typeField        最终要获取的类型
     * @return 最终要获取的默认类型
     */
    private static String getDefaultOwnerKeeperType(DynamicObject invScheme, String entryName,
        String invTypeIsDefault, String typeField) {
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(entryName);
        String ownerKeeperType = null;
        if (entries != null && entries.size() > 0) {
            for (DynamicObject entry : entries) {
                if (entry.getBoolean(invTypeIsDefault)) {
                    ownerKeeperType = entry.getString(typeField);
                    break;
                }
            }
            // As with the object version, a default row whose type string is null falls back to
            // row 0. An empty string is not null, so it is kept.
            if (ownerKeeperType == null) {
                ownerKeeperType = entries.get(0).getString(typeField);
            }
        }
        return ownerKeeperType;
    }

    /**
     * @param invScheme 方案
     * @return 默认库存状态
     */
    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }

    /**
     * @param invScheme 方案
     * @return 默认出库库存状态
     */
    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }

    /**
     * @param invScheme 方案
     * @return 默认出库库存类型id列表
     */
    public static List<Object> getOutInvtypes(DynamicObject invScheme) {
        return getInvTypes(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }

    /**
     * @param invScheme 方案
     * @param invType 库存类型字段
     * @return 所有默认分录行的库存类型id
     */
    private static List<Object> getInvTypes(DynamicObject invScheme, String invTypeEntry, String invTypeIsDefault,
        String invType) {
        // Every default row adds its type id, so the list can hold several ids in entry-row order,
        // or be empty when no row is flagged.
        List<Object> invTypes = new ArrayList<Object>(16);
        DynamicObjectCollection outInvTypeEntrys = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaultOutInvType = null;
        if (outInvTypeEntrys != null && outInvTypeEntrys.size() > 0) {
            for (DynamicObject outInvTypeEntry : outInvTypeEntrys) {
                if (outInvTypeEntry.getBoolean(invTypeIsDefault)) {
                    defaultOutInvType = outInvTypeEntry.getDynamicObject(invType);
                    invTypes.add(defaultOutInvType.get("id"));
                }
            }
        }
        return invTypes;
    }

    /**
     * 设置分录的货主保管者等字段为库存方案中的默认值
     *
     * @param view      界面
     * @param invScheme 库存方案
     * @param rows      要赋值的行号
     */
    public static void initEntrysValue(IFormView view, DynamicObject invScheme, int... rows) {
        IDataModel bill = view.getModel();
        // The init state is read once and governs every row below, so a model that is not
        // initialized enters and leaves init mode once per row.
        boolean initialized = bill.isInitialized();
        if (invScheme == null || rows == null || rows.length == 0) {
            return;
        }
        // These flags decide whether inbound and outbound defaults are looked up. When a flag is
        // false, its values stay null, and the loop below writes null into those fields instead of
        // leaving them unchanged.
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject invType = null;
        Object invStatusId = null;
        Object invTypeId = null;
        if (isInUpdate) {
            ownerType = getDefaultOwnerType(invScheme);
            keeperType = getDefaultKeeperType(invScheme);
            invStatus = getDefaultInvStatus(invScheme);
            invType = getDefaltInvtype(invScheme);
            // Primary key values, not the objects themselves, are written to the basedata fields;
            // a missing default gives null.
            invStatusId = invStatus == null ? null : invStatus.getPkValue();
            invTypeId = invType == null ? null : invType.getPkValue();
        }
        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvTtatus = null;
        DynamicObject outInvType = null;
        Object outInvStatusId = null;
        Object outInvTypeId = null;
        if (isOutUpdate) {
            outOwnerType = getDefaultOutOwnerType(invScheme);
            outKeeperType = getDefaultOutKeeperType(invScheme);
            outInvTtatus = getDefaultOutInvStatus(invScheme);
            outInvType = getDefaltOutInvtype(invScheme);
            outInvStatusId = outInvTtatus == null ? null : outInvTtatus.getPkValue();
            outInvTypeId = outInvType == null ? null : outInvType.getPkValue();
        }
        for (int i = 0; i < rows.length; i++) {
            int rowIndex = rows[i];
            // Writes for a model that is not yet initialized are made inside beginInit/endInit,
            // and the affected fields are then refreshed explicitly with updateView.
            if (!initialized) {
                bill.beginInit();
            }
            bill.setValue("ownertype", ownerType, rowIndex);
            bill.setValue("keepertype", keeperType, rowIndex);
            bill.setValue("outownertype", outOwnerType, rowIndex);
            bill.setValue("outkeepertype", outKeeperType, rowIndex);
            bill.setValue("invstatus", invStatusId, rowIndex);
            bill.setValue("invtype", invTypeId, rowIndex);
            bill.setValue("outinvstatus", outInvStatusId, rowIndex);
            bill.setValue("outinvtype", outInvTypeId, rowIndex);
            if (!initialized) {
                bill.endInit();
                // Owner and keeper are refreshed as well, even though this method sets only their
                // types.
                view.updateView("owner", rowIndex);
                view.updateView("keeper", rowIndex);
                view.updateView("ownertype", rowIndex);
                view.updateView("keepertype", rowIndex);
                view.updateView("invstatus", rowIndex);
                view.updateView("invtype", rowIndex);

                view.updateView("outowner", rowIndex);
                view.updateView("outkeeper", rowIndex);
                view.updateView("outownertype", rowIndex);
                view.updateView("outkeepertype", rowIndex);
                view.updateView("outinvstatus", rowIndex);
                view.updateView("outinvtype", rowIndex);
            }
        }
        return;
    }

    /**
     * 设置默认货主保管者字段值
     *
     * @param service 库存方案服务类
     * @param view    视图
     * @param i       分录行号
     */
    public static void setDefalutOwnerAndKeeeper(InvSchemeService service, IFormView view, int i) {
        IDataModel model = view.getModel();
        boolean initialized = model.isInitialized();
        // With no service passed in, one is resolved from the view; if the factory returns none,
        // the row is left untouched.
        if (service == null) {
            service = InvSchemeServiceFactory.getService(view);
        }
        if (service != null) {
            if (!initialized) {
                model.beginInit();
            }

            // Each id is resolved from the type already on the row, so initEntrysValue or another
            // type write must run first. The order is out keeper, out owner, keeper, owner, and an
            // empty type clears the matching id to null.
            String outKeeperType = (String)model.getValue("outkeepertype", i);
            Object defalutOutKeeperId = null;
            if (!StringUtils.isEmpty(outKeeperType)) {
                defalutOutKeeperId = service.getDefalutOutKeeper(outKeeperType, i);
            }
            model.setValue("outkeeper", defalutOutKeeperId, i);

            String outOwnerType = (String)model.getValue("outownertype", i);
            Object defalutOutOwnerId = null;
            if (!StringUtils.isEmpty(outOwnerType)) {
                defalutOutOwnerId = service.getDefalutOutOwner(outOwnerType, i);
            }
            model.setValue("outowner", defalutOutOwnerId, i);

            String keeperType = (String)model.getValue("keepertype", i);
            Object defalutKeeperId = null;
            if (!StringUtils.isEmpty(keeperType)) {
                defalutKeeperId = service.getDefalutKeeper(keeperType, i);
            }
            model.setValue("keeper", defalutKeeperId, i);

            String ownerType = (String)model.getValue("ownertype", i);
            Object defalutOwnerId = null;
            if (!StringUtils.isEmpty(ownerType)) {
                defalutOwnerId = service.getDefalutOwner(ownerType, i);
            }
            model.setValue("owner", defalutOwnerId, i);

            // The same init and refresh pattern as initEntrysValue, applied to the four id fields.
            if (!initialized) {
                model.endInit();
                view.updateView("outkeeper", i);
                view.updateView("outowner", i);
                view.updateView("keeper", i);
                view.updateView("owner", i);
            }

        }
    }

    /**
     * 设置默认出库货主保管者字段值
     *
     * @param service 库存方案服务类
     * @param view    视图
     * @param i       分录行号
     */
    public static void setDefaultOutOwnerAndKeeper(InvSchemeService service, IFormView view, int i) {
        IDataModel model = view.getModel();
        // Unlike setDefalutOwnerAndKeeeper, there is no factory fallback here, the writes are not
        // wrapped in beginInit/endInit, and no updateView is issued; a null service does nothing.
        if (service != null) {
            String outKeeperType = (String)model.getValue("outkeepertype", i);
            Object defalutOutKeeperId = null;
            if (!StringUtils.isEmpty(outKeeperType)) {
                defalutOutKeeperId = service.getDefalutOutKeeper(outKeeperType, i);
            }
            model.setValue("outkeeper", defalutOutKeeperId, i);

            String outOwnerType = (String)model.getValue("outownertype", i);
            Object defalutOutOwnerId = null;
            if (!StringUtils.isEmpty(outOwnerType)) {
                defalutOutOwnerId = service.getDefalutOutOwner(outOwnerType, i);
            }
            model.setValue("outowner", defalutOutOwnerId, i);
        }
    }

    /**
     * 设置默认入库货主保管者字段值
     *
     * @param service 库存方案服务类
     * @param view    视图
     * @param i       分录行号
     */
    public static void setDefaultInOwnerAndKeeper(InvSchemeService service, IFormView view, int i) {
        IDataModel model = view.getModel();
        // Inbound-only version of setDefaultOutOwnerAndKeeper, with the same null-service and
        // empty-type handling.
        if (service != null) {
            String keeperType = (String)model.getValue("keepertype", i);
            Object defalutKeeperId = null;
            if (!StringUtils.isEmpty(keeperType)) {
                defalutKeeperId = service.getDefalutKeeper(keeperType, i);
            }
            model.setValue("keeper", defalutKeeperId, i);

            String ownerType = (String)model.getValue("ownertype", i);
            Object defalutOwnerId = null;
            if (!StringUtils.isEmpty(ownerType)) {
                defalutOwnerId = service.getDefalutOwner(ownerType, i);
            }
            model.setValue("owner", defalutOwnerId, i);
        }
    }

    /**
     * 设置字段的可见与必填性
     *
     * @param view        视图
     * @param isInUpdate  是否更新入库字段
     * @param isOutUpdate 是否更新出库字段
     */
    public static void setViewByUpdate(IFormView view, boolean isInUpdate, boolean isOutUpdate) {
        // Visibility is set first and mandatory input second, each applied to both the inbound and
        // outbound groups.
        setVisiableByUpdate(view, isInUpdate, isOutUpdate);
        setMustInputByUpdate(view, isInUpdate, isOutUpdate);
    }

    private static void setVisiableByUpdate(IFormView view, boolean isInUpdate, boolean isOutUpdate) {
        view.setVisible(isInUpdate, inCheckFields);
        view.setVisible(isOutUpdate, outCheckFields);
    }

    private static void setMustInputByUpdate(IFormView view, boolean isInUpdate, boolean isOutUpdate) {
        setControlMustInput(view, isInUpdate, inCheckFields);
        setControlMustInput(view, isOutUpdate, outCheckFields);
    }

    private static void setControlMustInput(IFormView view, boolean isMustInput, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Keys with no control on the form return null and are skipped; each control found is
            // cast to FieldEdit.
            FieldEdit control = (FieldEdit)view.getControl(keys[i]);
            if (control != null) {
                control.setMustInput(isMustInput);
            }
        }
    }

    /**
     * 设置保管者等字段的输入性
     *
     * @param service 库存方案服务类
     * @param view    视图
     * @param row     分录行号
     */
    public static void setEntrySchemeEnable(InvSchemeService service, IFormView view, int row) {
        // Resolves a service from the view when none is given; enabling is then delegated per row
        // in the order out owner, out keeper, owner, keeper.
        if (service == null) {
            service = InvSchemeServiceFactory.getService(view);
        }
        if (service != null) {
            service.setOutOwnerEnable(row);
            service.setOutKeeperEnable(row);
            service.setOwnerEnable(row);
            service.setKeeperEnable(row);
        }
    }

    /**
     * 设置出货主，出保管者字段的可编辑性
     *
     * @param service 库存方案服务类
     * @param row     分录行号
     */
    public static void setEntrySchemeOutEnable(InvSchemeService service, int row) {
        // No factory fallback here, so a null service leaves the row unchanged.
        if (service != null) {
            service.setOutOwnerEnable(row);
            service.setOutKeeperEnable(row);
        }
    }

    /**
     * 设置货主，保管者字段的可编辑性
     *
     * @param service 库存方案服务类
     * @param row     分录行号
     */
    public static void setEntrySchemeInEnable(InvSchemeService service, int row) {
        if (service != null) {
            service.setOwnerEnable(row);
            service.setKeeperEnable(row);
        }
    }

    /**
     * 设置保管者等字段的输入性
     *
     * @param service      库存方案服务类
     * @param entityTypeId 实体类型id
     * @param row          分录数据实体
     */
    public static void setEntrySchemeEnable(InvSchemeService service, String entityTypeId, RowDataEntity row) {
        // Works on a RowDataEntity instead of a view row index, with the service resolved from the
        // entity type id, so it can run without a form view.
        if (service == null) {
            service = InvSchemeServiceFactory.getService(entityTypeId);
        }
        if (service != null) {
            service.setOutOwnerEnable(row);
            service.setOutKeeperEnable(row);
            service.setOwnerEnable(row);
            service.setKeeperEnable(row);
        }
    }

    /**
     * 按库存方案设置特殊控件的可用性
     *
     * @param view      视图
     * @param invScheme 库存方案
     */
    public static void setSpecialEnable(IFormView view, DynamicObject invScheme) {
        if (invScheme == null) {
            return;
        }
        // The form id is only used by the last branch, which applies to the sales outbound bill.
        String formId = view.getModel().getDataEntityType().getName();
        Long invschemeId = (Long)invScheme.getPkValue();
        // The scheme's primary key is compared with fixed ids from InvschemeConsts. Both
        // entrust-sale schemes lock the copy and row buttons as well as the invscheme and istax
        // fields.
        if (InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT.equals(invschemeId)
            || InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT_BACK.equals(invschemeId)) {
            view.setEnable(Boolean.FALSE, ENTRUSTSALE_BUTTON);
            view.setEnable(Boolean.FALSE, new String[] {"invscheme"});
            view.setEnable(Boolean.FALSE, new String[] {"istax"});
        } else if (InvschemeConsts.INVSCHEM_DIRECTTRAN_PUR_IN.equals(invschemeId)
            || InvschemeConsts.INVSCHEM_DIRECTTRAN_SALE_OUT.equals(invschemeId)) {
            // Direct shipment schemes only disable copying.
            view.setEnable(Boolean.FALSE, DIRECTTRAN_BUTTON);
        } else if ("im_saloutbill".equals(formId)) {
            view.setEnable(Boolean.TRUE, ENTRUSTSALE_BUTTON);
            view.setEnable(Boolean.TRUE, ENTRUSTSALE_PANEL);
        }
    }

}
