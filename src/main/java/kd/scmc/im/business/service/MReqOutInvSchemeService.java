/*
 * Field service for material requisition out bills that inherits every rule from
 * PurInInvSchemeService, so an organisation owner is resolved from the inventory organisation and,
 * where present, bizorg.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 领料出库单字段服务：货主为组织时取库存组织按业务组织（领用组织）对应的默认货主
 */
@SdkDeprecated
public class MReqOutInvSchemeService extends PurInInvSchemeService {

	public MReqOutInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public MReqOutInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public MReqOutInvSchemeService(IFormView view) {
		super(view);
	}
}
