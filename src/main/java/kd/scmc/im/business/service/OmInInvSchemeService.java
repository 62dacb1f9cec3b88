/*
 * Field service for outsourced completion receipts that keeps every rule of
 * ManuinInvSchemeService, including the first-owner choice for organisation owners.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 委外完工入库单字段服务：取值规则同完工入库单
 */
@SdkDeprecated
public class OmInInvSchemeService extends ManuinInvSchemeService {

	public OmInInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public OmInInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public OmInInvSchemeService(IFormView view) {
		super(view);
	}
}
