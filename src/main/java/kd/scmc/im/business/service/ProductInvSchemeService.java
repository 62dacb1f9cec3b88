/*
 * Field service for product receipt bills that adds no behaviour, so an organisation owner is the
 * first owner of the header inventory organisation.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 产品入库单字段服务：取值规则同完工入库单
 */
@SdkDeprecated
public class ProductInvSchemeService extends ManuinInvSchemeService {

	public ProductInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public ProductInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public ProductInvSchemeService(IFormView view) {
		super(view);
	}
}
