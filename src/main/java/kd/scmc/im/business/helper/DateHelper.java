/*
 * Finds an org's inventory start date from its started im_invstart records.
 */
package kd.scmc.im.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存日期帮助类
 */
public class DateHelper {

    /**
     * 库存启用日期：组织已启用（startstatus = B）的启用记录中最早的启用日期，未启用时为 null
     *
     * @param orgId 组织id
     * @return 启用日期
     */
    public static Date getInvStartedDate(Long orgId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("startstatus", "=", "B"),
                new QFilter("startdate", "is not null", null)};
        // Ordering by startdate ascending with a limit of 1 returns the earliest record. The
        // not-null filter stops a record without a date from being picked.
        DynamicObjectCollection rows = QueryServiceHelper.query("im_invstart", "startdate", filters, "startdate", 1);
        return rows.isEmpty() ? null : rows.get(0).getDate("startdate");
    }
}
