/*
 * Applies farm-produce rules to inbound purchase bills. isFarmBillType decides whether a bill is a
 * farm bill from its form and bill type number, and the other methods return early or act
 * differently on that result. For farm bills, material pickers are limited to farm-produce
 * materials and the deductible rate is taken from the material's master record. Non-farm bills
 * have their farm amount fields zeroed.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class FarmProductsHelper {

	private static final String FARMPURBILLTYPENUM = "im_PurInBill_FARM_BT_S";
	private static final String FARMPURRECBILLTYPENUM = "im_PurRecBill_FARM_BT_S";
	
	/**
	 * 
	 * <p>如果单据是农资进货入库或者农资采购收货单，在选择物料时，只显示农产品物料</p>
	 * @param bill 业务模型
	 * @param showParameter 显示单据参数
	 */
	public static void materialSelect(IDataModel bill , ListShowParameter showParameter)
	{
		// Non-farm bills keep the picker's filters unchanged.
		boolean isFarmBillType = isFarmBillType(bill.getDataEntity());
	    if(!isFarmBillType)
	    {
	      return;
	    }
	    // The condition is added to the picker's own filter list, so it combines with any filters
	    // already there.
	    QFilter qFilter = new QFilter("masterid.farmproducts", "=", Boolean.TRUE);
	    showParameter.getListFilterParameter().getQFilters().add(qFilter);
	}
	
	/**
	 * 
	 * <p>如果单据是农资进货入库或者农资采购收货单,切换物料时，通过物料的抵扣率设在单据上的抵扣率</p>
	 * @param model 业务模型
	 * @param material 物料
	 * @param rowIndex 当前修改的物料的行索引，可以为0
	 */
	public static void changeMaterial(IDataModel model , DynamicObject material , int rowIndex)
	{
		boolean isFarmBillType = isFarmBillType(model.getDataEntity());
	    if(!isFarmBillType)
	    {
	      return;
	    }
	    // Clearing the material clears the row's rate as well.
	    if(material == null)
	    {
	      model.setValue("deductiblerate", null,rowIndex);
	      return;
	    }
	    DynamicObject masterId =  material.getDynamicObject("masterid");
	    // The rate comes from the material's master record, not from the material row itself.
	    Object deductibleRate = masterId.get("deductiblerate");
	    model.setValue("deductiblerate", deductibleRate,rowIndex);
	}
	
	/**
	 * 
	 * <p>如果单据是农资进货入库单，为抵扣率为空或为零的分录按物料设置抵扣率</p>
	 * @param data 单据对象
	 */
	@SdkDeprecated
	public static void setDeductibleRate(DynamicObject data)
	{
		String formId = data.getDataEntityType().getName();
		// Only im_purinbill qualifies here, although isFarmBillType also accepts
		// im_purreceivebill.
		if(!"im_purinbill".equals(formId))
	    {
	      return;
	    }
	    boolean isFarmBillType = isFarmBillType(data);
	    if(!isFarmBillType)
	    {
	      return;
	    }
	    DynamicObjectCollection entryList = data.getDynamicObjectCollection("billentry");
	    for(DynamicObject entry : entryList)
	    {
	      DynamicObject materialInfo = entry.getDynamicObject("material");
	      if(materialInfo == null)
	      {
	        continue;
	      }
	      BigDecimal entryDeductibleRate = entry.getBigDecimal("deductiblerate");
	      // A rate already set to a non-zero value is kept, while null and zero both count as
	      // unset.
	      if(null != entryDeductibleRate && entryDeductibleRate.compareTo(BigDecimal.ZERO) != 0)
	      {
	        continue;
	      }
	      DynamicObject material =  materialInfo.getDynamicObject("masterid");
	      Object deductibleRate = material.get("deductiblerate");
	      if(null == deductibleRate)
	      {
	        continue;
	      }
	      entry.set("deductiblerate", deductibleRate);
	    }
	}
	
	/**是否是农资进货入库以及农资采购收货单
	 * @param data 单据对象
	 * @return true:是 false:不是
	 */
	public static boolean isFarmBillType(DynamicObject data){
		String formId = data.getDataEntityType().getName();
		// Form and bill type are checked separately, so either farm bill type number counts for
		// either of the two forms.
		if (!("im_purinbill".equals(formId)) && !("im_purreceivebill".equals(formId))) {
			return false;
		}
		DynamicObject billType = data.getDynamicObject("billtype");
		if(null == billType)
		{
			return false;
		}
		String billTypeNum = billType.getString("number");
		if(!FARMPURBILLTYPENUM.equals(billTypeNum) && !FARMPURRECBILLTYPENUM.equals(billTypeNum))
		{
			return false;
		}
		return true;
	}
	
	/**
	  * 清空非农资单据关于农资的字段
	  * @param bills 单据对象
	  */
	public static void clearFarmFields(DynamicObject[] bills) {

		for (DynamicObject bill : bills) {
			
			// Farm bills are left unchanged. Every other bill gets three farm amount fields zeroed
			// on each entry.
			boolean farmBillType = isFarmBillType(bill);
			if (farmBillType) {
				continue;
			}

			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {

				entry.set("deductiblerate", BigDecimal.ZERO);
				entry.set("curdeductibleamt", BigDecimal.ZERO);
				entry.set("intercostamt", BigDecimal.ZERO);
			}
		}

	}
}
