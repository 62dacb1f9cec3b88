/*
 * Declares the contract that the per-bill-type inventory services fulfil and that
 * InvSchemeServiceFactory returns. Implementers must provide the four default-value getters, while
 * the F7 filtering, field enabling and setView hooks default to empty bodies. Every member carries
 * @SdkDeprecated.
 */
package kd.scmc.im.business.service;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * @description：库存单相关的方案取值相关方法
 */
public interface InvSchemeService {

	/**
	 * Each implementer decides the id type returned for a given type string and row index.
	 */
	@SdkDeprecated
	public Object getDefalutOwner(String type,int rowIndex);
	
	@SdkDeprecated
	public Object getDefalutKeeper(String type,int rowIndex);
	@SdkDeprecated
	public Object getDefalutOutOwner(String type,int rowIndex);
	@SdkDeprecated
	public Object getDefalutOutKeeper(String type,int rowIndex);
	
	/**
	 * Left empty by default, so a service that does not override it leaves the selection list as
	 * it was.
	 */
	@SdkDeprecated
	default public void setOwnerF7Select(BeforeF7SelectEvent e,int rowIndex) {};
	
	@SdkDeprecated
	default public void setKeeperF7Select(BeforeF7SelectEvent e,int rowIndex) {};
	
	@SdkDeprecated
	default public void setOutOwnerF7Select(BeforeF7SelectEvent e ,int rowIndex) {};
	
	@SdkDeprecated
	default public void setOutKeeperF7Select(BeforeF7SelectEvent e,int rowIndex) {};
	
	@SdkDeprecated
	default public void setOwnerEnable(int rowIndex) {};
	
	@SdkDeprecated
	default public void setKeeperEnable(int rowIndex) {};
	
	@SdkDeprecated
	default public void setOutKeeperEnable(int rowIndex) {};
	
	@SdkDeprecated
	default public void setOutOwnerEnable(int rowIndex) {};

	@SdkDeprecated
	default public void setOwnerEnable(RowDataEntity row) {
	};

	@SdkDeprecated
	default public void setKeeperEnable(RowDataEntity row) {
	};

	@SdkDeprecated
	default public void setOutKeeperEnable(RowDataEntity row) {
	};

	@SdkDeprecated
	default public void setOutOwnerEnable(RowDataEntity row) {
	};
	/**
	 * Empty by default; a service that does not override it ignores the view.
	 */
	@SdkDeprecated
	default public void setView(IFormView view) {};
}
