package kd.scmc.im.business.adjustbill.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.adjustbill.pojo.MapFieldModel;

/**
 * 调整单字段组装的方法接口
 */
public interface IBillField {

    /**
     * 获取转调整单每个字段的映射
     */
    List<MapFieldModel> mapFields();

    /**
     * 校验转调整单必填字段
     *
     * @param transferAdjustBill 待处理的动调整单
     */
    void verifyRequiredFields(DynamicObject[] transferAdjustBill);
}
