/*
 * Supply-side model; it only passes its data model object to AbstractModel.
 */
package kd.scmc.im.business.balanceinv.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供给模型
 */
public class SupplyModel extends AbstractModel {

    public SupplyModel(DynamicObject dataModel) {
        super(dataModel);
    }
}
