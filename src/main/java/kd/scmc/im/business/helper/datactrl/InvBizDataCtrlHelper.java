/*
 * Limits which warehouses the current user may see or pick per org under warehouse isolation.
 * LimitHelper first checks that orgs are given and the controlled field exists on the bill, then
 * asks a WarehouseIsolateResultHandle. F7Helper climbs from an entry row to the bill's org,
 * continues only if that org is isolated, and turns the allowed ids into an id-in filter.
 * getEntityTypeList walks bos_entityobject parent links to list a bill and the entities it
 * inherits from.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.WareHouseIsolateHelper;

/**
 * 业务数据控制：当前用户在组织下可用的数据（仓库隔离）
 */
public class InvBizDataCtrlHelper {

    public static LimitHelper buildLimitHelper(WarehouseIsolateResultHandle resultHandle) {
        return new LimitHelper(resultHandle);
    }

    public static F7Helper buildF7Helper() {
        return new F7Helper();
    }

    /**
     * 按用户取受控字段可用的数据
     */
    public static class LimitHelper {

        /**
         * Computes the allowed ids once the field check passes.
         */
        private final WarehouseIsolateResultHandle resultHandle;

        LimitHelper(WarehouseIsolateResultHandle resultHandle) {
            this.resultHandle = resultHandle;
        }

        /**
         * 当前用户在组织下可用的受控字段数据；单据上没有该字段时不受控，返回空集合
         *
         * @param orgIds 组织id集合
         * @param formId 单据标识
         * @param ctrlField 受控字段（单据头或分录上的字段）
         * @return 数据id集合
         */
        public Set<Long> getDataByUser(List<Long> orgIds, String formId, String ctrlField) {
            // An empty set comes back both when the field is absent and when nothing is allowed.
            // F7Helper tells these apart by calling hasField again.
            if (orgIds == null || orgIds.isEmpty() || !hasField(formId, ctrlField)) {
                return new HashSet<>(1);
            }
            return resultHandle.handle(UserServiceHelper.getCurrentUserId(), orgIds, formId);
        }

        private static boolean hasField(String formId, String ctrlField) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
            // findProperty covers header fields. The loop then tries each entry after stripping an
            // entry-name prefix, so billentry.warehouse is checked as warehouse on billentry. A
            // name without a prefix is tested on every entry as is.
            if (type.findProperty(ctrlField) != null) {
                return true;
            }
            for (EntityType entryType : type.getAllEntities().values()) {
                if (entryType.getProperty(StringUtils.removeStart(ctrlField, entryType.getName() + ".")) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * F7选择时的数据控制过滤
     */
    public static class F7Helper {

        /**
         * 受控字段F7的过滤：单据组织开启仓库隔离时，限于当前用户在该组织可用的仓库
         *
         * @param entity 单据或其分录行
         * @param formId 单据标识
         * @param ctrlField 受控字段
         * @return 过滤条件，不受控时为null
         */
        public QFilter getF7QFilterByStrategy(DynamicObject entity, String formId, String ctrlField) {
            DynamicObject bill = entity;
            // Climbs parents until an object that has org, so an entry row resolves to its bill.
            // The climb stops at a parent that is not a DynamicObject.
            while (!bill.containsProperty("org") && bill.getParent() instanceof DynamicObject) {
                bill = (DynamicObject) bill.getParent();
            }
            DynamicObject org = bill.containsProperty("org") ? bill.getDynamicObject("org") : null;
            if (org == null) {
                return null;
            }
            List<Long> isolateOrgList = new ArrayList<>(1);
            // buildIsolateList fills isolateOrgList and this method reads only that list. An empty
            // result means no filter is returned.
            WareHouseIsolateHelper.buildIsolateList(Collections.singletonList((Long) org.getPkValue()), isolateOrgList,
                    new ArrayList<>(1));
            if (isolateOrgList.isEmpty()) {
                return null;
            }
            Set<Long> warehouseIds = buildLimitHelper(new WarehouseIsolateResultHandle())
                    .getDataByUser(isolateOrgList, formId, ctrlField);
            // null is returned only when the field is absent. When the field exists, an id-in
            // filter is built even if the allowed set is empty.
            return warehouseIds.isEmpty() && !LimitHelper.hasField(formId, ctrlField) ? null
                    : new QFilter("id", QCP.in, warehouseIds);
        }
    }

    /**
     * 单据及其继承的模板单据的标识，自身在前（取自实体对象的继承关系）
     */
    public static List<String> getEntityTypeList(String entityNumber) {
        List<String> types = new ArrayList<>();
        // The walk stops at a null or empty parent, and the contains check stops cycles. For
        // example, a → b → a gives [a, b].
        for (String number = entityNumber; number != null && !number.isEmpty() && !types.contains(number);) {
            types.add(number);
            // One query per inheritance level.
            DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "parent", new QFilter[] {new QFilter("number", QCP.equals, number)});
            number = entity == null ? null : entity.getString("parent");
        }
        return types;
    }
}
