/*
 * Decides whether an inventory bill is negative and adjusts its entry grid and values to match.
 * The negativity test reloads the bill's inventory scheme from cache and reads the business
 * direction of its transceiver type, where a direction of "1" means negative. The model overload
 * flips that answer for charge-off bills. The form-level methods use the answer to paint chosen
 * billentry columns red or reset them to black. setInverseValues stores absolute values in given
 * entry columns, and getNeedInverseColumns builds such a column list from a bill entity's field
 * settings.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.consts.InvSchemeConst;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class InverseBillHelper {
    private static final Log log = LogFactory.getLog(InverseBillHelper.class);

    /**
     * 设置列红色的公共方法
     * 根据库存事务和单头字段判断当前单据是否为负向单据
     * 负向单据则对redColumns中的列设置红色，否则恢复为黑色
     *
     * @param view
     * @param redColumns
     */
    @SdkDeprecated
    public static void setNegativeColumnColor(IFormView view, String[] redColumns) {
        IDataModel model = view.getModel();
        // Both branches run, so a bill that stops being negative has its columns turned back to
        // black instead of staying red.
        if (isNegativeBill(model)) {
            setRedColumn(view, redColumns);
        } else {
            cancelRedColumn(view, redColumns);
        }
    }

    /**
     * 设置负向列的值，自动按正数处理
     * @param model
     * @param needInverseColumns
     */
    @SdkDeprecated
    public static void setInverseValues(IDataModel model, String[] needInverseColumns) {
        // 取绝对值
        DynamicObjectCollection entrys = model.getEntryEntity("billentry");
        int size = entrys.size();

        for (int i = 0; i < size; i++) {
            for (String column : needInverseColumns) {
                BigDecimal value = entrys.get(i).getBigDecimal(column);
                // Empty cells become zero so abs() cannot fail; for example -5 is written back as
                // 5 and null as 0.
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                DataChangeHelper.setValue(model, column, value.abs(), i, false);
            }
        }
        // 设置数据状态为false
        model.setDataChanged(false);
    }

    /**
     * 判断当前单据是否为负向单据
     * @param model
     * @return
     */
    @SdkDeprecated
    public static boolean isNegativeBill(IDataModel model) {
        boolean result;
        try {
            DynamicObject invscheme = (DynamicObject)model.getValue("invscheme");
            boolean caBill = model.getDataEntity().getBoolean("ischargeoff");

            result = isNegativeBill(invscheme);

            // A charge-off bill reverses its scheme's direction: a negative scheme (true) yields a
            // positive bill (false), and a positive scheme yields a negative bill.
            if (caBill) {
                result = !result;
            }
        } catch (Exception e) {
            log.warn(e);
            return false;
        }
        return result;
    }

    public static boolean isNegativeBill(DynamicObject invscheme) {
        if (invscheme == null) {
            return false;
        }

        boolean isNegativeBill = false;
        // The full scheme is reloaded by primary key with every selector from InvSchemeConst
        // before its transceiver type is read, so the passed object only needs to carry its key.
        invscheme = BusinessDataServiceHelper.loadSingleFromCache(invscheme.getPkValue(), "im_invscheme", InvSchemeConst.getAllSelector());
        DynamicObject transceiverType = invscheme.getDynamicObject("transceivertype");
        if (transceiverType == null) {
            throw new KDBizException(ResManager.loadKDString("当前库存事务未配置收发类型，请联系管理员。",
                    "InverseBillHelper_0", "scmc-im-business", new Object[0]));
        }
        String bizdirection = transceiverType.getString("bizdirection");
        if (StringUtils.isEmpty(bizdirection)) {
            throw new KDBizException(ResManager.loadKDString("当前库存事务的时收发类型未配置业务方向，请联系管理员。",
                    "InverseBillHelper_1", "scmc-im-business", new Object[0]));
        }
        // Only direction "1" is negative; any other non-empty value leaves the result false, while
        // an empty value has already thrown above.
        if ("1".equals(bizdirection)) {
            isNegativeBill = true;
        }
        return isNegativeBill;
    }

    /**
     * 设置列的值为红色
     * @param view
     * @param redColumns
     */
    @SdkDeprecated
    public static void setRedColumn(IFormView view, String[] redColumns) {
        String redColor = "#ff0000";
        setColumsColor(redColor, view, redColumns);
    }

    /**
     * 取消设置列的颜色，设置为正常黑色
     * @param view
     * @param redColumns
     */
    public static void cancelRedColumn(IFormView view, String[] redColumns) {
        String redColor = "#000000";
        setColumsColor(redColor, view, redColumns);
    }

    /**
     * 批量设置字段颜色
     * @param redColor
     * @param view
     * @param redColumns
     */
    public static void setColumsColor(String redColor, IFormView view, String[] redColumns) {
        // Colours are applied through the grid's "fc" column property on the billentry control,
        // one column at a time.
        EntryGrid grid = (EntryGrid)view.getControl("billentry");
        for (String redColumn : redColumns) {
            grid.setColumnProperty(redColumn, "fc", redColor);
        }
    }

    /**
     * 从字段设置页获取所有负向的列
     * @param billEntity
     * @return
     */
    @SdkDeprecated
    public static String[] getNeedInverseColumns(String billEntity) {
        // 获取所有字段设置
        Map<String, Map<String, Object>> settingMap = ImBillFieldSettingHelper.getSetting(billEntity, "id,bill,entry.field,entry.isinverse");
        // 收集所有需要负向的字段
        Set<String> needInverseColumnSet = new HashSet<>();
        for (Map.Entry<String,Map<String, Object>> fieldSetting : settingMap.entrySet()) {
            Map<String, Object> setting = fieldSetting.getValue();
            // A missing flag counts as not inverse. The set drops duplicate keys, so the returned
            // array holds each key once and in no fixed order.
            Boolean isinverse = (Boolean)setting.get("isinverse");
            if (isinverse != null && isinverse) {
                needInverseColumnSet.add(fieldSetting.getKey());
            }
        }
        return needInverseColumnSet.toArray(new String[0]);
    }
}
