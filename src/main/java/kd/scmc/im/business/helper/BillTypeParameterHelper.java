/*
 * Fetches a bill type's parameter record through SystemParamServiceHelper.getBillTypeParameter and
 * reads single properties from it. The form-id-only overload finds the parameter form in the
 * bill's entity metadata. The IM and PM variants fix the form to im_billtypeparameter or
 * pm_billtypeparameter. Each value getter loads the record and returns null when
 * CommonUtils.isNull holds for the record or the named property; otherwise it returns the property
 * value.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据类型参数工具类
 * 
 *
 */
@SdkDeprecated
public class BillTypeParameterHelper {
    /**
     * 根据单据标识和单据类型获取单据类型参数实体
     * 
     * @param formId
     * @param billTypeId
     * @return
     */
    public static DynamicObject getBillTypeParameter(String formId, long billTypeId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        // Only a BillEntityType exposes getBillTypePara; any other entity type yields null without
        // a query.
        if (dataEntityType instanceof BillEntityType) {
            String paramFormId = ((BillEntityType) dataEntityType).getBillTypePara();
            return getBillTypeParameter(formId, paramFormId, billTypeId);
        } 
        return null;
    }

    /**
     * 根据单据标识、参数标识和单据类型获取单据类型参数实体
     * 
     * @param formId
     * @param paramFormId
     * @param billTypeId
     * @return
     */
    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        // The service's result is cast to DynamicObject; a non-null result of another type would
        // throw ClassCastException.
        return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
    }
    
    /**
	 * 根据单据标识、参数标识、单据类型和属性名称获取单据类型参数对应的属性值
	 * 
	 * @param formId
	 * @param paramFormId
	 * @param billTypeId
	 * @param propertyName
	 * @return
	 */
    public static Object getBillTypeParameterValue(String formId, String paramFormId, long billTypeId, String propertyName) {
		DynamicObject billTypeParam = getBillTypeParameter(formId, paramFormId, billTypeId);
		// The property is read once for the check and again for the return. A value that
		// CommonUtils.isNull treats as empty comes back as null, not as itself.
		if(CommonUtils.isNull(billTypeParam) || CommonUtils.isNull(billTypeParam.get(propertyName))) {
			return null;
		}
		return billTypeParam.get(propertyName);
	}
    
    /**
     * 根据单据标识和单据类型获取仓储管理参数单据类型参数
     * 
     * @param formId
     * @param billTypeId
     * @return
     */
    public static DynamicObject getBillTypeParameterForIM(String formId, long billTypeId) {
        // Fixes the parameter form to im_billtypeparameter, which skips the metadata lookup of the
        // two-argument overload.
        return getBillTypeParameter(formId, "im_billtypeparameter", billTypeId);
    }
    
    /**
	 * 根据单据标识、仓储管理参数单据类型参数和属性名称获取单据类型参数对应的属性值
	 * 
	 * @param formId
	 * @param billTypeId
	 * @param propertyName
	 * @return
	 */
    public static Object getBillTypeParameterValueForIM(String formId, long billTypeId, String propertyName) {
		DynamicObject billTypeParam = getBillTypeParameterForIM(formId, billTypeId);
		if(CommonUtils.isNull(billTypeParam) || CommonUtils.isNull(billTypeParam.get(propertyName))) {
			return null;
		}
		return billTypeParam.get(propertyName);
	}
    
    /**
     * 根据单据标识和单据类型获取采购参数单据类型参数
     * 
     * @param formId
     * @param billTypeId
     * @return
     */
    public static DynamicObject getBillTypeParameterForPM(String formId, long billTypeId) {
        // Counterpart of the IM lookup that reads from pm_billtypeparameter.
        return getBillTypeParameter(formId, "pm_billtypeparameter", billTypeId);
    }
    

    /**
	 * 根据单据标识、采购参数单据类型参数和属性名称获取单据类型参数对应的属性值
	 * 
	 * @param formId
	 * @param billTypeId
	 * @param propertyName
	 * @return
	 */
    public static Object getBillTypeParameterValueForM(String formId, long billTypeId, String propertyName) {
		// Reads through getBillTypeParameterForPM, so properties come from the
		// pm_billtypeparameter record.
		DynamicObject billTypeParam = getBillTypeParameterForPM(formId, billTypeId);
		if(CommonUtils.isNull(billTypeParam) || CommonUtils.isNull(billTypeParam.get(propertyName))) {
			return null;
		}
		return billTypeParam.get(propertyName);
	}
}
