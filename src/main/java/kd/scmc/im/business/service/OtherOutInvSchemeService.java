/*
 * Field service for miscellaneous issue bills that adds no behaviour, so owner, keeper, picker and
 * enable rules all come from PurInInvSchemeService.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 其他出库单字段服务：取值规则同采购入库单
 */
@SdkDeprecated
public class OtherOutInvSchemeService extends PurInInvSchemeService {

	public OtherOutInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public OtherOutInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public OtherOutInvSchemeService(IFormView view) {
		super(view);
	}
}
