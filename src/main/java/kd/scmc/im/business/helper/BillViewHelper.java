/*
 * Helpers for an IFormView that refresh header fields, entry rows or single cells on the client,
 * read the selected rows of an entry grid, and lock or unlock the price and amount cells of a row.
 * The public methods pass each field key through a private guard before asking the view to refresh
 * it. The guard skips keys that have no control on the form, and, for entry cells, keys that
 * MetaDataHelper does not find on that entry.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class BillViewHelper {

    /**
     * Refreshes each given header key in turn; keys without a control are skipped silently by the
     * private overload.
     */
    public static void updateView(IFormView view, String... parm) {
        for (String s : parm) {
            updateView(view, s);
        }
    }


    @SdkDeprecated
    public static void updateViewRow(IFormView view, int index, String entryField) {
        // If the grid has stopped cell updates, the whole row refresh is skipped.
        EntryGrid entryGrid = view.getControl(entryField);
        if(entryGrid.isStopUpdateCell())
            return;
        IDataModel model = view.getModel();
        // Every field declared on the entry's entity type is refreshed, so the row is redrawn in
        // full.
        final Map<String, EntityType> type = model.getDataEntityType().getAllEntities();
        final EntityType entityType = type.get(entryField);
        final Map<String, IDataEntityProperty> map = entityType.getFields();
        for (final Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
            final String key = field.getKey();
            updateViewCell(view, index, entryField, key);
        }
    }

    @SdkDeprecated
    public static void updateViewRow(IFormView view, int index,int parentIndex, String entryField) {
        IDataModel model = view.getModel();
        final Map<String, EntityType> type = model.getDataEntityType().getAllEntities();
        final EntityType entityType = type.get(entryField);
        final Map<String, IDataEntityProperty> map = entityType.getFields();
        for (final Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
            final String key = field.getKey();
            if(MetaDataHelper.isExistField(model, entryField, key) && !CommonUtils.isNull(view.getControl(key))) {
                view.updateView(key, index,parentIndex);
            }
        }
    }

    @SdkDeprecated
    public static void updateViewField(IFormView view, int index, String entryField, String... parm) {
        for (String field : parm) {
            updateViewCell(view, index, entryField,field);
        }
    }

    /**
     * @desc    获取单据体的焦点行索引
     * @param   entry   单据体标识
     * @return  int[]   焦点行索引
     * */
    @SdkDeprecated
    public static int[] getCurrentRowIndexs(IFormView view, String entry){
        // A null view yields an empty array rather than an exception.
        if (null == view) {
            return new int[0];
        }
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Selection is read from the client-side entry state, so it reflects what the user has
        // selected in the grid.
        return proxy.getEntryState(entry).getSelectedRows();
    }


    private static void updateViewCell(IFormView view, int index, String entryField,String key) {
        IDataModel model = view.getModel();
        // Both checks must pass before refreshing a cell, so unknown keys are ignored rather than
        // sent to the view.
        if (MetaDataHelper.isExistField(model, entryField, key) && !CommonUtils.isNull(view.getControl(key))) {
            view.updateView(key, index);
        }
    }

    private static void updateView(IFormView view, String key) {
        if (!CommonUtils.isNull(view.getControl(key)))  {
            view.updateView(key);
        }
    }

    /**
     * 行初始化价格列，税价合计列的可修改状态
     *
     * @param row
     * @param view
     */
    @SdkDeprecated
    public static void initPriceEnable(RowDataEntity row, IFormView view) {
        DynamicObject entry = row.getDataEntity();
        int rowIndex = row.getRowIndex();
        Boolean inputAmount = (Boolean) view.getModel().getValue("inputamount");
        Boolean isPresent = entry.getBoolean("ispresent");
        // A gift row ("ispresent") locks both cells. Otherwise exactly one of price and amount is
        // editable: with inputamount true, price is locked and amount is open; with false, the
        // reverse.
        view.setEnable(isPresent ? false : !inputAmount, rowIndex, "price");
        view.setEnable(isPresent ? false : inputAmount, rowIndex, "amount");
    }

}
