/*
 * Loads the data source configuration of a dynamic ledger by its id.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态账簿数据源
 */
public class AccCacheHelper {

    /**
     * 动态账簿的数据源：来源单据 srcbill，字段映射 mappingentity（账簿字段 targetfield，单据字段 sourcefield）
     *
     * @param accId 动态账簿ID
     * @return 数据源
     */
    public static DynamicObject[] getDynDS(Long accId) {
        // Only the source bill and the mapping entry's target and source fields are loaded, so
        // other properties of the returned objects are not filled.
        return BusinessDataServiceHelper.load("im_dymaccds", "srcbill,mappingentity.targetfield,mappingentity.sourcefield",
                new QFilter[] {new QFilter("dymacc", QCP.equals, accId)});
    }
}
