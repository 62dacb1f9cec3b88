/*
 * Contract for one metric run; returns whether results were stored.
 */
package kd.scmc.im.business.productvalue.caculator;

public interface IProductValueMetricsCalculator {

    //计算价值指标
    boolean calculate();
}
