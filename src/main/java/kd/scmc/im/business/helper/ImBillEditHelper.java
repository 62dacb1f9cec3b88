/*
 * Supplies edit-time handling for inventory bills. It narrows F7 lookup lists for warehouses,
 * locations and departments, enables the location cell of a row from the chosen warehouse, and
 * checks that the main business org is filled before another org-bound F7 opens. Instance methods
 * use the view given to the constructor to show tips and toggle cells; the static methods take the
 * view or list parameter as arguments. Department filtering reads an "orgRelation" map from the
 * list's custom params and gathers allowed ids from org relations, the org itself and the
 * operator's departments. It then sets an "in" filter and removes the map.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.helper.InvDbParamHelper;
import kd.scmc.im.utils.CommonUtils;

public class ImBillEditHelper {

	/**
	 * Form whose tip notifications and cell enablement the instance methods drive; set once in the
	 * constructor.
	 */
	private IFormView view;

	public ImBillEditHelper(IFormView view) {
		this.view = view;
	}

	/**
	 * 仓库过滤
	 * 
	 * @param e
	 * @param showParameter
	 * @param bill
	 */
	public void warehouseSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill) {
		// Without an org there is nothing to isolate warehouses by, so the lookup is cancelled
		// with a prompt instead of opening unfiltered.
		DynamicObject org = (DynamicObject) bill.getValue("org");
		if (org == null) {
			view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
			e.setCancel(true);
			return;
		}
		// The current billentry row is passed to the isolation helper so the filter can depend on
		// that row's values.
		int rowIdx = bill.getEntryCurrentRowIndex("billentry");
		DynamicObject row = (DynamicObject) bill.getEntryRowEntity("billentry", rowIdx);
		// 获取单据类型
		String formId = bill.getDataEntityType().getName();
		String warehouse = e.getProperty().getName();
		// 检验单质检对照仓库的唯一性过滤
		if ("im_invinspectbill".equals(formId) && ("qualifiedwarehouse".equals(warehouse) || "unqualifiedwarehouse".equals(warehouse))) {
			// On inspection bills the qualified and unqualified warehouse fields follow the same
			// isolation rule as the plain "warehouse" field, so the field name handed on is
			// rewritten to "warehouse".
			warehouse = "warehouse";
		}
		WareHouseIsolateHelper.setWarehouseQFilterByDataCtrl(org.getLong("id"), showParameter, formId, row, warehouse);
	}

	/**
	 *  库位过滤
	 *
	 * @param e
	 * @param showParameter
	 * @param bill
	 * @param rowIndex
	 * @param field
	 */
	 public void locationSelect(BeforeF7SelectEvent e, ListShowParameter showParameter, IDataModel bill, int rowIndex,String field) {
		// Reads the warehouse from the given field at rowIndex; a location filter needs a
		// warehouse, so an empty one cancels the lookup with a prompt.
		DynamicObject warehouse = (DynamicObject) bill.getValue(field,rowIndex);
		if (null == warehouse) {
			view.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getSELECT_WAREHOUSE()));
			e.setCancel(true);
		} else {
			QFilter qFilter1 = WarehouseHelper.buildLocationQFilter(warehouse);
			showParameter.getListFilterParameter().setFilter(qFilter1);
		}
	}

	 /**
	  * 根据明细record获取库位id
	  * @param locationCol
	  * @return
	  */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
		// Returns an empty list for a null or empty collection; otherwise each record must hold a
		// "location" whose primary key converts through its string form to a Long.
		List<Long> ids = new ArrayList<>();
		if(locationCol!=null && locationCol.size()!=0){
			for (DynamicObject objectDym : locationCol) {
				DynamicObject location = objectDym.getDynamicObject("location");
				ids.add(Long.valueOf(location.getPkValue().toString()));
			}
			return ids;

		}
		return ids;
	}


	 //===================================================需求开发仓库和库位锁定逻辑==========================================
	 /**
	  *
	  * 仓库带出时更新是否启用库位属性
	  * @param location
	  * @param warehouse 仓库对象
	  * @param rowindex 行号
	  */
	public void updateEnableLocation(String location, DynamicObject warehouse, int rowindex) {
		// The location cell on the row is enabled only when a warehouse is set and its
		// isopenlocation flag is true; a missing warehouse or isopenlocation=false locks it.
		if (!CommonUtils.isNull(warehouse)) {
			boolean isopenlocation = warehouse.getBoolean("isopenlocation");
			view.setEnable(isopenlocation, rowindex, new String[]{location});
		}else{
			view.setEnable(false, rowindex, new String[]{location});
		}
	}



	/**
	 * 关于组织的基础资料f7是否允许选择的判断<br/>
	 * <ol>
	 * <li>得到单据类型对应的元数据，进而得到该元数据的主业务组织；</li>
	 * <li>如果主业务组织是空，直接返回true可选择；</li>
	 * <li>如果当前待判断的组织字段(fieldKey)是主业务组织，则直接返回true可选择；</li>
	 * <li>其他情况，从model里面把主业务组织的值取出来，如果为空，则返回false不能选择；</li>
	 * <li>其他情况，返回true可选择。</li>
	 * </ol>
	 * 
	 * @param view
	 * @param bill
	 * @param fieldKey
	 * @return
	 */
	public static boolean isMainOrgByF7(IFormView view, IDataModel bill, String fieldKey) {
		// The bill's entity type must be a MainEntityType, or this cast fails.
		MainEntityType entityType = (MainEntityType) bill.getDataEntityType();
		String mainOrg = entityType.getMainOrg();
		// An entity with no declared main org puts no restriction on any F7.
		if (mainOrg == null) {
			return true;
		}

		// The property is used only for its display name in the prompt below.
		DynamicProperty orgProp = entityType.getProperty(mainOrg);
		// Blocks only when the field is not the main org itself and the main org is still empty;
		// for example, main org "org", fieldKey "dept", org empty gives a tip naming the org field
		// and false.
		if (!mainOrg.equals(fieldKey) && bill.getValue(mainOrg) == null) {
			view.showTipNotification(ResManager.loadKDString("请选择{0}。", "IM-W-068466", "scmc-im-business",
					new Object[] { orgProp.getDisplayName() }));
			return false;
		}
		return true;
	}
	/**
	 * 按照库存参构和仓库关联组织过滤部门
	 * @param showParameter
	 * @param dataEntity
	 * @param fieldKey
	 */
	public static void beforeDept(ListShowParameter showParameter,DynamicObject dataEntity,String fieldKey){
		// When the DeptSelect parameter is true, the department list is left unfiltered.
		boolean deptSelect = InvDbParamHelper.isInvDbParamValueTrue("DeptSelect");
		// 库存参构
		if (deptSelect) {
			return;
		}
		Map<String, Object> customParams = showParameter.getCustomParams();
		Map<String, Object> orgRelation = (Map<String, Object>) customParams.get("orgRelation");
		// With no orgRelation map supplied by the caller, the list is left as is.
		if (orgRelation == null) {
			return;
		}
		// 业务组织字段
		String bizOrgFiled = (String) orgRelation.get("orgnumber");
		// 业务组织id
		Long orgPkId = (Long) orgRelation.get("orgpkid");
		// Loads the org row to learn whether it is an administrative unit.
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, fisadministrative", new QFilter[]{new QFilter("id", "=", orgPkId)});
		// A zero id or a missing org row skips all filtering and leaves orgRelation in the custom
		// params.
		if (orgPkId != 0L && org!=null) {
			Set<Long> orgSet = new HashSet<>();
			// 向下查找的关系类型编码
			String relationTypeNumber = String.valueOf(orgRelation.get("number"));
			// 直接的视图方案
			String directType = String.valueOf(orgRelation.get("directtype"));
			// 限定起始点类型
			String fromType = String.valueOf(orgRelation.get("fromtype"));
			// 限定终点类型
			String toType = String.valueOf(orgRelation.get("totype"));
			OrgRelationParam param = new OrgRelationParam();
			param.setOrgId(orgPkId);
			param.setNumber(relationTypeNumber);
			param.setToViewType(toType);
			param.setFromViewType(fromType);
			param.setDirectViewType(directType);

			// Ids of the orgs reached from orgPkId through the given relation type and view types.
			List<Long> subDeptIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
			// Pairs each department field with the org field it depends on.
			Map<String, String> relationField = new HashMap(8);
			relationField.put("dept", "org");
			relationField.put("outdept", "outorg");
			relationField.put("bizdept", "bizorg");
			relationField.put("applydept", "org");
			// subDeptIds, 没有下级部门
			if (CollectionUtils.isEmpty(subDeptIds)) {
				// With no related orgs, filtering goes on only when the relation's org field is
				// the one paired with fieldKey. applydept, and bizdept on the listed bill types,
				// return unfiltered. Other cases continue with only the org itself and operator
				// departments, so orgSet may end up empty.
				if (bizOrgFiled.equals(relationField.get(fieldKey))) {
					// 申请部门特殊处理-申请部门不按库存上下级参构校验，按仓库范围过滤
					if("applydept".equals(fieldKey)){
						return;
					}
					// 实际业务部门特殊处理
					if("bizdept".equals(fieldKey)){
						String entityName = dataEntity.getDataEntityType().getName();
						List<String> entityTypeList =  InvBizDataCtrlHelper.getEntityTypeList(entityName);
						// 生产入库单、生产领料出库单、其他入库单、其他出库单、形态转换单校验单据的实际业务部门时不按库存上下级参构校验，按仓库范围过滤
						if (entityTypeList.contains("im_productinbill") || entityTypeList.contains("im_materialreqoutbill")
								|| entityTypeList.contains("im_otherinbill") || entityTypeList.contains("im_otheroutbill")
								|| entityTypeList.contains("im_adjustbill")) {
							return;
						}
					}
				} else {
					return;
				}
			} else {
				orgSet.addAll(subDeptIds);
			}

			// 【库存组织】本身
			boolean fisadministrative = org.getBoolean("fisadministrative");
			// The org itself is selectable only when it is administrative, that is, usable as a
			// department.
			if (fisadministrative) {
				orgSet.add(org.getLong("id"));
			}
			// 【业务员/领用人所在部门】
			List<Long> operatorDeptList = getOperatorDept(dataEntity, fieldKey);
			if (CollectionUtils.isNotEmpty(operatorDeptList)) {
				orgSet.addAll(operatorDeptList);
			}

			// Sets an id "in" filter over every collected org.
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgSet));
			// The relation map is removed once it has been turned into the id filter.
			customParams.remove("orgRelation");
		}
	}


	/**
	 * 【业务员/领用人所在部门】
	 * @param dataEntity
	 * @param fieldKey
	 * @return
	 */
	private static List<Long> getOperatorDept(DynamicObject dataEntity, String fieldKey) {
		String entityName = dataEntity.getDataEntityType().getName();
		// A userId left at 0 means no user applies, and an empty list is returned.
		Long userId = 0L;
		if ("dept".equals(fieldKey)) {
			// 部门为业务员所在部门
			DynamicObject operator = dataEntity.getDynamicObject("operator");
			if (operator != null) {
				// The operator must carry an operatorid, whose primary key is read as a Long user
				// id.
				userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
			}
		} else if ("bizdept".equals(fieldKey)) {
			// 实际业务部门为业务员所在部门
			List<String> entityTypeList =  InvBizDataCtrlHelper.getEntityTypeList(entityName);
			// 采购入库单、采购退料单、销售出库单
			if (entityTypeList.contains("im_purinbill") ||
					"im_purreceivebill".equals(entityName) ||
					"im_saloutbill".equals(entityName)) {
				DynamicObject operator = dataEntity.getDynamicObject("bizoperator");
				if (operator != null) {
					userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
				}
			}
			// 生产领料出库单
			if (entityTypeList.contains("im_materialreqoutbill")) {
				DynamicObject requser = dataEntity.getDynamicObject("requser");
				if (requser != null) {
					userId = (Long) requser.getPkValue();
				}
			}
		} else if ("applydept".equals(fieldKey)){
			// 申请部门为申请人所在部门（申请单模板）
			List<String> entityTypeList =  InvBizDataCtrlHelper.getEntityTypeList(entityName);
			if(entityTypeList.contains("im_applybilltpl")){
				DynamicObject applyuser = dataEntity.getDynamicObject("applyuser");
				if (applyuser != null) {
					userId = (Long) applyuser.getPkValue();
				}
			}
		} else if ("outdept".equals(fieldKey)) {
			// 调出部门为调出人所在部门
			if ("im_transdirbill".equals(entityName)){
				DynamicObject outoperator = dataEntity.getDynamicObject("outoperator");
				if (outoperator != null) {
					userId = (Long) outoperator.getDynamicObject("operatorid").getPkValue();
				}
			}
		}
		List<Long> operatorDeptList = new ArrayList<>(8);
		if (userId != 0L) {
			// One lookup of the chosen user's departments fills the result.
			operatorDeptList.addAll(UserServiceHelper.getUserDepartments(userId, false, false));
		}
		return operatorDeptList;
	}
}
