/*
 * Converts a row's changed quantity between three units of measure on a form model and writes the
 * derived quantities back to the same row. Each of the three change handlers reads the new value
 * from the ChangeData, looks up the row's units through property keys held in a QtyConvertConfig,
 * and calls convertQty. convertQty fetches the material's unit conversion and rounds the result to
 * the target unit's precision. checkMaterialDir decides whether the second unit takes part, based
 * on the material's auxiliary unit and its conversion direction.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 在途数量单位转换工具类
 */
public class MidwayQtyConvertHelper {

    private MidwayQtyConvertHelper() {}

    /**
     * 变动数量变更，变动基本数量和变动辅助数量的单位转换
     * @param view 视图
     * @param rowIndex 行下标
     * @param changeData 属性变更数据
     * @param material 物料
     * @param cfg 转换字段配置
     */
    public static void changeChgBaseQtyAnd2ndQty(IFormView view, int rowIndex, ChangeData changeData,
        DynamicObject material, QtyConvertConfig cfg) {

        IDataModel model = view.getModel();
        BigDecimal newQty = (BigDecimal)changeData.getNewValue();
        DynamicObject baseUnit = (DynamicObject)model.getValue(cfg.realbalBaseUnit, rowIndex);
        DynamicObject invUnit = (DynamicObject)model.getValue(cfg.realbalInvUnit, rowIndex);

        // With no inventory unit on the row, convertQty returns zero, so the base quantity is
        // overwritten with zero rather than left as it was.
        BigDecimal baseQty = convertQty(material, invUnit, newQty, baseUnit);
        model.setValue(cfg.chgBaseQty, baseQty, rowIndex);
        DynamicObject unit2nd = (DynamicObject)model.getValue(cfg.realbalUnit2nd, rowIndex);
        if (unit2nd != null && checkMaterialDir(material, "A")) {
            // The second-unit quantity is derived from the already rounded base quantity, not from
            // newQty, so the rounding of both conversions adds up.
            BigDecimal unit2ndQty = convertQty(material, baseUnit, baseQty, unit2nd);
            model.setValue(cfg.chgQty2nd, unit2ndQty, rowIndex);
        }
    }

    /**
     * 变动基本数量变更，变动数量和变动辅助数量的单位转换
     * @param view 视图
     * @param rowIndex 行下标
     * @param changeData 属性变更数据
     * @param material 物料
     * @param cfg 转换字段配置
     */
    public static void changeChgQtyAnd2ndQty(IFormView view, int rowIndex, ChangeData changeData,
        DynamicObject material, QtyConvertConfig cfg) {

        IDataModel model = view.getModel();
        BigDecimal newBaseQty = (BigDecimal)changeData.getNewValue();
        DynamicObject baseUnit = (DynamicObject)model.getValue(cfg.realbalBaseUnit, rowIndex);
        DynamicObject invUnit = (DynamicObject)model.getValue(cfg.realbalInvUnit, rowIndex);
        // Unlike the handler above, a missing inventory unit here leaves the change quantity
        // untouched instead of writing zero into it.
        if (invUnit != null) {
            BigDecimal qty = convertQty(material, baseUnit, newBaseQty, invUnit);
            model.setValue(cfg.chgQty, qty, rowIndex);
        }
        DynamicObject unit2nd = (DynamicObject)model.getValue(cfg.realbalUnit2nd, rowIndex);
        if (unit2nd != null && checkMaterialDir(material, "A")) {
            BigDecimal unit2ndQty = convertQty(material, baseUnit, newBaseQty, unit2nd);
            model.setValue(cfg.chgQty2nd, unit2ndQty, rowIndex);
        }
    }

    /**
     * 变动辅助数量变更，变动基本数量和变动数量的单位转换
     */
    public static void changeChgBaseQtyAndQty(IFormView view, int rowIndex, ChangeData changeData,
        DynamicObject material, QtyConvertConfig cfg) {

        IDataModel model = view.getModel();
        BigDecimal newQty2nd = (BigDecimal)changeData.getNewValue();
        // Only direction "B" or "C" lets an edit of the second-unit quantity flow back; otherwise
        // nothing on the row changes.
        if (!checkMaterialDir(material, "B")) {
            return;
        }
        DynamicObject baseUnit = (DynamicObject)model.getValue(cfg.realbalBaseUnit, rowIndex);
        DynamicObject unit2nd = (DynamicObject)model.getValue(cfg.realbalUnit2nd, rowIndex);

        BigDecimal baseQty = convertQty(material, unit2nd, newQty2nd, baseUnit);
        model.setValue(cfg.chgBaseQty, baseQty, rowIndex);
        DynamicObject invUnit = (DynamicObject)model.getValue(cfg.realbalInvUnit, rowIndex);
        if (invUnit != null) {
            // Chained from the rounded base quantity, so the change quantity carries both
            // roundings.
            BigDecimal qty = convertQty(material, baseUnit, baseQty, invUnit);
            model.setValue(cfg.chgQty, qty, rowIndex);
        }
    }

    /**
     * 转换数量数据
     * @param srcUnit 单位（下同）
     */
    public static BigDecimal convertQty(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
        DynamicObject desUnit) {
        // Any missing input yields zero rather than an exception, and the handlers then write that
        // zero into the target field.
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        // uom id一致的情况下，直接返回
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        // The conversion is looked up by the material master id; when that id is absent or zero,
        // the material's own id is used instead.
        Long materialMasterId = material.getLong("masterid.id");
        if (materialMasterId == null || materialMasterId.longValue() == 0) {
            materialMasterId = material.getLong("id");
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialMasterId, (Long)srcUnit.getPkValue(),
            (Long)desUnit.getPkValue());
        // A missing conversion or a zero numerator gives zero, since the result would be
        // meaningless or always zero anyway.
        if (muConv == null || muConv.getInt("numerator") == 0) {
            return BigDecimal.ZERO;
        }
        int precision = desUnit.getInt("precision");
        String precisionAccount = desUnit.getString("precisionaccount");
        // Rounding defaults to half-up unless the target unit's precisionaccount selects another
        // mode.
        int roundMode = BigDecimal.ROUND_HALF_UP;
        // 2 舍位处理
        if ("2".equals(precisionAccount)) {
            roundMode = BigDecimal.ROUND_DOWN;
        }
        // 3 进位处理
        else if ("3".equals(precisionAccount)) {
            roundMode = BigDecimal.ROUND_UP;
        }
        // Result = srcQty × numerator ÷ denominator, scaled to the target precision. For example,
        // 10 × 3 ÷ 4 at precision 2 gives 7.50; 10 × 1 ÷ 3 gives 3.33 under half-up or "2", and
        // 3.34 under "3".
        return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
            .divide(new BigDecimal(muConv.getInt("denominator")), precision, roundMode);
    }

    /**
     * 检查物料是否启用辅助单位且单位换算流向匹配
     * @param material 物料
     * @param dir 单位换算流向
     */
    public static boolean checkMaterialDir(DynamicObject material, String dir) {
        if (material == null) {
            return false;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        Object auxptyUnitId = material.get("auxptyunit");
        // The auxiliary unit and the direction value must both be present before any direction is
        // compared.
        boolean isUseAuxptyUnit = auxptyUnitId != null && unitConvertDir != null;

        // "C" matches every requested direction; any other value must equal dir, ignoring case.
        return isUseAuxptyUnit && (unitConvertDir.equalsIgnoreCase(dir) || "C".equalsIgnoreCase(unitConvertDir));
    }

    /**
     * 数量转换配置字段
     */
    public static class QtyConvertConfig {

        /**
         * Each field holds a model property key that the handlers pass to getValue or setValue;
         * the private constructor means values are set only through of.
         */
        String chgQty;
        String chgBaseQty;
        String chgQty2nd;
        String realbalInvUnit;
        String realbalBaseUnit;
        String realbalUnit2nd;

        public static QtyConvertConfig of(String chgQty, String chgBaseQty, String chgQty2nd, String realbalInvUnit,
            String realbalBaseUnit, String realbalUnit2nd) {
            QtyConvertConfig cfg = new QtyConvertConfig();
            cfg.chgQty = chgQty;
            cfg.chgBaseQty = chgBaseQty;
            cfg.chgQty2nd = chgQty2nd;
            cfg.realbalInvUnit = realbalInvUnit;
            cfg.realbalBaseUnit = realbalBaseUnit;
            cfg.realbalUnit2nd = realbalUnit2nd;
            return cfg;
        }

        private QtyConvertConfig() {}
    }
}
