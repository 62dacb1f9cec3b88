/*
 * Data transform that runs the source data set through UpdateInvByBaseUnitOnlyFunc, built against
 * the source's own row meta, so the listed fields come out zeroed and all other columns pass
 * through unchanged.
 */
package kd.scmc.im.business.balance.baseunitonly;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.biz.balance.model.IDataTransform;

/**
 * 根据基本单位更新汇总数量-转换
 */
class UpdateInvByBaseUnitOnlyTrans implements IDataTransform {

    private List<String> noUpdateFields;

    UpdateInvByBaseUnitOnlyTrans(List<String> fields) {
        this.noUpdateFields = fields;
    }

    public DataSet doTransform(DataSet srcData) {
        srcData = srcData.map(new UpdateInvByBaseUnitOnlyFunc(srcData.getRowMeta(), noUpdateFields));
        return srcData;
    }

}
