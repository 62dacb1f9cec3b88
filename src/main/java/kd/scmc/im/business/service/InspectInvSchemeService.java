/*
 * Supplies default values, selection-list filters and field enabling for the owner, keeper,
 * out-owner and out-keeper columns of an inspection bill's entry rows, choosing the behavior from
 * each row's type value "bos_org", "bd_customer" or "bd_supplier". For the organization type,
 * defaults come from the header "org" and the row's "entryreqorg" through base-class helpers. For
 * the customer and supplier types, the id is read from the source bill that the first entry row
 * points to, through getSrcBillFiled. The F7 hooks narrow or cancel a selection list before it
 * opens, and the enable hooks switch row fields on or off. The three constructors pass nothing, a
 * bill or a view to AbstractSchemeService, whose getValue, getBill and getView every method here
 * reads from.
 */
package kd.scmc.im.business.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class InspectInvSchemeService extends AbstractSchemeService {
	/**
	 * Source bill entity numbers from which getSrcBillFiled is allowed to load a customer; the set
	 * is static, so all instances share it.
	 */
	private static Set<String> INSPECT_BILL_TYPES = new HashSet<>(Arrays.asList(new String[] { "sm_delivernotice", "sm_returnapply" })); //销售发货单、销售退货申请单

	public InspectInvSchemeService() {
		super();
	}

	public InspectInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public InspectInvSchemeService(IFormView view) {
		super(view);
	}

	/**
	 * An empty or unrecognized type returns null. For "bos_org" the row must have a requesting
	 * org, or null is returned before the header org is read; otherwise the base-class
	 * getDefaultOwner combines the header org and the requesting org. Customer and supplier types
	 * take the id from the source bill, so a "bd_customer" row on a bill whose first entry came
	 * from "sm_delivernotice" gets that notice's customer id.
	 */
	@Override
	public Object getDefalutOwner(String type, int rowIndex) {
		Long owner = null;
		if (StringUtils.isEmpty(type)) {
			return owner;
		}
		switch (type) {
		case "bos_org":
			DynamicObject reqOrg = (DynamicObject) this.getValue("entryreqorg", rowIndex);
			if (reqOrg == null) {
				return owner;
			}
			DynamicObject orgDyc = (DynamicObject) this.getValue("org");
			owner = this.getDefaultOwner(orgDyc, reqOrg);
			break;
		case "bd_customer":
			owner = this.getSrcBillFiled("customer");
			break;
		case "bd_supplier":
			owner = this.getSrcBillFiled("supplier");
			break;
		}
		return owner;
	}

	/**
	 * For "bos_org" the keeper is the header org's own primary key, cast to Long, or null when no
	 * org is set. Customer and supplier types resolve through the source bill exactly as the owner
	 * does.
	 */
	@Override
	public Object getDefalutKeeper(String type, int rowIndex) {
		Long keeperId = null;
		if (StringUtils.isEmpty(type)) {
			return keeperId;
		}
		switch (type) {
		case "bos_org":
			DynamicObject org = (DynamicObject) this.getValue("org");
			if (org != null) {
				keeperId = (Long) org.getPkValue();
			}
			break;
		case "bd_customer":
			keeperId = this.getSrcBillFiled("customer");
			break;
		case "bd_supplier":
			keeperId = this.getSrcBillFiled("supplier");
			break;
		}
		return keeperId;
	}

	/**
	 * Follows the same branches as getDefalutOwner for the outgoing side; the result is declared
	 * Object, but every branch yields a Long or null.
	 */
	@Override
	public Object getDefalutOutOwner(String type, int rowIndex) {
		Object outOwnerId = null;
		if (StringUtils.isEmpty(type)) {
			return outOwnerId;
		}
		switch (type) {
		case "bos_org":
			DynamicObject reqOrg = (DynamicObject) this.getValue("entryreqorg", rowIndex);
			if (reqOrg == null) {
				return outOwnerId;
			}
			DynamicObject orgDyc = (DynamicObject) this.getValue("org");
			outOwnerId = this.getDefaultOwner(orgDyc, reqOrg);
			break;
		case "bd_customer":
			outOwnerId = this.getSrcBillFiled("customer");
			break;
		case "bd_supplier":
			outOwnerId = this.getSrcBillFiled("supplier");
			break;
		}
		return outOwnerId;
	}

	/**
	 * Follows the same branches as getDefalutKeeper for the outgoing keeper: the header org's key
	 * for "bos_org", the source bill's customer or supplier otherwise.
	 */
	@Override
	public Object getDefalutOutKeeper(String type, int rowIndex) {
		Long outKeeperId = null;
		if (StringUtils.isEmpty(type)) {
			return outKeeperId;
		}
		switch (type) {
		case "bos_org":
			DynamicObject org = (DynamicObject) this.getValue("org");
			if (org != null) {
				outKeeperId = (Long) org.getPkValue();
			}
			break;
		case "bd_customer":
			outKeeperId = this.getSrcBillFiled("customer");
			break;
		case "bd_supplier":
			outKeeperId = this.getSrcBillFiled("supplier");
			break;
		}
		return outKeeperId;
	}

	/**
	 * An empty owner type returns at once and leaves the list untouched. All three known types
	 * need a header org; without one, a NO_ORG tip is shown and the event is cancelled so the list
	 * does not open. For "bos_org" the list is limited to the ids from getOwnerList for that org,
	 * and "orgFuncId" is passed to the list as a custom parameter.
	 */
	@Override
	public void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter f = null;
		String type = (String) this.getValue("ownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			List<Long> ownerList = this.getOwnerList((Long) org.getPkValue());
			f = new QFilter("id", "in", ownerList);
			showParameter.setCustomParam("orgFuncId", "10");
			break;
		case "bd_customer":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		}

		// Reached by any nonempty type that was not cancelled; for customer, supplier or
		// unrecognized types f is still null here.
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Only the customer and supplier types cancel when no header org is set; "bos_org" always
	 * builds a filter.
	 */
	@Override
	public void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String type = (String) this.getValue("keepertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			// With no header org, the filter compares id to null rather than cancelling the
			// selection.
			f = new QFilter("id", "=", org == null ? null : org.getPkValue());
			break;
		case "bd_customer":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Follows setOwnerF7Select with the row's "outownertype", but passes no custom parameter to
	 * the list.
	 */
	@Override
	public void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String type = (String) this.getValue("outownertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			List<Long> ownerList = this.getOwnerList((Long) org.getPkValue());
			f = new QFilter("id", "in", ownerList);
			break;
		case "bd_customer":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Follows setKeeperF7Select with the row's "outkeepertype": "bos_org" restricts the list to
	 * the header org's id, and the other two types need a header org.
	 */
	@Override
	public void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String type = (String) this.getValue("outkeepertype", rowIndex);
		if (StringUtils.isEmpty(type)) {
			return;
		}
		QFilter f = null;
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			f = new QFilter("id", "=", org == null ? null : org.getPkValue());
			break;
		case "bd_customer":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		case "bd_supplier":
			if (org == null) {
				this.getView()
						.showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				e.setCancel(true);
				return;
			}
			break;
		}
		showParameter.getListFilterParameter().setFilter(f);
	}

	/**
	 * Reads the type through getValue for the row index, then lets the base-class
	 * setKeeperOwnerEnable act on the "outkeeper" field.
	 */
	@Override
	public void setOutKeeperEnable(int rowIndex) {
		String outKeeperType = (String) this.getValue("outkeepertype", rowIndex);
		this.setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");
	}

	/**
	 * Takes the type from the row's own data entity instead of through getValue; the row index is
	 * still needed to address the field on the view.
	 */
	@Override
	public void setOutKeeperEnable(RowDataEntity row) {
		DynamicObject entry = (DynamicObject) row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("outkeepertype");
		this.setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
	}

	@Override
	public void setOutOwnerEnable(int rowIndex) {
		String outOwnerType = (String) this.getValue("outownertype", rowIndex);
		this.setOutOwnerEnable(rowIndex, outOwnerType);
	}

	@Override
	public void setOutOwnerEnable(RowDataEntity row) {
		DynamicObject entry = (DynamicObject) row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String outOwnerType = entry.getString("outownertype");
		this.setOutOwnerEnable(rowIndex, outOwnerType);
	}

	/**
	 * An empty type disables "outowner", and any of the three known types enables it. Any other
	 * nonempty value leaves the field's enabled state as it was.
	 */
	private void setOutOwnerEnable(int rowIndex, String outOwnerType) {
		if (StringUtils.isEmpty(outOwnerType)) {
			this.getView().setEnable(false, rowIndex, new String[] { "outowner" });
			return;
		}
		switch (outOwnerType) {
		case "bos_org":
		case "bd_customer":
		case "bd_supplier":
			this.getView().setEnable(true, rowIndex, new String[] { "outowner" });
			break;
		}
	}

	/**
	 * Delegates to the same base helper as the out-keeper methods, targeting the "keeper" field.
	 */
	@Override
	public void setKeeperEnable(int rowIndex) {
		String keeperType = (String) this.getValue("keepertype", rowIndex);
		this.setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
	}

	@Override
	public void setKeeperEnable(RowDataEntity row) {
		DynamicObject entry = (DynamicObject) row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("keepertype");
		this.setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
	}

	/**
	 * Unlike the keeper methods, owner enabling goes through the base-class setOwnerFieldEnable.
	 */
	@Override
	public void setOwnerEnable(int rowIndex) {
		String ownerType = (String) this.getValue("ownertype", rowIndex);
		this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
	}

	@Override
	public void setOwnerEnable(RowDataEntity row) {
		DynamicObject entry = (DynamicObject) row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("ownertype");
		this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
	}

	/**
	 * Returns null for an empty field name, a bill with no "billentry" rows, a first row without a
	 * source id or entity, or a field and entity pair that is not allowed. Example: fieldName
	 * "supplier" with first-row srcbillentity "im_purreceivebill" and srcbillid 1001 loads that
	 * receipt with "id,supplier" and returns its supplier's key; the same row asked for "customer"
	 * returns null without a query.
	 */
	private Long getSrcBillFiled(String fieldName) {
		Long fieldId = null;
		if (StringUtils.isEmpty(fieldName)) {
			return fieldId;
		}
		DynamicObjectCollection entryCollection = this.getBill().getDynamicObjectCollection("billentry");
		if (CollectionUtils.isEmpty(entryCollection)) {
			return fieldId;
		}
		// Only the first row is consulted, so rows drawn from different source bills all get that
		// one bill's value.
		DynamicObject entry = entryCollection.get(0);
		Object srcbillid = entry.get("srcbillid");// 源单内码
		String srcbillNumber = entry.getString("srcbillentity");// 源单标识
		// 源单内码和源单标识均不为空
		if (srcbillid == null || StringUtils.isEmpty(srcbillNumber)) {
			return fieldId;
		}
		QFilter qFilter = new QFilter("id", "=", srcbillid);
		DynamicObject srcbill = null;
		boolean hasCustomer = ("customer".equals(fieldName) && INSPECT_BILL_TYPES.contains(srcbillNumber));
		boolean hasSupplier = ("supplier".equals(fieldName) && "im_purreceivebill".equals(srcbillNumber)); //采购收货单
		if (hasCustomer || hasSupplier) {
			// fieldName is used both in the selected property list and as the property read
			// afterwards, so it must name a reference property of the source entity.
			srcbill = BusinessDataServiceHelper.loadSingle(srcbillNumber, "id," + fieldName, qFilter.toArray());
			// A missing record or an empty reference leaves the result null instead of failing.
			if (srcbill != null && srcbill.getDynamicObject(fieldName) != null) {
				fieldId = (Long) srcbill.getDynamicObject(fieldName).getPkValue();
			}
		}
		return fieldId;
	}
}
