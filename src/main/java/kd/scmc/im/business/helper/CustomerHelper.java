/*
 * Looks up a customer's default contact and default delivery address. The contact comes from the
 * customer's own linkman entries, while the address is queried from bd_address by the customer's
 * primary key. getAddress builds on getValidDefaultMultilingualAddress, which delegates to the
 * private query, so every address path uses the same default-and-not-invalid filter.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 客户工具类
 * 
 */
public class CustomerHelper {

	/**
	 * <p>取得客户的默认联系人</p>
	 * <p>如果有多个默认联系人，则取出找到的第一个</p>
	 * @param customer 客户
	 * @return 联系人ID
	 */
	@SdkDeprecated
	public static Long getLinkman(DynamicObject customer) {
		DynamicObjectCollection linkmans = customer.getDynamicObjectCollection("entry_linkman");
		Long customerLinkmanId = null;
		for(DynamicObject linkman : linkmans){
			boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
			// A row must be both marked default and not invalid. The loop stops at the first such
			// row in entry order, and null is returned when no row matches.
			if(isDefault && !invalid){
				customerLinkmanId = (Long)linkman.getPkValue();
				break;
			}
		}
		return customerLinkmanId;
	}

	/**本方法已过期，返回有效默认地址的详细地址在当前语言下的值
	 * 
	 * 推荐使用 {@link CustomerHelper#getValidDefaultMultilingualAddress(DynamicObject)}
	 * 
	 * @param customer 客户
	 * @return 详细地址，没有时返回空字符串
	 */
	@Deprecated
	public static String getAddress(DynamicObject customer){
		ILocaleString localeString = getValidDefaultMultilingualAddress(customer);
		
		// When no matching address is found, the result is an empty string, not null.
		return localeString == null ? "" : localeString.getLocaleValue();
	}

	/**
	 * <p>获取有效的默认收货地址</p>
	 * <p>如果存在多个有效的默认收货地址，取其中一条</p>
	 * @param customer 客户
	 * @return 默认收货地址
	 */
	@SdkDeprecated
	public static ILocaleString getValidDefaultMultilingualAddress(DynamicObject customer) {
		ILocaleString localeString = null;
		if(customer == null){
			return null;
		}
		Object pkValue = customer.getPkValue();
		// The key is passed as text, so a null primary key becomes the string "null" in the
		// filter.
		localeString = getValidDefaultAddressByPk(String.valueOf(pkValue));
		return localeString;
	}

	private static ILocaleString getValidDefaultAddressByPk(String pk) {
		QFilter filter = new QFilter("customerid", "=", pk);
		filter.and("default", "=", Boolean.TRUE);
		filter.and("invalid", "=", Boolean.FALSE);
		List<String> properties = new ArrayList<String>(2);
		properties.add("id");
		properties.add("detailaddress");
		String selectProperties = StringUtils.join(properties, ',');
		// Only id and detailaddress are loaded, and a null load result gives a null result.
		DynamicObject address = BusinessDataServiceHelper.loadSingle("bd_address", selectProperties, filter.toArray());
		return address == null ? null : address.getLocaleString("detailaddress");
	}
}
