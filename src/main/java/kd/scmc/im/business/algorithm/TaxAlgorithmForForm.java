/*
 * Runs the inherited tax algorithm against a live form's data model and then refreshes the form.
 * calByChange is the entry point for a property-changed event. It puts the model in init mode and
 * recalculates either each changed entry row or the header. It clears fields that failed numeric
 * validation, leaves init mode, refreshes the changed rows or the whole entry grid, and shows the
 * collected errors. Entry-row writes go through setValue(key, value, i), which checks BigDecimal
 * values and records failing keys and messages in errorMsg and clearKeys; calByChange then reads
 * both to clear fields and report.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.utils.BigDecimalUtils;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 单据视图界面的税算法类。
 */
@SdkDeprecated
public class TaxAlgorithmForForm extends AbstractTaxAlgorithm {

    protected static Log log = LogFactory.getLog(TaxAlgorithmForForm.class);

    protected IFormView view;
    protected IDataModel model;

    /**
     * Collects one line per failed numeric check made by setValue(key, value, i); calByChange
     * treats any content as an error state.
     */
    private StringBuilder errorMsg = new StringBuilder();
    /**
     * Keys of fields whose written value failed the numeric check; calByChange sets these to null
     * on affected rows.
     */
    private Set<String> clearKeys = new HashSet<>(16);

    /**
     * 根据字段的变化重新计算字段的值。
     * 
     * 逻辑：<br>
     * 1、表体字段变化时，按变化的行逐行计算；<br>
     * 2、表头字段变化时，按表头字段计算；<br>
     * 3、校验有误时清空出错字段，并提示错误信息。<br>
     * 
     * @param e:
     *            字段变化信息
     */
    public void calByChange(PropertyChangedArgs e) {

        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        boolean hasChange = false;
        // The field is checked against billentry first, so a name found there is handled per row
        // even if the header has a field with the same name.
        boolean isEntryKey = MetaDataHelper.isExistField(model, "billentry", fieldName);

        try {
            // Every write made during recalculation happens between beginInit and endInit; endInit
            // sits in finally, so the model leaves init mode even when a calculation throws.
            model.beginInit();

            if (isEntryKey) {
                for (int i = 0; i < valueSet.length; i++) {

                    int rowIndex = valueSet[i].getRowIndex();

                    // calByEntryChange is the left operand, so it runs for every changed row; with
                    // hasChange on the left, the || would short-circuit and skip the remaining
                    // rows once one had changed.
                    hasChange = calByEntryChange(fieldName, rowIndex) || hasChange;

                    // Once any error has been recorded, every key in clearKeys is nulled on the
                    // row just processed.
                    if (errorMsg != null && errorMsg.length() != 0) {
                        for (String clearKey : clearKeys) {
                            model.setValue(clearKey, null, rowIndex);
                        }
                    }
                }
            } else if (MetaDataHelper.isExistField(model, fieldName)) {

                for (int i = 0; i < valueSet.length; i++) {

                    // A header change is recalculated once per ChangeData entry, always for the
                    // same field name.
                    boolean hasCal = calByChange(fieldName);

                    if (hasCal) {

                        // A header recalculation can write to every row, so the failing keys are
                        // cleared across all rows rather than just one.
                        int entrySize = getEntrySize();
                        for (int j = 0; j < entrySize; j++) {
                            if (errorMsg != null && errorMsg.length() != 0) {
                                for (String clearKey : clearKeys) {
                                    model.setValue(clearKey, null, j);
                                }
                            }
                        }

                        hasChange = true;
                    }
                }
            }
        } finally {

            model.endInit();

            if (hasChange) {

                // Only the rows named in the change set are redrawn for an entry change; a header
                // change redraws the whole billentry grid.
                if (isEntryKey) {
                    // 表体字段变化时只刷新变化的行
                    for (ChangeData changeData : valueSet) {
                        BillViewHelper.updateViewRow(view, changeData.getRowIndex(), "billentry");
                    }
                } else {
                    BillViewHelper.updateView(view, "billentry");
                }
            }
        }
        // This runs after the finally block, so the notification is shown only when no exception
        // escaped the recalculation.
        if (errorMsg != null && errorMsg.length() != 0) {
            view.showErrorNotification(errorMsg.toString());
        }
    }

    public TaxAlgorithmForForm(IFormView view) {
        this.view = view;
        // The model is taken from the view once; all reads and writes below use this model.
        this.model = view.getModel();
        initPrecision();
    }

    @Override
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    @Override
    public void setValue(String key, Object value, int i) {

        // 数值校验不通过时，记录错误信息及需清空的字段
        if (value instanceof BigDecimal) {

            // A non-null tip means the value failed the check. The key is remembered and the
            // message is appended with a newline. The value is still written below, and clearing
            // happens later in calByChange.
            String errorTip = BigDecimalUtils.getBigDecimalErrorTip(model, (BigDecimal) value, key, i);
            if (errorTip != null) {
                clearKeys.add(key);
                errorMsg.append(errorTip).append("\n");
            }
        }

        // Entry values are set on the row entity itself, while header values go through
        // model.setValue.
        DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", i);
        entryRowEntity.set(key, value);
    }

    @Override
    public Object getValue(String key) {
        return model.getValue(key);
    }

    @Override
    public Object getValue(String key, int i) {
        DynamicObject entryRowEntity = model.getEntryRowEntity("billentry", i);
        return entryRowEntity.get(key);
    }

    @Override
    protected int getEntrySize() {

        DynamicObjectCollection billEntry = model.getEntryEntity("billentry");
        return billEntry.size();
    }

    @Override
    protected String getEntityName() {
        return model.getDataEntityType().getName();
    }
}
