/*
 * Finds the business organization function of the app a form belongs to, using the form's cached
 * config and then the app record.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务应用的工具类
 */
public class BizAppHelper {

    /**
     * 获取单据所属应用的业务组织职能（组织视图）
     *
     * @param formId 单据标识
     * @return 组织职能，单据无所属应用时为 null
     */
    public static String getBizAppOrgFuncByFormId(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (formConfig == null || formConfig.getAppId() == null) {
            return null;
        }
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "orgfunc",
                new QFilter("number", "=", formConfig.getAppId()).toArray());
        return bizApp == null ? null : bizApp.getString("orgfunc");
    }
}
