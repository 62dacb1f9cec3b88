/*
 * Opens related records in a new main tab from a form view: adjustment bills, material inventory
 * info, or materials. Each of the three methods follows the same branch. With exactly one id, it
 * opens that record's own form by primary key. Otherwise it opens a list form for the record type,
 * attaching a link-query collection of the given ids when any are supplied. Adjustment bills use a
 * bill show parameter, while the other two use a base-data show parameter and tree-style list
 * forms.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.util.Collection;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;

/**
 * 显示参数工具类
 */
public final class MidwayShowParameterHelper {

    private MidwayShowParameterHelper() {}

    /**
     * 打开调整单
     * @param view 视图
     * @param billIds 调整单id集合
     */
    public static void showAdjustBillList(IFormView view, Collection<Long> billIds) {
        // A single id opens the bill form directly; zero, several or null ids all go to the list
        // branch.
        if (billIds != null && billIds.size() == 1) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("im_adjustbill");
            // The only element of the one-element collection is the primary key of the bill to
            // open.
            billShowParameter.setPkId(billIds.iterator().next());
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(billShowParameter);
        }
        else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The generic list form hosts the adjustment bill, which setBillFormId names as the
            // form being listed.
            listShowParameter.setBillFormId("im_adjustbill");
            // With null or empty ids, no link-query collection is attached, so no id filter is set
            // by this code.
            if (billIds != null && !billIds.isEmpty()) {
                LinkQueryPkIdCollection collection = new LinkQueryPkIdCollection();
                for (Long billId : billIds) {
                    collection.addLinkQueryPkId(billId);
                }
                listShowParameter.setLinkQueryPkIdCollection(collection);
            }
            view.showForm(listShowParameter);
        }
    }

    /**
     * 打开物料库存信息
     * @param view 视图
     * @param pkValues 物料库存信息id集合
     */
    public static void showMaterialInventoryList(IFormView view, Collection<Object> pkValues) {
        if (pkValues != null && pkValues.size() == 1) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("bd_materialinventoryinfo");
            baseShowParameter.setPkId(pkValues.iterator().next());
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(baseShowParameter);
        }
        else {
            ListShowParameter listShowParameter = new ListShowParameter();
            // Material inventory info is listed in a tree list form rather than the generic list
            // used for bills.
            listShowParameter.setFormId("bd_materialtreelist");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId("bd_materialinventoryinfo");
            if (pkValues != null && !pkValues.isEmpty()) {
                LinkQueryPkIdCollection collection = new LinkQueryPkIdCollection();
                for (Object pk : pkValues) {
                    collection.addLinkQueryPkId(pk);
                }
                listShowParameter.setLinkQueryPkIdCollection(collection);
            }
            view.showForm(listShowParameter);
        }
    }

    /**
     * 打开物料
     * @param view 视图
     * @param pkValues 物料id集合
     */
    public static void showMaterialList(IFormView view, Collection<Object> pkValues) {
        if (pkValues != null && pkValues.size() == 1) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("bd_material");
            baseShowParameter.setPkId(pkValues.iterator().next());
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(baseShowParameter);
        }
        else {
            ListShowParameter listShowParameter = new ListShowParameter();
            // Materials use a standard tree list form, with bd_material as the form being listed.
            listShowParameter.setFormId("bd_standardtreelist");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setBillFormId("bd_material");
            if (pkValues != null && !pkValues.isEmpty()) {
                LinkQueryPkIdCollection collection = new LinkQueryPkIdCollection();
                for (Object pk : pkValues) {
                    collection.addLinkQueryPkId(pk);
                }
                listShowParameter.setLinkQueryPkIdCollection(collection);
            }
            view.showForm(listShowParameter);
        }
    }

}
