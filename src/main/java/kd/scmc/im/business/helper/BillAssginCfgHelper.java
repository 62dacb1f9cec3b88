/*
 * Applies value-assignment configurations to the open bill when a field changes. A trigger ceiling
 * is read from im_invdbparam (1000 when no row matches), and nothing happens once the trigger
 * count is above it. Otherwise AssignCfgHelper.triggerByField returns values keyed by target row,
 * each row is written through its own RowDataModel, and billentry is refreshed once at the end.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 单据取值方案帮助类
 * 
 *
 */
public class BillAssginCfgHelper {
	/**
	 * 字段值改变时，根据取值方案按触发字段给单据赋值
	 * 
	 * @param view            表单
	 * @param e               属性改变事件参数
	 * @param triggerField    触发字段
	 * @param assignCfgCount  已触发取值方案次数，小于0时从页面缓存读取
	 */
	public static void assginCfgWithPropertyChange(IFormView view, PropertyChangedArgs e, String triggerField, int assignCfgCount) {
		// 触发上限
		int triggerLimit = 1000;
		DynamicObject triggerLimitCfg = QueryServiceHelper.queryOne("im_invdbparam", "key, value",
                new QFilter("key", "=", "assigncfgTriggerLim").toArray());
		if(triggerLimitCfg != null) {
			triggerLimit =  Integer.parseInt(triggerLimitCfg.getString("value"));
		}
		
		// 参数小于0时从页面缓存读取已触发次数
		if(assignCfgCount < 0) {
			String cfgCount = view.getPageCache().get("assignCfgCount");
			// A missing cache entry counts as zero triggers.
			assignCfgCount = cfgCount == null ? 0 : Integer.parseInt(cfgCount);
		}
		
		// Only a count strictly above the limit stops the work. With the default limit of 1000, a
		// count of 1000 still assigns and then shows the tip below, while 1001 returns at once.
		if(assignCfgCount > triggerLimit) {
			return;
		}
		
		// The trigger runs once per entry in the change set, each time against the whole bill
		// entity rather than the changed row alone.
		for (ChangeData changeData : e.getChangeSet()) {
			changeData.getRowIndex();

			IDataModel bill = view.getModel();
			DynamicObject trgEntity = bill.getDataEntity(true);
			String entityNumber = bill.getDataEntityType().getName();
			
			Map<DynamicObject, Map<String, Object>> map = AssignCfgHelper.triggerByField(entityNumber, trgEntity, triggerField);
			if (ObjectUtils.isNotEmpty(map)) {
				for (Map.Entry<DynamicObject, Map<String, Object>> entry : map.entrySet()) {
					DynamicObject dym = entry.getKey();
					String entryName = dym.getDataEntityType().getName();
					// Binding to the returned row's entity name and row context makes each
					// setValue target that exact row.
					RowDataModel rowDataModel = new RowDataModel(entryName, bill);
					rowDataModel.setRowContext(dym);
					bill.beginInit();
					Map<String, Object> updateFields = entry.getValue();
					for (Map.Entry<String, Object> updateField : updateFields.entrySet()) {
						rowDataModel.setValue(updateField.getKey(), updateField.getValue());
					}
					bill.endInit();
				}
			}
		}
		view.updateView("billentry");
		
		// 达到上限提示
		if(assignCfgCount == triggerLimit) {
			view.showTipNotification(
					 ResManager.loadKDString("根据字段触发单据取值已达上限{0}，后续将不根据字段触发单据取值。","ImApplyBillPropChanged_5", "scmc-im-formplugin", new Object[] {triggerLimit}));
		}
	}
}
