/*
 * Supplies default values, F7 picker filters and enable rules for the owner and keeper fields of
 * inventory bills, and inbound and outbound fields share the same logic. The default getters route
 * on the type value: "bos_org" resolves through getOrgOwner or the header org, "bd_supplier" and
 * "bd_customer" resolve through the header supplier or customer, and any other type gives null.
 * The F7 hooks read the row's type field and narrow the pick list against the header org. The
 * enable hooks pass the type on to setOwnerFieldEnable or setKeeperOwnerEnable. Defaults ignore
 * rowIndex, so every row gets the same value taken from the header.
 */
package kd.scmc.im.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 采购入库单字段服务：入库与出库方向取值规则相同。
 * 货主为组织时取库存组织按业务组织对应的默认货主，保管者为组织时取库存组织，供应商、客户取单据头的供应商、客户。
 */
@SdkDeprecated
public class PurInInvSchemeService extends AbstractSchemeService {

	public PurInInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public PurInInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public PurInInvSchemeService(IFormView view) {
		super(view);
	}

	@Override
	public Object getDefalutOwner(String type, int rowIndex) {
		return getOwner(type);
	}

	@Override
	public Object getDefalutKeeper(String type, int rowIndex) {
		return getKeeper(type);
	}

	@Override
	public Object getDefalutOutOwner(String type, int rowIndex) {
		return getOwner(type);
	}

	@Override
	public Object getDefalutOutKeeper(String type, int rowIndex) {
		return getKeeper(type);
	}

	protected Object getOwner(String type) {
		// An empty or null type means no owner type has been chosen yet, so no default is
		// produced.
		if (StringUtils.isEmpty(type)) {
			return null;
		}
		// Example: type "bd_supplier" returns the pk of the header supplier, while type "bos_org"
		// goes to getOrgOwner, which subclasses override.
		return "bos_org".equals(type) ? getOrgOwner() : getPartner(type);
	}

	protected Object getKeeper(String type) {
		if (StringUtils.isEmpty(type)) {
			return null;
		}
		// Unlike an owner, a keeper of organisation type is simply the header inventory
		// organisation itself.
		return "bos_org".equals(type) ? getHeadPk("org") : getPartner(type);
	}

	/**
	 * 库存组织的默认货主：有委托核算组织时按业务组织取
	 */
	protected Object getOrgOwner() {
		// Bills whose entity type has no bizorg field pass null instead of reading it.
		DynamicObject bizOrg = MetaDataHelper.isExistField(bill.getDataEntityType(), "bizorg") ? (DynamicObject) this.getValue("bizorg") : null;
		return this.getDefaultOwner((DynamicObject) this.getValue("org"), bizOrg);
	}

	private Object getPartner(String type) {
		switch (type) {
		case "bd_supplier":
			return getHeadPk("supplier");
		case "bd_customer":
			return getHeadPk("customer");
		default:
			// Any type other than supplier or customer gets no default.
			return null;
		}
	}

	/**
	 * 单据头基础资料的主键，单据没有该字段或未录入时为空
	 */
	protected Object getHeadPk(String key) {
		// The metadata check lets this one method serve bill types that lack a supplier or
		// customer field.
		if (!MetaDataHelper.isExistField(bill.getDataEntityType(), key)) {
			return null;
		}
		DynamicObject value = (DynamicObject) this.getValue(key);
		return value == null ? null : value.getPkValue();
	}

	@Override
	public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		// Owner pickers pass true, so an organisation-type owner is limited to the owners of the
		// org.
		setF7Filter(e, (String) this.getValue("ownertype", rowIndex), true);
	}

	@Override
	public void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		setF7Filter(e, (String) this.getValue("keepertype", rowIndex), false);
	}

	@Override
	public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		setF7Filter(e, (String) this.getValue("outownertype", rowIndex), true);
	}

	@Override
	public void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		setF7Filter(e, (String) this.getValue("outkeepertype", rowIndex), false);
	}

	/**
	 * 组织类型的货主只能选库存组织的货主，保管者只能选库存组织；未录入库存组织时提示并取消选择
	 */
	private void setF7Filter(BeforeF7SelectEvent e, String type, boolean isOwner) {
		// With no type chosen, the picker opens without a filter.
		if (StringUtils.isEmpty(type)) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getValue("org");
		// With no inventory organisation there is nothing to filter by, so the user gets a tip and
		// the selection is cancelled before the list opens.
		if (org == null) {
			this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
			e.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Stays null for supplier and customer types, so those lists get no extra filter from this
		// method.
		QFilter filter = null;
		if ("bos_org".equals(type)) {
			if (isOwner) {
				List<Object> ownerList = this.getOwnerList(org);
				filter = new QFilter("id", "in", ownerList);
				showParameter.setCustomParam("orgFuncId", "10");
			} else {
				// A keeper of organisation type can only be the header org itself.
				filter = new QFilter("id", "=", org.getPkValue());
			}
		}
		showParameter.getListFilterParameter().setFilter(filter);
	}

	@Override
	public void setOwnerEnable(int rowIndex) {
		// Each enable pair reads the type either from the model by row index or from the row
		// entity, then delegates; both overloads must use the same field keys.
		this.setOwnerFieldEnable(rowIndex, (String) this.getValue("ownertype", rowIndex), "owner");
	}

	@Override
	public void setOwnerEnable(RowDataEntity row) {
		this.setOwnerFieldEnable(row.getRowIndex(), row.getDataEntity().getString("ownertype"), "owner");
	}

	@Override
	public void setOutOwnerEnable(int rowIndex) {
		this.setOwnerFieldEnable(rowIndex, (String) this.getValue("outownertype", rowIndex), "outowner");
	}

	@Override
	public void setOutOwnerEnable(RowDataEntity row) {
		this.setOwnerFieldEnable(row.getRowIndex(), row.getDataEntity().getString("outownertype"), "outowner");
	}

	@Override
	public void setKeeperEnable(int rowIndex) {
		this.setKeeperOwnerEnable(rowIndex, (String) this.getValue("keepertype", rowIndex), "keeper");
	}

	@Override
	public void setKeeperEnable(RowDataEntity row) {
		this.setKeeperOwnerEnable(row.getRowIndex(), row.getDataEntity().getString("keepertype"), "keeper");
	}

	@Override
	public void setOutKeeperEnable(int rowIndex) {
		this.setKeeperOwnerEnable(rowIndex, (String) this.getValue("outkeepertype", rowIndex), "outkeeper");
	}

	@Override
	public void setOutKeeperEnable(RowDataEntity row) {
		this.setKeeperOwnerEnable(row.getRowIndex(), row.getDataEntity().getString("outkeepertype"), "outkeeper");
	}
}
