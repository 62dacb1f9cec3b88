/*
 * Demand-side model; it only passes its data model object to AbstractModel.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 需求模型
 */
public class DemandModel extends AbstractModel {

    public DemandModel(DynamicObject dataModel) {
        super(dataModel);
    }
}
