/*
 * Looks up bill type records in bos_billtype, loading billformid, number and name through the
 * business-data cache. Every query pairs the same two filters, audited status and enabled, with
 * one key: number, id, or owning form id. The single-record lookups return what
 * loadSingleFromCache yields for that filter. The per-form lookup returns a map queried in
 * isdefault-descending order, and getBillTypeByEntity takes the first value from it.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.enums.StatusEnum;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据类型信息工具类
 * 
 *
 */
public class BillTypeHelper {
    
	/**
	 * 根据单据类型编码获取单据类型对应的单据类型实体
	 * 
	 * @param number
	 * @return
	 */
    public static DynamicObject getBillTypeByNumber(String number) {
        // Only audited and enabled bill types match, so a disabled or unaudited type is not found
        // even when its number exists.
        QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter2 = new QFilter("number", "=", number);
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                "billformid,number,name", new QFilter[] { qFilter1, qFilter2, qFilter3 });
        
        return billType;
    }
    
    /**
     * 根据字符串形式的单据类型ID获取单据类型实体
     *
     * @param id
     * @return
     */
    @Deprecated
    public static DynamicObject getBillTypeByID(String id) {
        // Uses the same filters as the Long overload; only the type of the id value differs.
        QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter2 = new QFilter("id", "=", id);
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                "billformid,number,name", new QFilter[] { qFilter1, qFilter2, qFilter3 });

        return billType;
    }
    
    /**
     * 根据单据类型ID获取单据类型实体
     * 
     * @param id
     * @return
     */
    public static DynamicObject getBillTypeByID(Long id) {
        QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter2 = new QFilter("id", "=", id);
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                "billformid,number,name", new QFilter[] { qFilter1, qFilter2, qFilter3 });

        return billType;
    }
    
    /**
     * 根据单据标识查询所有所属的单据类型
     * 
     * @param formid
     * @return
     */
    @SdkDeprecated
    public static Map<Object, DynamicObject> getBillTypesByEntity(String formid) {
        QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter qFilter2 = new QFilter("billformid", "=", formid);
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Sorting by isdefault descending places types flagged as default ahead of the rest in
        // query order.
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache("bos_billtype",
                "billformid,number,name", new QFilter[] { qFilter1, qFilter2, qFilter3 }, "isdefault desc");
        
        // A result that CommonUtils.isNull treats as empty is returned as null, so callers must
        // check for null and not only for an empty map.
        if(CommonUtils.isNull(billTypes)) {
        	return null;
        }
        return billTypes;
    }

    /**
     * 根据单据标识获取单据类型实体，如果有多个则取第一个
     * 
     * @param formid
     * @return
     */
    public static DynamicObject getBillTypeByEntity(String formid) {
    	Map<Object, DynamicObject> billTypes = getBillTypesByEntity(formid);
        // Covers both the null returned by getBillTypesByEntity and an empty map.
        if (billTypes != null && !billTypes.isEmpty()) {
            // Takes the first value the map iterates. Whether that is the default type depends on
            // the map keeping the query's isdefault ordering.
            return (DynamicObject) billTypes.values().toArray()[0];
        }
        return null;
    }
}
