/*
 * Base for inventory scheme services that read a bill either from a form view or from a standalone
 * DynamicObject, and that work out owner candidates for an inventory organization. Entry values
 * come from the view model's "billentry" rows when a view is present, and otherwise from the
 * bill's own entry collection. Company and owner-list lookups are cached as strings: in the page
 * cache when the instance was built from a view, otherwise in a local LRU cache sized from the
 * entry row count. Delegation relations come from OrgUnitServiceHelper, going from view type "10"
 * to "05". The last helpers set the enabled state of the keeper-owner and owner fields on entry
 * rows.
 */
package kd.scmc.im.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LRUCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public abstract class AbstractSchemeService implements InvSchemeService {
	
	protected IFormView view = null;
	protected DynamicObject bill = null;
	
	public DynamicObject getBill() {
		return bill;
	}

	@SdkDeprecated
	public void setBill(DynamicObject bill) {
		this.bill = bill;
	}

	/**
	 * Only the IFormView constructor sets this flag. An instance given its view through setView
	 * still caches locally.
	 */
	private boolean formPage = false;
	private LRUCache<String, String> localCache = null;
	
	@SdkDeprecated
	public AbstractSchemeService(){
		
	}
	
	@SdkDeprecated
	public AbstractSchemeService(DynamicObject bill) {
		this.bill = bill;
	}
	
	@SdkDeprecated
	public AbstractSchemeService(IFormView view){
		this.view = view;
		this.bill = view.getModel().getDataEntity(); 
		formPage = true;
	}
	
	/**
	 * Returns null without a view, and getCache and putCache then skip caching in form mode.
	 */
	private IPageCache getPageCache(){
		if(view == null)
			return null;
		return (IPageCache)view.getService(IPageCache.class);
	}
	
	@Override
	public void setView(IFormView view) {
		this.view = view;
	}
	
	

	/**
	 * The capacity is fixed on first use at twice the entry row count plus one; for example, 5
	 * rows give 11. Rows added later do not resize it.
	 */
	private LRUCache<String, String> getLocalCache(){
		if (localCache != null){
			return localCache;
		}
		int size;
		if(view == null){
			DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");
			size = entrys.size();
		} else {
			size = view.getModel().getEntryRowCount("billentry");
		}
		localCache = new LRUCache<String, String>(size*2+1);
		return localCache;
	}
	
	/**
	 * In form mode, a missing page cache returns null, which callers treat as a miss and answer by
	 * querying again.
	 */
	protected String getCache(String key){
		String value = null;
		if (formPage){
			IPageCache pageCache = getPageCache();
			if(pageCache != null){
				value = pageCache.get(key);
			}
		}
		else {
			value = getLocalCache().get(key);
		}
		return value;
	}
	
	protected void putCache(String key, String value){
		if(formPage){
			IPageCache pageCache = getPageCache();
			if(pageCache != null)
				pageCache.put(key, value);
		} else {
			getLocalCache().put(key, value);
		}
	}
	
	public IFormView getView(){
		return view;
	}
	
	public Object getValue(String key){
		return bill.get(key);
	}
	
	/**
	 * The rowIndex is a position in "billentry", taken from the view model when a view exists and
	 * from the bill otherwise.
	 */
	public Object getValue(String key, int rowIndex){
		if(view == null){
			DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");
			return entrys.get(rowIndex).get(key);
		} else {
			DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billentry", rowIndex);
			return entryRowEntity.get(key);
		}
	}
	
	/**
	 * A missing company is cached as the marker "empty", so it is not queried again. For example,
	 * org 100 with no company stores "settleOrgIdcache_100" as "empty" and returns null; a later
	 * call reads the marker and also returns null without a query.
	 */
	protected Long getCompanyByOrg(Long bizOrgId){
		Long settleOrgId = null;
		if(bizOrgId != null){
			String nullStr = "empty";
			String cacheKey = "settleOrgIdcache_" + bizOrgId;
			String settleOrgIdStr = getCache(cacheKey);
			if(settleOrgIdStr == null){
				settleOrgId = queryCompanyId(bizOrgId);
				if(settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())){
					putCache(cacheKey, settleOrgId.toString());
				} else {
					putCache(cacheKey, nullStr);
				}
			} else if(!nullStr.equals(settleOrgIdStr)){
				settleOrgId = Long.valueOf(settleOrgIdStr);
			}
		}
		return settleOrgId;
	}

	/**
	 * With no delegation orgs, the result is the first owner of the bill's "org" field. Otherwise
	 * it is null when reqOrg is null, then reqOrg's company if it is among the delegation ids, and
	 * otherwise the orgId of the first "data" entry flagged isDefault. A String orgId is parsed
	 * into a Long.
	 */
	Long getDefaultOwner(DynamicObject invOrg, DynamicObject reqOrg) {
		if(invOrg == null)
			return null;
		Map<String, Object> delegation = getDelegationOrgList((Long)invOrg.getPkValue());
		List<Long> orgIds = (List<Long>)delegation.get("orgId");
		if(orgIds == null || orgIds.size() == 0){
			DynamicObject orgDyc = (DynamicObject)getValue("org");
			List<Object> ownerList = getOwnerList(orgDyc);
			if(ownerList.size() > 0){
				return Long.valueOf(ownerList.get(0).toString());
			}
		} else {
			if(reqOrg == null)
				return null;
			
			Long companyByOrg = getCompanyByOrg((Long)reqOrg.getPkValue());
			
			if(orgIds.contains(companyByOrg))
				return companyByOrg;
	        List<Map<String, Object>> detailList = (List<Map<String, Object>>)delegation.get("data");
	        for (Map<String,Object> detailMap : detailList) {
	        	Boolean isDefault = (Boolean)detailMap.get("isDefault");
	        	if(isDefault && detailMap.get("orgId") != null) {
	        		return detailMap.get("orgId") instanceof Long ? (Long)detailMap.get("orgId") : Long.valueOf(detailMap.get("orgId").toString());
	        	}
	        }
		}
		return null;
	}
	

	/**
	 * With no delegation orgs, it returns the owners of the bill's "org" converted to Long.
	 * Otherwise it appends to the delegation id list either invOrgId itself, when the org has the
	 * "10" function, or its company when one is found.
	 */
	List<Long> getOwnerList(Long invOrgId){
		boolean isAccoutOrg = OrgUnitServiceHelper.checkOrgFunction(invOrgId, "10");
		Map<String, Object> delegation = getDelegationOrgList(invOrgId);
		List<Long> orgIds = (List<Long>)delegation.get("orgId");
		if(orgIds == null || orgIds.size() == 0){
			DynamicObject orgDyc = (DynamicObject)getValue("org");
			List<Object> list = getOwnerList(orgDyc);
			List<Long> owers = new ArrayList<Long>(16);
			for(Object o : list){
				owers.add(Long.valueOf(o.toString()));
			}
			return owers;
		} else {
			if(isAccoutOrg){
				//如果是核算组织，添加组织自身
				orgIds.add(invOrgId);
			} else {
				Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(invOrgId, Boolean.FALSE, Boolean.TRUE);
				if(!companyByOrg.isEmpty()){
					Object settleOrgId = companyByOrg.get("id");
					if(settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())){
						orgIds.add(Long.parseLong(settleOrgId.toString()));
					}
				}
			}

			return orgIds;
		}
	}
	
	/**
	 * Builds the relation query shared by getDefaultOwner and getOwnerList, starting from orgId.
	 */
	private Map<String, Object> getDelegationOrgList(Long orgId) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType("10");
		param.setToViewType("05");
		param.setDirectViewType("fromorg");
		return OrgUnitServiceHelper.getOrgRelation(param);
	}

	
	/**
	 * Returns null when the helper returns no map or the map has no "id".
	 */
	private Long queryCompanyId(Long bizOrgId){
		Long settleOrgId = null;
		Map<String, Object> map = OrgHelper.getCompanyByOrgAndCorporation(bizOrgId, Boolean.FALSE, Boolean.TRUE);
		if(map != null){
	    	settleOrgId = (Long)map.get("id");
	    }
		return settleOrgId;
	}

	/**
	 * Results are cached as a comma-joined string and parsed back as Long values. An empty result
	 * is not cached, so that org is queried on every call.
	 */
	protected List<Object> getOwnerList(DynamicObject org) {
		List<Object> array = new ArrayList<>();
		if (org != null){
			Long orgId = (Long)org.getPkValue();
			
			String cacheKey = "ownercache_" + orgId;
			String ownerArrayStr = getCache(cacheKey);
			if(ownerArrayStr == null){
				array = queryOwnerList(orgId);
				if(!array.isEmpty()){
					ownerArrayStr = StringUtils.join(array, ",");
					//存缓存
					putCache(cacheKey, ownerArrayStr);
				}
			} else {
				String[] ownerArray = ownerArrayStr.split(",");
				for(String owner : ownerArray){
					array.add(Long.valueOf(owner));
				}
			}
		}
		return array;
	}

	/**
	 * Helper owners come first and the company id is appended last, so a non-empty company always
	 * ends the list.
	 */
	private List<Object> queryOwnerList(Long orgId) {
		List<Object> array = new ArrayList<>();
		List<Object> ownerArray = OwnerHelper.getOwners(orgId);
		array.addAll(ownerArray);
		
		Map<String, Object> companyByOrg = OrgHelper.getCompanyByOrgAndCorporation(orgId, Boolean.FALSE, Boolean.TRUE);
		Object settleOrgId = null;
		if(companyByOrg != null){
			settleOrgId = companyByOrg.get("id");
			if(settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())){
				array.add(settleOrgId);
			}
		}
		return array;
	}
	
	public boolean isFormPage() {
		return formPage;
	}

	
	/**
	 * Uses the current view, so it needs one to be set.
	 */
	protected void setKeeperOwnerEnable(int rowIndex, String keeperOwnerType, String keeperOwnerKey) {
		IFormView view = getView();
		setKeeperOwnerEnable(view, rowIndex, keeperOwnerType, keeperOwnerKey);
	}

	/**
	 * An empty type or "bos_org" disables the field, and customer or supplier enables it. Any
	 * other type leaves the field's state as it is.
	 */
	private void setKeeperOwnerEnable(IFormView view, int rowIndex, String keeperOwnerType, String keeperOwnerKey) {
		if(StringUtils.isEmpty(keeperOwnerType)){
			view.setEnable(false, rowIndex, keeperOwnerKey);
		} else {
			switch (keeperOwnerType) {
				case "bos_org":
					view.setEnable(false, rowIndex, keeperOwnerKey);
					break;
				case "bd_customer":
				case "bd_supplier":
					view.setEnable(true, rowIndex, keeperOwnerKey);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The field is enabled exactly when ownerType is non-empty.
	 */
	protected void setOwnerFieldEnable(int rowIndex, String ownerType, String ownerKey) {
		boolean isEmpty = StringUtils.isEmpty(ownerType);
		getView().setEnable(!isEmpty, rowIndex, ownerKey);
	}
}
