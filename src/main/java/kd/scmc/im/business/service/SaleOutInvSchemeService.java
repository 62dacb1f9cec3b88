/*
 * Supplies the row defaults, lookup filters and field enable states for the owner, keeper,
 * outbound-owner and outbound-keeper fields of a sales outbound bill, reading header values (org,
 * bizorg, customer, biztype) and each row's type fields through the inherited getValue. Each
 * default or filter switches on a type code ("bos_org", "bd_supplier" or "bd_customer"). The
 * outbound-owner default for organisations is worked out once per instance by initDefOwnerOrgId
 * and kept in defOwnerOrgId, where 0 means none. When a view exists, that value is also shared
 * through the page cache.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 销售出库单字段服务
 */

@SdkDeprecated
public class SaleOutInvSchemeService extends AbstractSchemeService {
	
	
	/**
	 * 出库货主默认值，0表示无默认值
	 */
	private Long defOwnerOrgId = null;
	
	public SaleOutInvSchemeService() {
		super();
	}
	
	@SdkDeprecated
	public SaleOutInvSchemeService(DynamicObject bill) {
		super(bill);
	}
	
	public SaleOutInvSchemeService(IFormView view) {
		super(view);
	}

	/**
	 * The type argument picks the source: for an organisation the row's own outowner is copied,
	 * for a customer the header customer, and a supplier or any unknown code gives null.
	 */
	@Override
	public Object getDefalutOwner(String type, int rowIndex) {
		Object ownerId = null;
		// Read before the type check, so the row lookup happens even when the result is null.
		DynamicObject outowner = (DynamicObject) this.getValue("outowner",rowIndex);
		if (StringUtils.isEmpty(type))
			return ownerId;
			
		switch (type) {
		case "bos_org":
			// 取出库货主
			if (null != outowner) {
				ownerId = outowner.getPkValue();
			}
			break;
		case "bd_supplier":
			break;
		case "bd_customer":
			DynamicObject customer = (DynamicObject) this.getValue("customer");
			if (null != customer) {
				ownerId = customer.getPkValue();
			}
			break;
		}
	
		return ownerId;
	
	}

	/**
	 * Organisation keepers default to the header org and customer keepers to the header customer;
	 * supplier, empty or unknown codes give null.
	 */
	@Override
	public Object getDefalutKeeper(String type, int rowIndex) {
		Object keeperId = null;
		if (StringUtils.isEmpty(type))
			return keeperId;
			
			switch (type) {
			case "bos_org":
				DynamicObject org = (DynamicObject) this.getValue("org");
				if (null != org) {
					keeperId = org.getPkValue();
				}
				break;
			case "bd_supplier":
				break;
			case "bd_customer":
				DynamicObject customer = (DynamicObject) this.getValue("customer");
				if (null != customer) {
					keeperId = customer.getPkValue();
				}
				break;
			}
			return keeperId;

	}

	/**
	 * The type argument is ignored; the row's outownertype decides, and for customers the key is
	 * cast to Long.
	 */
	@Override
	public Object getDefalutOutOwner(String type, int rowIndex) {
		Long ownerId = null;
		String outOwnerType = (String) this.getValue("outownertype",rowIndex);
		if (StringUtils.isEmpty(outOwnerType)){
			return ownerId;
		}
		switch (outOwnerType) {
		case "bos_org":
			//获取货主默认值
			if(null== defOwnerOrgId) {
				// Runs at most once per instance, because initDefOwnerOrgId always leaves a
				// non-null value; later org changes on the same instance do not reach this
				// default.
				initDefOwnerOrgId() ;
			}
	        // 0 marks "no default owner", so the method returns null instead of 0.
	        if (!defOwnerOrgId.equals(0L)) {
	        	ownerId = defOwnerOrgId;
	        }	
			break;
		case "bd_supplier":
			break;
		case "bd_customer":
			DynamicObject customer = (DynamicObject) this.getValue("customer");
			if (null != customer) {
				ownerId = (Long) customer.getPkValue();
			}
			break;
		}
		
		return ownerId;
	}

	@Override
	public Object getDefalutOutKeeper(String type, int rowIndex) {
		Long keeperId = null;
		if (StringUtils.isEmpty(type))
			return keeperId;
		switch (type) {
		case "bos_org":
			DynamicObject org = (DynamicObject) this.getValue("org");
			if (null != org) {
				keeperId = (Long) org.getPkValue();
			}
			break;
		case "bd_supplier":
			break;
		case "bd_customer":
			DynamicObject customer = (DynamicObject) this.getValue("customer");
			if (null != customer) {
				keeperId = (Long) customer.getPkValue();
			}
			break;
		}
		return keeperId;
	}

	/**
	 * With no owner type the event is left as it is; otherwise a missing header org shows the
	 * no-org tip and cancels the lookup for every known type.
	 */
	@Override
	public void setOwnerF7Select(BeforeF7SelectEvent event, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		QFilter filter = null;
		String type = (String) this.getValue("ownertype",rowIndex);
		if (StringUtils.isEmpty(type))
			return;
		
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}
			// Organisation owners are limited to the ids returned by getOwnerList for the header
			// org.
			filter = new QFilter("id", "in", this.getOwnerList(org));
			showParameter.setCustomParam("orgFuncId", "10");
			break;
		case "bd_supplier":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}
			break;
		case "bd_customer":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}

			break;
		}

		// For supplier, customer or unknown codes the filter is still null here, so any earlier
		// list filter is replaced with null.
		showParameter.getListFilterParameter().setFilter(filter);
	}

	
	/**
	 * Unlike the owner lookup, an organisation keeper needs no org: a null org still builds an "id
	 * = null" filter and the lookup opens.
	 */
	@Override
	public void setKeeperF7Select(BeforeF7SelectEvent event, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		String type = (String) this.getValue("keepertype",rowIndex);
		if (StringUtils.isEmpty(type))
			return;
		QFilter filter = null;
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			filter = new QFilter("id", "=", ((org == null) ? null : org.getPkValue()));
			break;
		case "bd_supplier":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}
			break;
		case "bd_customer":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}
			break;
		}

		showParameter.getListFilterParameter().setFilter(filter);

	}

	/**
	 * Same flow as the owner lookup, but it reads outownertype and also reads biztype for the
	 * supplier case.
	 */
	@Override
	public void setOutOwnerF7Select(BeforeF7SelectEvent event, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		String type = (String) this.getValue("outownertype",rowIndex);
		if (StringUtils.isEmpty(type))
			return;
		
		QFilter filter = null;
		DynamicObject org = (DynamicObject) this.getValue("org");
		DynamicObject bizType = (DynamicObject) this.getValue("biztype");
		switch (type) {
		case "bos_org":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}

			// Here getOwnerList receives the org key as a Long instead of the whole object.
			filter = new QFilter("id", "in", this.getOwnerList((Long) org.getPkValue()));
			showParameter.setCustomParam("orgFuncId", "10");
			break;
		case "bd_supplier":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}

			// Only when the business type's domain is "6" are suppliers narrowed to those with
			// enablevmi set; otherwise no filter is applied.
			if (bizType != null && "6".equals(bizType.get("domain"))) {
				filter = new QFilter("enablevmi", "=", Boolean.TRUE);
			}
			break;
		case "bd_customer":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}

			break;
		}

		showParameter.getListFilterParameter().setFilter(filter);

	}

	/**
	 * Mirrors setKeeperF7Select but reads the row's outkeepertype.
	 */
	@Override
	public void setOutKeeperF7Select(BeforeF7SelectEvent event, int rowIndex) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		String type = (String) this.getValue("outkeepertype",rowIndex);
		if (StringUtils.isEmpty(type))
			return;
		
		QFilter filter = null;
		DynamicObject org = (DynamicObject) this.getValue("org");
		switch (type) {
		case "bos_org":
			filter = new QFilter("id", "=", ((org == null) ? null : org.getPkValue()));
			break;
		case "bd_supplier":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}

			break;
		case "bd_customer":
			if (null == org) {
				this.getView().showTipNotification(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_ORG()));
				event.setCancel(true);
				return;
			}
			break;
		}

		showParameter.getListFilterParameter().setFilter(filter);

	}

	/**
	 * Each enable method has an index form that reads the type through getValue and a
	 * RowDataEntity form that reads it from the row's entity; keepers go to the inherited
	 * setKeeperOwnerEnable, owners to the private setOwnerEnable below.
	 */
	@Override
	public void setOutKeeperEnable( int rowIndex) {
		String outKeeperType = (String) this.getValue("outkeepertype",rowIndex);
		this.setKeeperOwnerEnable(rowIndex, outKeeperType, "outkeeper");

	}

	@Override
	public void setOutKeeperEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("outkeepertype");
		this.setKeeperOwnerEnable(rowIndex, ownerType, "outkeeper");
		
	}

	@Override
	public void setOutOwnerEnable(int rowIndex) {
		String outOwnerType = (String) this.getValue("outownertype",rowIndex);
		this.setOwnerEnable(rowIndex, outOwnerType, "outowner");

	}

	@Override
	public void setOutOwnerEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String outOwnerType = entry.getString("outownertype");
		this.setOwnerEnable(rowIndex, outOwnerType, "outowner");

	}

	@Override
	public void setKeeperEnable(int rowIndex) {
		String keeperType = (String) this.getValue("keepertype",rowIndex);
		this.setKeeperOwnerEnable(rowIndex, keeperType, "keeper");
		
	}

	

	@Override
	public void setKeeperEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("keepertype");
		this.setKeeperOwnerEnable(rowIndex, ownerType, "keeper");
	}
	
	
	@Override
	public void setOwnerEnable(int rowIndex) {
		String ownerType = (String) this.getValue("ownertype",rowIndex);		
		this.setOwnerEnable(rowIndex, ownerType, "owner");
		
		
	}

	@Override
	public void setOwnerEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("ownertype");
		this.setOwnerEnable(rowIndex, ownerType, "owner");
	}
	
	
	/**
	 * An empty type disables the field and the three known codes enable it; any other non-empty
	 * code leaves the field's state unchanged.
	 */
	private void setOwnerEnable(int rowIndex, String keeperOwnerType, String keeperOwnerKey) {
		if (StringUtils.isEmpty(keeperOwnerType)) {
			this.getView().setEnable(false, rowIndex, keeperOwnerKey);
			return;
		}
		switch (keeperOwnerType) {
		case "bos_org":
		case "bd_supplier":
		case "bd_customer":
			this.getView().setEnable(true, rowIndex, keeperOwnerKey);
			break;
		}

	}
	
	/**
	 * 货主默认值
	 */
	private void initDefOwnerOrgId() {

     
		// Both bizorg and org must be set; if either is missing defOwnerOrgId falls through to 0.
		DynamicObject bizOrg = (DynamicObject) this.getValue("bizorg");
		DynamicObject orgDyc = (DynamicObject) this.getValue("org");

		if ((null != bizOrg && null != orgDyc)) {
			// Without a view there is no page cache, so getDefaultOwner is asked directly every
			// time a new instance needs the value.
			if (null == view) {
				defOwnerOrgId = this.getDefaultOwner(orgDyc, bizOrg);
			} else {
				// The key joins both ids, e.g. org 100 and bizorg 200 give "100$200", so each org
				// pair keeps its own cached owner.
				String key = orgDyc.getString("id") + "$" + bizOrg.getString("id");
				String cacheOwnerId = view.getPageCache().get(key);
				// A blank entry means not yet looked up; a stored "0" means looked up with no
				// owner, which avoids querying again.
				if(StringUtils.isBlank(cacheOwnerId)) {
					defOwnerOrgId = this.getDefaultOwner(orgDyc, bizOrg);
					//赋值默认值，为null时赋值为0
					view.getPageCache().put(key, defOwnerOrgId == null? "0": defOwnerOrgId.toString());
				}else {
					// A cached "0" parses to 0L, which getDefalutOutOwner treats as no default.
					defOwnerOrgId = Long.parseLong(cacheOwnerId);
				}
				
			}
		}
        
        // Guarantees a non-null value, which the equals(0L) call in getDefalutOutOwner depends on.
        if (null == defOwnerOrgId) {
        	defOwnerOrgId = 0L;
        }
		
	}

}
