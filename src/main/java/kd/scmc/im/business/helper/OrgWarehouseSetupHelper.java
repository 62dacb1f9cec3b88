/*
 * Enables a batch of organisation-warehouse setup records in one call. The JSON array of ids
 * selects records through WarehouseHelper, and each record found gets the given start date, a
 * last-close date one day earlier and a new start status, and then all of them are saved together.
 * The result is returned as a JSON object with isSuccess plus either successMessage or
 * errorMessage. Every branch also fills one operation-log record built by getAppLogInfo, which is
 * written once at the end.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 组织仓库启用-批量启用
 */
public class OrgWarehouseSetupHelper {

    /**
     * Every failure branch writes this into the log record's status; the success branch leaves the
     * status as the new record has it.
     */
    public static final String STATUS_FAIL = "0";

    /**
     * Returns isSuccess false with an error message when idsObject is null, when no record
     * matches, or when setupDate is null; records are saved only when the date is non-null and at
     * least one record matches.
     */
    @SdkDeprecated
    public static JSONObject setOrgWarehouseSetup( Date setupDate, String idsObject ) {
        JSONObject jsonObject = new JSONObject();
        // 操作日志信息
        OpLogAppInfo appLogInfo = getAppLogInfo();
        if ( idsObject != null ) {
            JSONArray ids = JSONArray.parseArray( idsObject );
            // Only records that the helper returns for the value "A" and the given ids are
            // changed, so ids with no such record are left out without any message.
            DynamicObject[] unSetupOrgWarehouse = WarehouseHelper.getSetupOrgWarehouse( "A",
                    new QFilter( "id", "in", ids ) );
            if ( Arrays.stream( unSetupOrgWarehouse ).count() > 0 ) {
                if ( setupDate != null ) {
                    for ( DynamicObject item : unSetupOrgWarehouse ) {
                        item.set( "startdate", setupDate );
                        // A start date of day D yields a last-close date of D minus one day.
                        item.set( "lastclosedate", DateUtils.reduceOneDay( setupDate ) );
                        item.set( "startstatus", "B" );
                    }
                    SaveServiceHelper.save( unSetupOrgWarehouse );
                    String message = ResManager.loadKDString( "启用成功。", "OrgWarehouseSetupHelper_0", "scmc-im-business" );
                    appLogInfo.setOpDesc( new MultiLangEnumBridge( "启用成功。", "OrgWarehouseSetupHelper_0", "scmc-im-business" ) );
                    jsonObject.put( "successMessage", message );
                    jsonObject.put( "isSuccess", Boolean.TRUE );
                } else {
                    StringBuilder names = new StringBuilder();
                    for ( DynamicObject item : unSetupOrgWarehouse ) {
                        DynamicObject warehouse = item.getDynamicObject( "warehouse" );
                        if ( warehouse != null ) {
                            Object name = warehouse.get( "name" );
                            if ( name != null ) {
                                names.append( "," ).append( name );
                            }
                        }
                    }
                    // Each name is appended with a leading comma, so dropping the first comma
                    // turns ",W1,W2" into "W1,W2"; with no names the string stays empty.
                    String nameString = names.toString().replaceFirst( ",", "" );
                    String message = String.format( ResManager.loadKDString( "“%s”因启用日期为空，启用失败，请先填写。", "OrgWarehouseSetupHelper_4", "scmc-im-business" ), nameString );
                    appLogInfo.setStatus( STATUS_FAIL );
                    appLogInfo.setOpDesc( new MultiLangEnumBridge( "“%s”因启用日期为空，启用失败，请先填写。", "OrgWarehouseSetupHelper_4", "scmc-im-business" ), nameString );
                    jsonObject.put( "errorMessage", message );
                    jsonObject.put( "isSuccess", Boolean.FALSE );
                }
            } else {
                String message = ResManager.loadKDString( "未查询到相关数据。", "OrgWarehouseSetupHelper_3", "scmc-im-business" );
                appLogInfo.setStatus( STATUS_FAIL );
                appLogInfo.setOpDesc( new MultiLangEnumBridge( "未查询到相关数据。", "OrgWarehouseSetupHelper_3", "scmc-im-business" ) );
                jsonObject.put( "errorMessage", message );
                jsonObject.put( "isSuccess", Boolean.FALSE );
            }
        } else {
            String message = ResManager.loadKDString( "启用失败", "OrgWarehouseSetupHelper_1", "scmc-im-business" );
            appLogInfo.setStatus( STATUS_FAIL );
            appLogInfo.setOpDesc( new MultiLangEnumBridge( "启用失败", "OrgWarehouseSetupHelper_1", "scmc-im-business" ) );
            jsonObject.put( "isSuccess", Boolean.FALSE );
            jsonObject.put( "errorMessage", message );
        }

        // Every branch reaches this point, so exactly one log entry is written per call, whether
        // it succeeds or fails.
        ILogService service = ServiceFactory.getService( ILogService.class );
        service.addLog( appLogInfo );

        return jsonObject;
    }

    private static OpLogAppInfo getAppLogInfo() {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizObjID( "im_invstart" );
        appLogInfo.setBizAppID( "=9Q86DR2P+Q" );
        // The context user id is parsed as a long, so a non-numeric id makes this throw before any
        // record is read.
        appLogInfo.setUserID( Long.parseLong( RequestContext.get().getUserId() ) );
        appLogInfo.setOpTime( new Date() );
        appLogInfo.setOpName( "init", new MultiLangEnumBridge( "启用", "OrgWarehouseSetupHelper_2", "scmc-im-business" ) );
        return appLogInfo;
    }
}
