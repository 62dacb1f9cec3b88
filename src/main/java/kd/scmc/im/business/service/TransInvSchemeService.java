/*
 * Supplies the owner and keeper defaults and field enable states shared by the transfer-in,
 * transfer-out and direct transfer bills. Each default first picks an inbound or outbound org from
 * the header, choosing by whether the bill has an inorg/outorg field and, for transfer-in and
 * transfer-out bills, by the transit value. It then checks the row's type code; only organisation
 * types yield an id. Default owners come from OwnerHelper.getOwnerDefValue and are kept in
 * orgToOwnerMap, which getOwner and getOutOwner share. Owner fields are enabled only on the bill
 * types allowed for each direction.
 */
package kd.scmc.im.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨单字段服务类
 */
@SdkDeprecated
public class TransInvSchemeService extends AbstractSchemeService {

    /**
     * 	缓存OrgId->OwnerId，相同组织只需查询一次默认货主，以后取缓存。
     */
    private Map<Long, Object> orgToOwnerMap = new HashMap<Long, Object>(16);

    @SdkDeprecated
    public TransInvSchemeService() {
        super();
    }
    @SdkDeprecated
    public TransInvSchemeService(DynamicObject bill) {
        super(bill);
    }

    @SdkDeprecated
    public TransInvSchemeService(IFormView view) {
        super(view);
    }
  
	/**
	 * The type argument is only checked for emptiness; getOwner rereads the row's ownertype to
	 * decide.
	 */
	@Override
    public Object getDefalutOwner(String type, int rowIndex) {
        if (StringUtils.isEmpty(type)) {
            return null;
        } 
       
        DynamicObject inorg = null;
        // Bills without an inorg field fall back to the header org.
        if (MetaDataHelper.isExistField(bill.getDataEntityType(), "inorg")) {
        	inorg = (DynamicObject) this.getValue("inorg");
		}else {
			inorg = (DynamicObject) this.getValue("org");
		}
        
        //调拨入库单+B->inorg 取org字段
        //                        +A->inorg 取outorg字段
        inorg = dealTransInOwner(inorg);
        
        // Depends on bill being set, since both the field check and dealTransInOwner read its
        // entity type.
        return this.getOwner(inorg,rowIndex);
    }

	/**
	 * Only on a transfer-in bill does transit override the org: "B" takes org, "A" takes outorg,
	 * and any other value keeps the org passed in.
	 */
	private DynamicObject dealTransInOwner(DynamicObject inorg) {
		//调拨入库单取值太特殊了 outorg in org不统一
        if ("im_transinbill".equals(bill.getDataEntityType().getName())) {
			Object  value = this.getValue("transit");
			if("B".equals(value)) {
				inorg = (DynamicObject) this.getValue("org");
			}else if("A".equals(value)) {
				inorg = (DynamicObject) this.getValue("outorg");
        	}
        }
		return inorg;
		}

    /**
     * Uses outorg when the bill has it, else org; getOutOwner then applies the row's outownertype.
     */
    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        if (StringUtils.isEmpty(type)) {
            return null;
        } 
        
        DynamicObject outorg = null;     
        if (MetaDataHelper.isExistField(bill.getDataEntityType(), "outorg")) {
        	outorg = (DynamicObject) this.getValue("outorg");
		}else {
			outorg = (DynamicObject) this.getValue("org");
		}
        
      
        return this.getOutOwner(outorg,rowIndex);
    }

    /**
     * Both keeper defaults ignore the type argument and pass the name of the row field to read it
     * from.
     */
    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        return getKeeper("keepertype", rowIndex);
    }
    
    
    
    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
    	return getKeeper("outkeepertype", rowIndex);
    }
    

    /**
     * First picks the org from the header, then returns its key only when the row's keeper type is
     * "bos_org"; every other case yields null.
     */
    protected Object getKeeper(String field, int index) {
        Object keeperId = null;

        DynamicObject org = null;
        if (field == null) {
            return keeperId;
        }
        
        switch(field) {
	        case "outkeepertype":{
	        	if (MetaDataHelper.isExistField(bill.getDataEntityType(), "outorg")) {
		        	org = (DynamicObject) this.getValue("outorg");
				}else {
					org = (DynamicObject) this.getValue("org");
				}
	        	break;
	        }
	        default:{
	        	   //调拨出库单+A 取org，其他取inorg
	        	if ("im_transoutbill".equals(bill.getDataEntityType().getName())) {
					// On a transfer-out bill, transit "A" keeps the inbound keeper on the header
					// org, and any other value uses inorg.
					if ("A".equals(bill.getString("transit"))) {
						org = (DynamicObject) this.getValue("org");
					}else {
						org = (DynamicObject) this.getValue("inorg");
					}
				}else {
					if (MetaDataHelper.isExistField(bill.getDataEntityType(), "inorg")) {
			        	org = (DynamicObject) this.getValue("inorg");
					}else {
						org = (DynamicObject) this.getValue("org");
					}
				}
	        }
        }
        
        // The row index matters only here; the org itself comes from the header.
        Object keeperTypeObj = this.getValue(field,index);
        if(keeperTypeObj != null) {
	        switch (keeperTypeObj.toString()) {
	        
	            case "bos_org":
	                keeperId = (org == null) ? null : org.getPkValue();
	                break;
	            case "bd_supplier":
	            case "bd_customer":
	                keeperId = null;
	                break;
	            default:
	                break;
	        }
        }else {
        	keeperId = null;
        }
        return keeperId;
    }
    
    

    /**
     * Returns null unless the row's ownertype is "bos_org" and the org is present.
     */
    protected Object getOwner(DynamicObject org, int rowIndex) {
        Object ownerId = null;
        Object inOwnerType = this.getValue("ownertype",rowIndex);
        if (!"bos_org".equals(inOwnerType)){
            return ownerId;
        }
        
        if (CommonUtils.isNull(org)) {
            return ownerId;
        }
    	
        Long orgId = (Long)org.getPkValue();
        ownerId = orgToOwnerMap.get(orgId);
        // A null owner from OwnerHelper is stored but still reads as a miss, so such orgs are
        // queried again on each call.
        if (ownerId == null){
        	ownerId = OwnerHelper.getOwnerDefValue(orgId);
            orgToOwnerMap.put(orgId, ownerId);
        }
        return ownerId;
    }
    
    
    /**
     * Shares orgToOwnerMap with getOwner, so an org gets the same cached owner whether it is the
     * inbound or the outbound side.
     */
    protected Object getOutOwner(DynamicObject org, int rowIndex) {
        Object ownerId = null;
        Object inOwnerType = this.getValue("outownertype",rowIndex);
        if (!"bos_org".equals(inOwnerType)){
            return ownerId;
        }
        
        if (CommonUtils.isNull(org)) {
            return ownerId;
        }
        
        Long orgId = (Long)org.getPkValue();
        ownerId = orgToOwnerMap.get(orgId);
        if (ownerId == null){
        	ownerId = OwnerHelper.getOwnerDefValue(orgId);
            orgToOwnerMap.put(orgId, ownerId);
        }
        return ownerId;
    }
    
    /**
     * An org flagged fisaccounting is its own accounting org; otherwise the "id" from the company
     * map returned by OrgUnitServiceHelper.getCompanyByOrg is used.
     */
    protected Object getAccountOrgId(DynamicObject org) {
    	Long orgId = (Long)org.getPkValue();
    	Object accountingId = null;
    	Boolean isaccounting = org.getBoolean("fisaccounting");
        if(isaccounting) {
        	accountingId = orgId;
        }else {
          Map<String,Object> companys = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
          accountingId = companys.get("id");
        }
        return accountingId;
    }
    

	/**
	 * Keeper enable state is set the same way on every transfer bill type.
	 */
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
	
	/**
	 * Needs a view, because the entity name is read from its model; on other bill types the owner
	 * field is left untouched.
	 */
	@Override
	public void setOwnerEnable(int rowIndex) {
		String entityName = view.getModel().getDataEntityType().getName();
		//只有调拨入库单和直接调拨单才开启货主
		if ("im_transinbill".equals(entityName)||"im_transdirbill".equals(entityName)) {
			String ownerType = (String) this.getValue("ownertype",rowIndex);
			this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
		}
		
		
		
	}
	
	@Override
	public void setOwnerEnable(RowDataEntity row) {
		String entityName = view.getModel().getDataEntityType().getName();
		if ("im_transinbill".equals(entityName)||"im_transdirbill".equals(entityName)) {
			DynamicObject entry = row.getDataEntity();
			int rowIndex = row.getRowIndex();
			String ownerType = entry.getString("ownertype");
			this.setOwnerFieldEnable(rowIndex, ownerType, "owner");
		}
	}
	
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

	/**
	 * The outbound owner is switched only on transfer-out and direct transfer bills; the
	 * RowDataEntity overload applies the same check.
	 */
	@Override
	public void setOutOwnerEnable(int rowIndex) {
		String entityName = view.getModel().getDataEntityType().getName();
		//只有调拨出库单和直接调拨单才开启货主
		if ("im_transoutbill".equals(entityName)||"im_transdirbill".equals(entityName)) { 
			String outOwnerType = (String) this.getValue("outownertype",rowIndex);
			this.setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
		}
		
	}

	@Override
	public void setOutOwnerEnable(RowDataEntity row) {
		String entityName = view.getModel().getDataEntityType().getName();
		if ("im_transoutbill".equals(entityName)||"im_transdirbill".equals(entityName)) {
			DynamicObject entry = row.getDataEntity();
			int rowIndex = row.getRowIndex();
			String outOwnerType = entry.getString("outownertype");
			this.setOwnerFieldEnable(rowIndex, outOwnerType, "outowner");
		}
	}
    
}
