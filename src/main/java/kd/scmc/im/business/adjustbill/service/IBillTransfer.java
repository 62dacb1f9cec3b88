package kd.scmc.im.business.adjustbill.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 转换接口定义
 */
public interface IBillTransfer {

    /**
     * 获取来源单据类型
     *
     * @return 来源单据类型
     */
    String getSourceFormId();

    /**
     * 获取目标单据类型
     *
     * @return 目标单据类型
     */
    String getTargetFormId();

    /**
     * 执行单据转换前的操作
     *
     * @param params 数据参数
     * @return 结果信息
     */
    OperationResult beforeTransfer(List<Map<String, Object>> params);

    /**
     * 执行单据转换
     *
     * @param params 数据参数
     * @return 操作结果
     */
    OperationResult transfer(List<Map<String, Object>> params);

}
