/*
 * Field service for completion receipt and return bills that differs from PurInInvSchemeService
 * only in how an organisation-type owner is chosen.
 */
package kd.scmc.im.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 完工入库、退料单字段服务：没有业务组织，货主为组织时取库存组织的第一个货主
 */
@SdkDeprecated
public class ManuinInvSchemeService extends PurInInvSchemeService {

	public ManuinInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public ManuinInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public ManuinInvSchemeService(IFormView view) {
		super(view);
	}

	@Override
	protected Object getOrgOwner() {
		// Ignores bizorg and takes the first owner of the header org; an empty owner list returns
		// null, so the field stays blank instead of failing on get(0).
		List<Object> owners = this.getOwnerList((DynamicObject) this.getValue("org"));
		return owners.isEmpty() ? null : owners.get(0);
	}
}
