package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据应用参数的工具类
 */
public class AppParameterHelper {

    /**
     * 通过单据标识获取参数信息
     *
     * @param formId 单据标识
     * @param orgId  业务组织id
     * @param key    需要获取的key值
     * @return 参数值
     */
    @SdkDeprecated
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {

        // Returns null when the form has no config or no app. The form's app value is passed on as
        // an app number and converted to the real app id in getAppParameterByAppNumber.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if(formConfig == null || formConfig.getAppId() == null){
            return null;
        }
        // 业务组织视图
        String orgViewType = BizAppHelper.getBizAppOrgFuncByFormId(formId);
        // 根据单据所属应用和业务组织视图等获取参数
        return getAppParameterByAppNumber(formConfig.getAppId(), orgViewType, orgId, key);
    }

    /**
     * 通过单据标识获取参数信息
     *
     * @param formId 单据标识
     * @param orgViewType  业务组织参数类型
     * @param orgId  业务组织id
     * @param key    需要获取的key值
     * @return 参数值
     */
    @Deprecated
    public static Object getAppParameterByFormId(String formId, String orgViewType, Long orgId, String key) {

        return null;
    }

    /**
     * 通过应用标识获取参数
     *
     * @param appId 应用标识
     * @param orgViewType  业务组织视图标识
     * @param orgId  业务组织id
     * @param key    需要获取的key值
     * @return 参数值
     */
    @Deprecated
    public static Object getAppParameterByAppId(String appId, String orgViewType, Long orgId, String key) {

        return null;
    }


    /**
     * 通过应用标识获取参数
     *
     * @param appNumber 应用标识
     * @param orgViewType  业务组织视图标识
     * @param orgId  业务组织id
     * @param key    需要获取的key值
     * @return 参数值
     */
    public static Object getAppParameterByAppNumber(String appNumber, String orgViewType, Long orgId, String key) {

        // 调用平台底层方法，获取Meta元数据中的真实AppId
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        // 获取参数
        return SystemParamServiceHelper.getAppParameter(appId, orgViewType, orgId, key);
    }

    /**
     * 通过应用标识获取参数
     *
     * @param appId 应用标识
     * @param viewType  业务组织视图标识
     * @param orgId  业务组织id
     * @param key    需要获取的key值
     * @return 参数值
     */
    @SdkDeprecated
    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        // Reads through the parameter cache. No number-to-id conversion happens here, so appId is
        // used exactly as given.
        AppParam appParam = new AppParam(appId, viewType, orgId, Long.valueOf(0L));
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * 批量获取应用参数
     * @param formId 表单ID
     * @param orgIds 组织ID列表
     * @return 结果
     */
    public static Map<String, Map<String, Object>> getBatchAppParameterByFormId(String formId, List<Long> orgIds){
        // Fetches parameters for all orgIds in one cached read instead of one call per org.
        // Returns null under the same conditions as the single-value lookup.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if(formConfig == null || formConfig.getAppId() == null){
            return null;
        }
        // 业务组织视图
        String orgViewType = BizAppHelper.getBizAppOrgFuncByFormId(formId);
        // Converts the form's app number to the app id before building the AppParam, as
        // getAppParameterByAppNumber does.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(formConfig.getAppId());
        return ParameterReader.loadBatchSystemParameterByOrgFromCache(new AppParam(null, appId, orgViewType, orgIds, Long.valueOf(0L), Long.valueOf(0L)));
    }

}
