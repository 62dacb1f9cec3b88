/*
 * Static helpers for inventory bills. They classify a bill, or one of its entry tables, as
 * outbound, inbound, consignment or opening by its form id and entry name. They also build QFilter
 * conditions for configuration codes and tracking numbers, and fill in line type and material name
 * on entries after an import. They switch the bookdate and biztime list filters depending on
 * whether the entity is sharded by bookdate. setBookDateMustByListPlugin calls isBookdateShard,
 * and the class keeps no state beyond its logger.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class InvBillHelper {

    private static final Log logger = LogFactory.getLog(InvBillHelper.class);

    /**
     * 判断所传单据体是否为出库类型
     *
     * @param billName
     * @param entryName
     * @return true:是出库类型；false:不是出库类型
     */
    @SdkDeprecated
    public static boolean isOutEntry(String billName, String entryName) {
        // Both identifiers are required; a blank value throws instead of returning false.
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_0", "scmc-im-business"));
        }

        boolean isOut = false;

        // Unlisted bills give false. Direct transfers and location transfers are outbound here and
        // also inbound in isInEntry.
        switch (billName) {
            //销售出库单
            //其它出库单
            //领料出库单
            //调拨出库单
            //直接调拨单
            //货位调整单
            case "im_saloutbill":
            case "im_otheroutbill":
            case "im_materialreqoutbill":
            case "im_transoutbill":
            case "im_transdirbill":
            case "im_locationtransfer":
                isOut = true;
                break;
            //组装单：afterentity
            case "im_assembbill":
                if ("afterentity".equals(entryName)) {
                    isOut = true;
                }
                break;
            //形态转换单：billentry
            //拆卸单：billentry
            case "im_adjustbill":
            case "im_disassemblebill":
                if ("billentry".equals(entryName)) {
                    isOut = true;
                }
                break;
            default:
                break;
        }

        return isOut;
    }

    /**
     * 判断所传单据体是否为入库类型
     *
     * @param billName
     * @param entryName
     * @return true:是入库类型；false:不是入库类型
     */
    @SdkDeprecated
    public static boolean isInEntry(String billName, String entryName) {
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)) {
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否入库，请确认。", "InvBillHelper_1", "scmc-im-business"));
        }

        boolean isIn = false;

        // Mirror of isOutEntry; the assembly, adjustment and disassembly cases swap which entry
        // table counts as inbound.
        switch (billName) {
            //库存初始化单
            //采购收货单
            //采购入库单
            //其它入库单
            //调拨入库单
            //直接调拨单
            //货位调整单
            //生产入库单
            case "im_initbill":
            case "im_purreceivebill":
            case "im_purinbill":
            case "im_otherinbill":
            case "im_transinbill":
            case "im_transdirbill":
            case "im_locationtransfer":
            case "im_productinbill":
                isIn = true;
                break;
            //组装单：billentry
            case "im_assembbill":
                if ("billentry".equals(entryName)) {
                    isIn = true;
                }
                break;
            //形态转换单：afterentity
            //拆卸单：afterentity
            case "im_adjustbill":
            case "im_disassemblebill":
                if ("afterentity".equals(entryName)) {
                    isIn = true;
                }
                break;
            default:
                break;
        }

        return isIn;
    }

    /**
     * 判断是否寄售入库单和寄售出库单
     *
     * @param bill
     * @return
     */
    public static boolean isVirtualBill(DynamicObject bill) {
        //单据标识
        String formId = bill.getDynamicObjectType().getName();
        // The isvirtualbill flag is read only for these forms. Any other form id returns false
        // without reading the field, so forms that lack the property can still be passed.
        switch (formId) {
            case "im_purinbill":
            case "im_transinbill":
            case "im_saloutbill":
            case "im_transoutbill":
            case "im_transdirbill":
            case "im_otheroutbill":
            case "im_mdc_omoutbill":
            case "im_materialreqoutbill":
            case "im_mdc_omreturnbill":
            case "im_mdc_mftproorder":
            case "im_mdc_omfeedbill":
            case "im_mdc_mftfeedorder":
            case "im_mdc_mftreturnorder":
                return bill.getBoolean("isvirtualbill");
            default:
                return false;
        }
    }

    /**
     * 判断是否期初单
     *
     * @param bill
     * @return
     */
    public static boolean isInitBill(DynamicObject bill) {
        //单据标识
        String formId = bill.getDynamicObjectType().getName();
        // Only purchase inbound and sales outbound bills read isinitbill; every other form counts
        // as not an opening bill.
        switch (formId) {
            case "im_purinbill":
            case "im_saloutbill":
                return bill.getBoolean("isinitbill");
            default:
                return false;
        }
    }

    /**
     * 组装在单据头上维护时，带出数据的过滤条件，要求配置码处于有效状态
     *
     * @return
     */
    public static QFilter getConfigureCodeFilter(Object masterId) {
        // Both the configuration code and its material must be audited (status C) and enabled, and
        // the code must belong to the given master material.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("material.status", "=", "C");
        qFilter.and("material.enable", "=", "1");
        qFilter.and("material.id", "=", masterId);
        return qFilter;
    }

    /**
     * 单头维护跟踪号时，批量带出所有的符合条件的跟踪号
     *
     * @return
     */
    public static QFilter getTrackNumberFilter() {
        // Offers only audited, enabled tracking numbers whose trackstatus is 0.
        QFilter filter1 = new QFilter("status", "=", "C");
        filter1.and("enable", "=", "1");
        filter1.and("trackstatus", "=", "0");
        return filter1;
    }

    /**
     * 单据导入完成后，处理默认值
     *
     * @param bill             单据模型
     * @param sourceData       导入传入的源数据
     * @param materialCacheMap 物料缓存Map
     */
    public static void handleDefaultValueAfterImport(IDataModel bill, Map<String, Object> sourceData, Map<String, DynamicObject> materialCacheMap) {

        // Returns at once when the import source has no billentry rows, leaving the model
        // unchanged.
        List<Map<String, Object>> listData = (List) sourceData.get("billentry");
        if (listData == null) return;

        List<Object> materialNums = new ArrayList<>(16);

        for (Map<String, Object> row : listData) {
            Map<String, Object> materialMap = (Map<String, Object>) row.get("material");
            // Rows without a material number add nothing to the batch lookup.
            if (materialMap != null && StringUtils.isNotBlank((String) materialMap.get("number"))) {
                Object number = materialMap.get("number");
                materialNums.add(number);
            }
        }

        //构建物料信息的缓存

        Map<Object, DynamicObject> materialDymMap = BusinessDataServiceHelper.loadFromCache(
                "bd_material", "id,name,isdisposable", new QFilter("number", "in", materialNums).toArray());

        // Loaded materials are keyed by id as a string so that the entry loop can match them by
        // masterid. Entries are added to the caller's map and stay there after the method returns.
        for (DynamicObject materialDym : materialDymMap.values()) {
            materialCacheMap.put(materialDym.getString("ID"), materialDym);
        }

        DynamicObject bizType = (DynamicObject) bill.getValue("biztype");
        // Without a business type there is no default line type, and imported line types are left
        // as they are.
        LineTypeParam lineTypeParam = bizType == null ? null : BillTypeMaterialHelper.getOneLineTypeByBillType(bizType.getLong("id"));

        //先通过物料带出物料名称信息
        DynamicObjectCollection billEntries = bill.getDataEntity().getDynamicObjectCollection("billentry");

        // Index i is the row index passed to setValue, so it must follow the model's entry order.
        for (int i = 0; i < billEntries.size(); i++) {
            DynamicObject billEntry = (DynamicObject) billEntries.get(i);

            DynamicObject material = billEntry.getDynamicObject("material");
            if (material == null) {
                continue;
            }

            DynamicObject masterObj = material.getDynamicObject("masterid");
            if (masterObj == null) {
                continue;
            }
            // Entries whose master material was not among the loaded numbers are skipped entirely,
            // with no line type or name set.
            DynamicObject cacheMaterial = materialCacheMap.get(masterObj.getString("id"));
            if (cacheMaterial == null) {
                continue;
            }

            //设置行类型和物料名称
            if (billEntry.get("linetype") == null && lineTypeParam != null) {
                Long lineTypeId = lineTypeParam.getDeafaultLineType();
                bill.setValue("linetype", lineTypeId, i);
            }

            boolean isDisposable = cacheMaterial.getBoolean("isdisposable");
            // Non-disposable materials always get the master name, which overwrites any imported
            // value. Disposable ones keep an imported name and get the master name only when none
            // was given.
            if (!isDisposable || billEntry.get("materialname") == null) {
                //物料导入时，目前没有物料名称字段，需赋值
                bill.setValue("materialname", cacheMaterial.getString("name"), i);
            }

        }
    }

    /**
     * 判断此表标识是否配置记账日期为分库字段
     *
     * @param entityNumber 实体标识
     * @return 是否配置记账日期为分库字段
     */
    public static boolean isBookdateShard(String entityNumber) {
        boolean isShard = false;
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        // Only configurations with configstatus 2 count; no matching row means the entity is not
        // sharded.
        filter.and("configstatus", "=", "2");
        DynamicObject data = QueryServiceHelper.queryOne("bos_cbs_shard_config", "shardingfields", filter.toArray());
        if (data != null) {
            //分库字段
            String shardingFields = data.getString("shardingfields");
            // Matches by substring, so any sharding field list that contains bookdate counts as
            // sharded.
            isShard = StringUtils.isNotBlank(shardingFields) && shardingFields.contains("bookdate");
        }
        return isShard;
    }

    public static void setBookDateMustByListPlugin(FilterContainerInitArgs args, String entityName) {
        // A failed cast or a failed shard lookup lands in the catch below and is only logged, and
        // list setup then carries on.
        try {
            // 处理账簿日期:必录
            CommonDateFilterColumn bookDateFilterColumn = (CommonDateFilterColumn) args.getFilterColumn("bookdate");
            boolean bookdateShard = InvBillHelper.isBookdateShard(entityName);
            // For bookdate-sharded entities bookdate becomes mandatory and biztime becomes
            // optional with no default; otherwise only the bookdate default is cleared.
            if (bookdateShard) {
                CommonDateFilterColumn bizTimeFilterColumn = (CommonDateFilterColumn) args.getFilterColumn("biztime");
                if (bookDateFilterColumn != null) {
                    bookDateFilterColumn.setMustInput(true);
                }

                if (bizTimeFilterColumn != null) {
                    bizTimeFilterColumn.setMustInput(false);
                    //分库表业务日期默认值置空
                    bizTimeFilterColumn.setDefaultValue(null);
                }
            } else {
                //非分库表帐簿日期置空
                if (bookDateFilterColumn != null) {
                    bookDateFilterColumn.setDefaultValue(null);
                }

            }
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
