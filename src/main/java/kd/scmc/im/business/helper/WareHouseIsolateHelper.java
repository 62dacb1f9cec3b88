/*
 * Builds list filters and F7 picker filters that limit inventory bills and warehouse choices to
 * the warehouses the current user may use when an org has warehouse isolation turned on. Org ids
 * first pass through buildIsolateList, which splits them into isolated and not-isolated lists from
 * each org's stored parameter. Bills of not-isolated orgs pass, while bills of isolated orgs must
 * carry an allowed warehouse on the entry fields that the form id selects. Allowed warehouses come
 * either from the user's KCZ operator records or from the data control helpers. The operator chain
 * runs operator groups, then the user's operators, then warehouse setups, and orgs where the user
 * has no setup fall back to all their setups.
 */
package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.helper.InvDbParamHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no instance state; every method is static and reads the current user and the stored
 * parameters again on each call.
 */
public class WareHouseIsolateHelper {

    /**
     * Entry-level field paths shared by the filter builders; the billentry prefix puts each
     * condition on the bill's entry rows rather than on the header.
     */
    private static final String OUT_WAREHOUSE = "billentry.outwarehouse";
    private static final String IN_WAREHOUSE = "billentry.inwarehouse";
    private static final String WAREHOUSE = "billentry.warehouse";

    /**
     * Adds the isolation filter to a list's filter event. When the event has no main org filter,
     * the passed orgIds are replaced by the user's permission orgs for billFormId. A null filter
     * means no org is isolated or the user has no allowed warehouse, and then the event is left
     * unchanged.
     */
    @Deprecated
    public static void setWareHoseFilter(SetFilterEvent e, List<Long> orgIds, String billFormId) {
        if (e.getMainOrgQFilter() == null) {
            orgIds = buildOrgIds(billFormId);
        }
        QFilter filter = getWareHouseFilter(orgIds, billFormId);
        if (filter == null) {
            return;
        }
        e.getQFilters().add(filter);
    }

    /**
     * Same flow as the form-only variant, but the fallback permission orgs are looked up within
     * appId.
     */
    @Deprecated
    public static void setWareHoseFilter(String appId, SetFilterEvent e, List<Long> orgIds, String billFormId) {
        if (e.getMainOrgQFilter() == null) {
            orgIds = buildOrgIds(billFormId, appId);
        }
        QFilter filter = getWareHouseFilter(orgIds, billFormId);
        if (filter == null) {
            return;
        }
        e.getQFilters().add(filter);
    }

    /**
     * Data control variant: fallback orgs come from NewInvOrgHelper's permission list for the
     * user, and the allowed warehouses come from getWareHouseFilterByDataCtrl instead of operator
     * setups.
     */
    public static void setWareHoseFilterByDataCtrl(String appId, SetFilterEvent e, List<Long> orgIds,
            String billFormId) {
        if (e.getMainOrgQFilter() == null) {
            orgIds = NewInvOrgHelper.getPermissionOrgListByUserId(billFormId, appId);
        }
        QFilter filter = getWareHouseFilterByDataCtrl(orgIds, billFormId);
        if (filter == null) {
            return;
        }
        e.getQFilters().add(filter);
    }

    /**
     * Only a null orgIds triggers the permission-org lookup; an empty list is used as given. The
     * result may be null, meaning no restriction applies.
     */
    @Deprecated
    public static QFilter getWareHoseFilter(List<Long> orgIds, String billFormId) {
        if (orgIds == null) {
            orgIds = buildOrgIds(billFormId);
        }
        return getWareHouseFilter(orgIds, billFormId);
    }

    /**
     * App-scoped form of the method above; null orgIds are filled from the permission orgs of
     * billFormId within appId.
     */
    public static QFilter getWareHoseFilter(String appId, List<Long> orgIds, String billFormId) {
        if (orgIds == null) {
            orgIds = buildOrgIds(billFormId, appId);
        }
        return getWareHouseFilter(orgIds, billFormId);
    }

    /**
     * Core filter for operator-based isolation. Example for the default branch: with orgs [1,2],
     * only org 2 isolated, and the user holding warehouses 7 and 8 in org 2, the filter admits
     * bills of org 1 plus bills of org 2 whose entry warehouse is 7, 8 or 0. It returns null when
     * no org is isolated or the user has no warehouse in the isolated orgs.
     */
    private static QFilter getWareHouseFilter(List<Long> orgIds, String billFormId) {
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> isolatedOrgList = new ArrayList<>(16);
        List<Long> notIsolatedOrgList = new ArrayList<>(16);
        buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);

        if (CollectionUtils.isEmpty(isolatedOrgList)) {
            return null;
        }
        // Isolated orgs where the user has no setup of their own contribute all their setups with
        // startstatus B, so this list is empty only when those orgs have none at all.
        List<DynamicObject> isolatedWareHouses = getWarehouseByUserIdAndOrgId(userId, isolatedOrgList);
        if (CollectionUtils.isEmpty(isolatedWareHouses)) {
            return null;
        }
        List<Long> isolatedWHIds = new ArrayList<>(isolatedWareHouses.size());
        for (DynamicObject wareHose : isolatedWareHouses) {
            // The primary key of a loaded warehouse object is cast straight to Long.
            Long wareHosePkValue = (Long) wareHose.getPkValue();
            isolatedWHIds.add(wareHosePkValue);
        }

        // True only when the whisolateallowempty inventory parameter does not exist; when true,
        // bills with no entry rows also pass the filter.
        boolean allowEmptyEntry = !InvDbParamHelper.existsInvDbParam("whisolateallowempty");

        // Transfer direct bill. filter1 admits a bill when either its out org or its org is not
        // isolated. filter2 admits entries whose warehouse and out warehouse are both 0. filter3
        // and filter4 each check one side's warehouse against the allowed ids, but only when that
        // side's org is isolated.
        if (billFormId.equals("im_transdirbill")) {
            QFilter filter1 =
                    new QFilter("outorg", QCP.in, notIsolatedOrgList).or("org", QCP.in, notIsolatedOrgList);
            if (allowEmptyEntry) {
                // or() appends the condition to filter1 itself, so the returned value does not
                // need to be kept.
                filter1.or("billentry", QCP.equals, null);
            }

            QFilter filter2 = new QFilter(OUT_WAREHOUSE, QCP.equals, 0).and(WAREHOUSE, QCP.equals, 0);
            QFilter filter3 =
                    new QFilter("outorg", QCP.in, isolatedOrgList).and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
            QFilter filter4 =
                    new QFilter("org", QCP.in, isolatedOrgList).and(WAREHOUSE, QCP.in, isolatedWHIds);

            // The four groups are alternatives, so a bill passes when any one of them matches.
            return filter1.or(filter2).or(filter3).or(filter4);
        } else if ("im_transoutbill".equals(billFormId)) {
            return buildTransOutWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_transinbill".equals(billFormId)) {
            return buildTransInWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_purinbill".equals(billFormId)
                || "im_invinspectbill".equals(billFormId)) {
            return buildPurWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_saloutbill".equals(billFormId)) {
            return buildSalWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_mdc_ominbill".equals(billFormId)
                || "im_mdc_omcmplinbill".equals(billFormId)) {
            return buildMdcWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else {
            // Default branch: bills of not-isolated orgs pass, and bills of isolated orgs pass
            // when the entry warehouse is an allowed id or 0.
            QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList);
            if (allowEmptyEntry) {
                filter.or("billentry", QCP.equals, null);
            }

            QFilter qFilter1 = new QFilter(WAREHOUSE, QCP.in, isolatedWHIds).or(WAREHOUSE, QCP.equals, 0);
            QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
            QFilter qFilter3 = qFilter1.and(qFilter2);
            filter.or(qFilter3);
            return filter;
        }
    }

    /**
     * Data control variant of the core filter. For each isolated org, the data control helper is
     * asked once for the warehouse ids allowed on the "warehouse" field. An org with no result is
     * added to notIsolatedOrgList, so its bills pass through the not-isolated branch. Example:
     * isolated [2,3], where the helper returns {7} for org 2 and nothing for org 3, gives allowed
     * ids [7], and org 3 joins the not-isolated list.
     */
    private static QFilter getWareHouseFilterByDataCtrl(List<Long> orgIds, String billFormId) {
        List<Long> isolatedOrgList = new ArrayList<>(16);
        List<Long> notIsolatedOrgList = new ArrayList<>(16);
        buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);

        if (CollectionUtils.isEmpty(isolatedOrgList)) {
            return null;
        }
        List<Long> isolatedWHIds = new ArrayList<>();
        String ctrlField = "warehouse";
        for (Long isolatedOrg : isolatedOrgList) {
            Set<Long> isolatedWHIdSet = InvBizDataCtrlHelper.buildLimitHelper(new WarehouseIsolateResultHandle())
                    .getDataByUser(Collections.singletonList(isolatedOrg), billFormId, ctrlField);
            if (CollectionUtils.isEmpty(isolatedWHIdSet)) {
                notIsolatedOrgList.add(isolatedOrg);
            } else {
                isolatedWHIds.addAll(isolatedWHIdSet);
            }

        }
        // Keeps the allowed list non-empty. With only 0 in it, the in-conditions can match only
        // entries whose warehouse id is 0.
        if (isolatedWHIds.isEmpty()) {
            isolatedWHIds.add(0L);
        }

        boolean allowEmptyEntry = !InvDbParamHelper.existsInvDbParam("whisolateallowempty");
        // This branch has no group for both warehouses being 0. A transfer direct bill of an
        // isolated org therefore passes only through an allowed warehouse on the side whose org is
        // isolated, or through the not-isolated or empty-entry conditions.
        if (billFormId.equals("im_transdirbill")) {
            QFilter filter1 =
                    new QFilter("outorg", QCP.in, notIsolatedOrgList).or("org", QCP.in, notIsolatedOrgList);
            if (allowEmptyEntry) {
                filter1.or("billentry", QCP.equals, null);
            }

            QFilter filter3 =
                    new QFilter("outorg", QCP.in, isolatedOrgList).and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
            QFilter filter4 =
                    new QFilter("org", QCP.in, isolatedOrgList).and(WAREHOUSE, QCP.in, isolatedWHIds);

            return filter1.or(filter3).or(filter4);
        } else if ("im_transoutbill".equals(billFormId)) {
            return buildTransOutWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_transinbill".equals(billFormId)) {
            return buildTransInWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_invinspectbill".equals(billFormId)) {
            return buildInspectWarehouseQFilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_purinbill".equals(billFormId)) {
            return buildPurWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_saloutbill".equals(billFormId)) {
            return buildSalWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else if ("im_mdc_ominbill".equals(billFormId)
                || "im_mdc_omcmplinbill".equals(billFormId)) {
            return buildMdcWarehouseQfilter(isolatedOrgList, notIsolatedOrgList, isolatedWHIds, allowEmptyEntry);
        } else {
            // Default branch: bills of isolated orgs need an entry warehouse in the allowed ids.
            // The 0 placeholder added above is the only value by which an empty warehouse can
            // match here.
            QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList);
            if (allowEmptyEntry) {
                filter.or("billentry", QCP.equals, null);
            }

            QFilter qFilter1 = new QFilter(WAREHOUSE, QCP.in, isolatedWHIds);
            QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
            QFilter qFilter3 = qFilter1.and(qFilter2);
            filter.or(qFilter3);
            return filter;
        }
    }

    /**
     * Used for im_mdc_ominbill and im_mdc_omcmplinbill. A bill of an isolated org passes when its
     * entry warehouse or its out warehouse is an allowed id or 0.
     */
    private static QFilter buildMdcWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList,
            List<Long> isolatedWHIds,
            boolean allowEmptyEntry) {
        QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList);
        if (allowEmptyEntry) {
            filter.or("billentry", QCP.equals, null);
        }
        QFilter qFilter1 = new QFilter(WAREHOUSE, QCP.in, isolatedWHIds)
                .or(WAREHOUSE, QCP.equals, 0).or(OUT_WAREHOUSE, QCP.in, isolatedWHIds)
                .or(OUT_WAREHOUSE, QCP.equals, 0);
        QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
        QFilter qFilter3 = qFilter1.and(qFilter2);
        filter.or(qFilter3);
        return filter;
    }

    /**
     * Sales out bills: an isolated org's bill passes when its entry warehouse is allowed or 0, or
     * when its in warehouse is allowed.
     */
    private static QFilter buildSalWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList,
            List<Long> isolatedWHIds,
            boolean allowEmptyEntry) {
        QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList);
        if (allowEmptyEntry) {
            filter.or("billentry", QCP.equals, null);
        }

        QFilter qFilter1 = new QFilter(WAREHOUSE, QCP.in, isolatedWHIds)
                .or(WAREHOUSE, QCP.equals, 0)
                .or(IN_WAREHOUSE, QCP.in, isolatedWHIds);
        QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
        QFilter qFilter3 = qFilter1.and(qFilter2);
        filter.or(qFilter3);
        return filter;
    }

    /**
     * Used for purchase in bills, and also for inspection bills in the operator variant. An
     * isolated org's bill passes when its entry warehouse is allowed or 0, or when its out
     * warehouse is allowed.
     */
    private static QFilter buildPurWarehouseQfilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList,
            List<Long> isolatedWHIds,
            boolean allowEmptyEntry) {
        QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList);
        if (allowEmptyEntry) {
            filter.or("billentry", QCP.equals, null);
        }

        QFilter qFilter1 = new QFilter(WAREHOUSE, QCP.in, isolatedWHIds)
                .or(WAREHOUSE, QCP.equals, 0)
                .or(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
        QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
        QFilter qFilter3 = qFilter1.and(qFilter2);
        filter.or(qFilter3);
        return filter;
    }

    /**
     * Inspection bills under data control: any of the four warehouse fields being an allowed id
     * lets an isolated org's bill through. No 0 alternative is added here, apart from the 0
     * placeholder the caller may put in the allowed ids.
     */
    private static QFilter buildInspectWarehouseQFilter(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList,
            List<Long> isolatedWHIds,
            boolean allowEmptyEntry) {
        QFilter filter = new QFilter("org", QCP.in, notIsolatedOrgList);
        if (allowEmptyEntry) {
            filter.or("billentry", QCP.equals, null);
        }

        QFilter qFilter1 = new QFilter(WAREHOUSE, QCP.in, isolatedWHIds)
                .or(OUT_WAREHOUSE, QCP.in, isolatedWHIds)
                .or("billentry.qualifiedwarehouse", QCP.in, isolatedWHIds)
                .or("billentry.unqualifiedwarehouse", QCP.in, isolatedWHIds);
        QFilter qFilter2 = new QFilter("org", QCP.in, isolatedOrgList);
        QFilter qFilter3 = qFilter1.and(qFilter2);
        filter.or(qFilter3);
        return filter;
    }

    /**
     * Transfer-in bill: "org" is the receiving org and "outorg" the sending one. filterOne admits
     * the bill when either org is not isolated.
     */
    private static QFilter buildTransInWarehouseQfilter(List<Long> isolatedOrgList,
            List<Long> notIsolatedOrgList,
            List<Long> isolatedWHIds,
            boolean allowEmptyEntry) {
        QFilter filterOne = new QFilter("org", QCP.in, notIsolatedOrgList)
                .or("outorg", QCP.in, notIsolatedOrgList);
        if (allowEmptyEntry) {
            filterOne.or("billentry", QCP.equals, null);
        }
        // 调入、调出仓库均为空时不过滤
        QFilter filterTwo = new QFilter(WAREHOUSE, QCP.equals, 0)
                .and(OUT_WAREHOUSE, QCP.equals, 0);
        // 调入组织隔离时按调入仓库过滤
        QFilter filterThree = new QFilter("org", QCP.in, isolatedOrgList)
                .and(WAREHOUSE, QCP.in, isolatedWHIds);
        // 调入组织隔离时按调出仓库过滤
        QFilter filterFour = new QFilter("org", QCP.in, isolatedOrgList)
                .and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
        // 调出组织隔离时按调出仓库过滤
        QFilter filterFive = new QFilter("outorg", QCP.in, isolatedOrgList)
                .and(OUT_WAREHOUSE, QCP.in, isolatedWHIds);
        // The five groups are alternatives; a bill passes when any of them matches.
        return filterOne.or(filterTwo).or(filterThree).or(filterFour).or(filterFive);
    }

    /**
     * Mirror of the transfer-in builder for transfer-out bills: "org" is the sending org and
     * "inorg" the receiving one.
     */
    private static QFilter buildTransOutWarehouseQfilter(List<Long> isolatedOrgList,
            List<Long> notIsolatedOrgList,
            List<Long> isolatedWHIds,
            boolean allowEmptyEntry) {
        QFilter filterOne = new QFilter("org", QCP.in, notIsolatedOrgList)
                .or("inorg", QCP.in, notIsolatedOrgList);
        if (allowEmptyEntry) {
            filterOne.or("billentry", QCP.equals, null);
        }
        // 调出、调入仓库均为空时不过滤
        QFilter filterTwo = new QFilter(WAREHOUSE, QCP.equals, 0)
                .and(IN_WAREHOUSE, QCP.equals, 0);
        // 调出组织隔离时按调出仓库过滤
        QFilter filterThree = new QFilter("org", QCP.in, isolatedOrgList)
                .and(WAREHOUSE, QCP.in, isolatedWHIds);
        // 调出组织隔离时按调入仓库过滤
        QFilter filterFour = new QFilter("org", QCP.in, isolatedOrgList)
                .and(IN_WAREHOUSE, QCP.in, isolatedWHIds);
        // 调入组织隔离时按调入仓库过滤
        QFilter filterFive = new QFilter("inorg", QCP.in, isolatedOrgList)
                .and(IN_WAREHOUSE, QCP.in, isolatedWHIds);
        return filterOne.or(filterTwo).or(filterThree).or(filterFour).or(filterFive);
    }

    /**
     * Each permission org map's "id" string is parsed to Long, keeping the helper's order;
     * Long.valueOf throws NumberFormatException for a non-numeric id.
     */
    @Deprecated
    private static List<Long> buildOrgIds(String entityName) {
        // 获取当前的业务单据权限组织列表
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgs(entityName);
        List<Long> orgIds = new ArrayList<>(permissionOrgs.size());
        for (Map<String, String> permissionOrg : permissionOrgs) {
            orgIds.add(Long.valueOf(permissionOrg.get("id")));
        }
        return orgIds;
    }

    /**
     * Same conversion, with the permission orgs scoped to appId.
     */
    private static List<Long> buildOrgIds(String entityName, String appId) {
        // 获取当前的业务单据权限组织列表
        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getPermissionOrgsByAppId(entityName, appId);
        List<Long> orgIds = new ArrayList<>(permissionOrgs.size());
        for (Map<String, String> permissionOrg : permissionOrgs) {
            orgIds.add(Long.valueOf(permissionOrg.get("id")));
        }
        return orgIds;
    }

    /**
     * The caller owns both output lists; they are appended to and never cleared. Example: orgIds
     * [1,2,3], where only org 2's fdata holds fwarehouseisolate "true", gives isolated [2] and not
     * isolated [1,3].
     */
    @SdkDeprecated
    public static void buildIsolateList(List<Long> orgIds, List<Long> isolateOrgList,
            List<Long> notIsolateOrgList) {
        // If this parameter object is not found, no org is marked isolated and every id falls into
        // notIsolateOrgList.
        ParamPublishObject param = ParameterReader.getParameterObject(null, "=9Q86DR2P+Q");
        if (param != null) {
            DynamicObjectCollection sysParams = ParameterHelper.queryAllOrgParams(orgIds, "05", param.getId());
            if (sysParams != null) {
                for (DynamicObject sysParam : sysParams) {
                    if (sysParam.get("fdata") != null) {
                        // fdata is parsed as JSON with fastjson. A row whose fdata is absent,
                        // parses to null or is an empty object is skipped, which leaves that org
                        // not isolated.
                        JSONObject sysParamJson = JSONObject.parseObject(sysParam.get("fdata").toString());
                        if (sysParamJson == null || sysParamJson.isEmpty()) {
                            continue;
                        }

                        String wareHouseIsolate = sysParamJson.getString("fwarehouseisolate");
                        // Boolean.parseBoolean is true only for "true", ignoring case, so a null
                        // or any other text counts as not isolated.
                        if (Boolean.parseBoolean(wareHouseIsolate)) {
                            isolateOrgList.add(sysParam.getLong("forgid"));
                        }
                    }
                }
            }
        }
        // Every input id not marked isolated is copied here. Duplicate ids in orgIds are copied as
        // they are, and contains scans the isolated list once per id.
        for (Long orgId : orgIds) {
            if (!isolateOrgList.contains(orgId)) {
                notIsolateOrgList.add(orgId);
            }
        }
    }

    /**
     * Returns false and leaves the picker's list filter untouched when getCustomWarehouseF7Filter
     * yields null; otherwise it replaces that filter.
     */
    @SdkDeprecated
    public static Boolean setWareHouseIsolateF7Filter(String formId, DynamicObject org,
            ListShowParameter showParameter) {
        QFilter warehouseF7Filter = getCustomWarehouseF7Filter(formId, org);
        if (warehouseF7Filter == null) {
            return false;
        }
        showParameter.getListFilterParameter().setFilter(warehouseF7Filter);
        return true;
    }

    /**
     * Delegates to the data control F7 helper for the given control field; the result may be null
     * when the strategy gives no filter.
     */
    public static QFilter getWarehouseIsolateQFilterByDataCtrl(DynamicObject entity, String formId, String ctrlField) {
        return InvBizDataCtrlHelper.buildF7Helper().getF7QFilterByStrategy(entity, formId, ctrlField);
    }

    /**
     * When data control gives no filter, the picker is limited to all warehouse ids that
     * WarehouseHelper returns for orgId, so this method always sets some filter.
     */
    public static void setWarehouseQFilterByDataCtrl(Long orgId, ListShowParameter showParameter, String formId,
            DynamicObject entity, String ctrlField) {
        QFilter qFilter = getWarehouseIsolateQFilterByDataCtrl(entity, formId, ctrlField);
        if (null != qFilter) {
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            Long[] allWhs = WarehouseHelper.getAllWarehouseIDs(orgId);
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
        }
    }

    /**
     * Multi-org picker filter. Orgs marked isolated in their app parameter contribute the user's
     * warehouses, orgs marked not isolated contribute all warehouses from
     * getAllFinishInitWarehouseIDsByOrgIds, and orgs without the key contribute nothing. Returns
     * null when orgIds is empty or no parameters come back.
     */
    public static QFilter getCustomWarehouseF7Filter(String formId, List<Long> orgIds) {
        if (orgIds.isEmpty()) {
            return null;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        Map<String, Map<String, Object>> batchAppParameters =
                AppParameterHelper.getBatchAppParameterByFormId(formId, orgIds);
        if (batchAppParameters == null || batchAppParameters.isEmpty()) {
            return null;
        }

        List<Long> isoOrgIds = new ArrayList<>(16);
        List<Long> noIsoOrgIds = new ArrayList<>(16);
        // Map keys are org ids as strings and are parsed back to Long. The fwarehouseisolate value
        // must be a Boolean because it is cast and unboxed directly.
        for (Map.Entry<String, Map<String, Object>> batchAppParameter : batchAppParameters.entrySet()) {
            String orgId = batchAppParameter.getKey();
            Map<String, Object> parameters = batchAppParameter.getValue();
            if (parameters != null && parameters.containsKey("fwarehouseisolate")) {
                boolean wareHouseIsolate = (Boolean) parameters.get("fwarehouseisolate");
                if (wareHouseIsolate) {
                    isoOrgIds.add(Long.valueOf(orgId));
                } else {
                    noIsoOrgIds.add(Long.valueOf(orgId));
                }
            }
        }

        List<Long> wareHouseIds = new ArrayList<>(16);

        // Passing formId makes count scheme and count bill forms also require initstatus B on the
        // setups. An empty isoOrgIds returns an empty list without querying.
        List<DynamicObject> wareHouses = getWarehouseByUserIdAndOrgId(userId, isoOrgIds, formId);
        for (DynamicObject wareHose : wareHouses) {
            Long wareHosePkValue = wareHose.getLong("id");
            wareHouseIds.add(wareHosePkValue);
        }
        if (!noIsoOrgIds.isEmpty()) {
            wareHouseIds.addAll(WarehouseHelper.getAllFinishInitWarehouseIDsByOrgIds(noIsoOrgIds));
        }
        // The two id sources may overlap; repeated ids do not change what the in-condition
        // matches.
        return new QFilter("id", "in", wareHouseIds);
    }

    /**
     * Single-org picker filter. Only an explicit Boolean false turns isolation off, so a missing
     * or non-Boolean parameter is treated as isolated. It also returns null when the user has no
     * warehouse in the org, and the caller then leaves the picker unrestricted.
     */
    public static QFilter getCustomWarehouseF7Filter(String formId, DynamicObject org) {
        if (org == null) {
            return null;
        }
        long userId = UserServiceHelper.getCurrentUserId();
        Object wareHouseIsolate =
                AppParameterHelper.getAppParameterByFormId(formId, (Long) org.getPkValue(), "fwarehouseisolate");
        if (wareHouseIsolate instanceof Boolean && !(Boolean) wareHouseIsolate) {
            return null;
        }
        List<DynamicObject> wareHouses;
        // The count forms use the formId overload, so only setups with initstatus B are considered
        // for them.
        if ("im_invcountscheme".equals(formId) || "im_invcountbill".equals(formId)) {
            wareHouses =
                    getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(org.getLong("id")), formId);
        } else {
            wareHouses = getWarehouseByUserIdAndOrgId(userId, Collections.singletonList(org.getLong("id")));
        }
        if (CollectionUtils.isEmpty(wareHouses)) {
            return null;
        }
        List<Long> wareHouseIds = new ArrayList<>(16);
        for (DynamicObject wareHose : wareHouses) {
            Long wareHosePkValue = (Long) wareHose.getPkValue();
            wareHouseIds.add(wareHosePkValue);
        }
        return new QFilter("id", "in", wareHouseIds);
    }

    /**
     * Builds an isolation filter on the warehouse field named by queryKey. It never returns null:
     * with no isolated org or no allowed warehouse, it falls back to org in orgIds. A null or
     * empty orgIds is replaced by the user's permission orgs for billFormId.
     */
    @Deprecated
    public static QFilter getCAWHIsolateQFilter(List<Long> orgIds, String billFormId, String queryKey) {
        long userId = UserServiceHelper.getCurrentUserId();
        if (orgIds == null || orgIds.isEmpty()) {
            orgIds = buildOrgIds(billFormId);
        }
        List<Long> isolatedOrgList = new ArrayList<>(16);
        List<Long> notIsolatedOrgList = new ArrayList<>(16);
        buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);

        // 未开启仓库隔离
        if (CollectionUtils.isEmpty(isolatedOrgList)) {
            return new QFilter("org", QCP.in, orgIds);
        }
        List<DynamicObject> isolatedWareHouses = getWarehouseByUserIdAndOrgId(userId, isolatedOrgList);
        if (CollectionUtils.isEmpty(isolatedWareHouses)) {
            return new QFilter("org", QCP.in, orgIds);
        }
        return getFilterByCA(isolatedOrgList, notIsolatedOrgList, isolatedWareHouses, queryKey);
    }

    /**
     * App-scoped form; the permission-org fallback is looked up within appId.
     */
    public static QFilter getCAWHIsolateQFilter(String appId, List<Long> orgIds, String billFormId, String queryKey) {
        long userId = UserServiceHelper.getCurrentUserId();
        if (orgIds == null || orgIds.isEmpty()) {
            orgIds = buildOrgIds(billFormId, appId);
        }
        List<Long> isolatedOrgList = new ArrayList<>(16);
        List<Long> notIsolatedOrgList = new ArrayList<>(16);
        buildIsolateList(orgIds, isolatedOrgList, notIsolatedOrgList);

        // 未开启仓库隔离
        if (CollectionUtils.isEmpty(isolatedOrgList)) {
            return new QFilter("org", QCP.in, orgIds);
        }
        List<DynamicObject> isolatedWareHouses = getWarehouseByUserIdAndOrgId(userId, isolatedOrgList);
        if (CollectionUtils.isEmpty(isolatedWareHouses)) {
            return new QFilter("org", QCP.in, orgIds);
        }
        return getFilterByCA(isolatedOrgList, notIsolatedOrgList, isolatedWareHouses, queryKey);
    }

    /**
     * Example: isolated [2] with allowed warehouses 7 and 8, and not isolated [1], gives (org in
     * [2] and queryKey in [7,8]) or org in [1].
     */
    private static QFilter getFilterByCA(List<Long> isolatedOrgList, List<Long> notIsolatedOrgList,
            List<DynamicObject> isolatedWareHouses, String queryKey) {
        List<Long> isolatedWHIds = new ArrayList<Long>(isolatedWareHouses.size());
        for (DynamicObject wareHose : isolatedWareHouses) {
            Long wareHosePkValue = (Long) wareHose.getPkValue();
            isolatedWHIds.add(wareHosePkValue);
        }
        QFilter filter = new QFilter("org", QCP.in, isolatedOrgList)
                .and(new QFilter(queryKey, QCP.in, isolatedWHIds));
        // or() extends filter itself, which is why its return value is not used.
        filter.or(new QFilter("org", QCP.in, notIsolatedOrgList));
        return filter;
    }

    /**
     * 根据userId返回所有属于KCZ类型的操作员组下的仓库
     * 
     * @param userId
     *            用户id
     * @param orgIds
     *            组织id集合
     * @return 仓库列表
     */
    @SdkDeprecated
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(Long userId, List<Long> orgIds) {
        List<DynamicObject> warehouses = new ArrayList<>(16);
        if (orgIds.isEmpty()) {
            return warehouses;
        }
        // 获取操作员
        Set<Long> operatorGrp = getOperatorGroupByOrg(orgIds);
        Set<Long> operatorIds = getOperatorIds(userId, operatorGrp);

        // 获取操作员下所有的仓库信息
        DynamicObject[] warehouseSetups = getWarehouseSetups(orgIds, operatorIds, null);

        // 获取操作员下所有的仓库
        warehouseCorrection(orgIds, warehouses, warehouseSetups);
        return warehouses;
    }

    /**
     * 根据userId返回所有属于KCZ类型的操作员组下的仓库
     *
     * @param userId
     *            用户id
     * @param orgIds
     *            组织id集合
     * @return 组织id与仓库id集合的映射
     */
    public static Map<Long, Set<Long>> getWarehouseByUserIdAndOrgIds(Long userId, List<Long> orgIds) {
        // Same chain as the list variant, but the result is grouped as org id to warehouse ids; it
        // returns an empty map when there are no orgs.
        if (orgIds.isEmpty()) {
            return new HashMap<>(1);
        }
        // 获取操作员
        Set<Long> operatorGrp = getOperatorGroupByOrg(orgIds);
        Set<Long> operatorIds = getOperatorIds(userId, operatorGrp);
        // 获取操作员下所有的仓库信息
        DynamicObject[] warehouseSetups = getWarehouseSetups(orgIds, operatorIds, null);
        // 获取操作员下所有的仓库id集合
        return warehouseIds(orgIds, warehouseSetups);
    }

    /**
     * 根据userId返回所有属于KCZ类型的操作员组下的仓库
     *
     * @param userId
     *            用户id
     * @param orgIds
     *            组织id集合
     * @param formId
     *            单据标识
     * @return 仓库列表
     */
    @SdkDeprecated
    public static List<DynamicObject> getWarehouseByUserIdAndOrgId(Long userId, List<Long> orgIds, String formId) {
        // formId only changes the setup query, adding the initstatus condition for the two count
        // forms.
        List<DynamicObject> warehouses = new ArrayList<>(16);
        if (orgIds.isEmpty()) {
            return warehouses;
        }
        // 获取操作员
        Set<Long> operatorGrp = getOperatorGroupByOrg(orgIds);
        Set<Long> operatorIds = getOperatorIds(userId, operatorGrp);

        // 获取操作员下所有的仓库信息
        DynamicObject[] warehouseSetups = getWarehouseSetups(orgIds, operatorIds, formId);

        // 获取操作员下所有的仓库
        warehouseCorrection(orgIds, warehouses, warehouseSetups);
        return warehouses;
    }

    /**
     * 根据组织获取启用的KCZ类型操作员组
     * 
     * @param orgIdList 组织Id集合
     * @return 操作员组Id集合
     */
    private static Set<Long> getOperatorGroupByOrg(List<Long> orgIdList) {
        // All three filters must hold, so only enabled KCZ groups visible to these orgs that have
        // at least one enabled operator entry are returned. The result is an immutable empty set
        // when none match.
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIdList, true);
        QFilter qFilter2 = new QFilter("operatorgrouptype", QCP.equals, "KCZ");
        qFilter2.and("enable", QCP.equals, "1");
        QFilter operatorFilter = new QFilter("entryentity.operator.enable", QCP.equals, "1");
        DynamicObjectCollection operatorGroups =
                QueryServiceHelper.query("bd_operatorgroup", "id", new QFilter[] {qFilter1, qFilter2, operatorFilter});
        if (operatorGroups != null && !operatorGroups.isEmpty()) {
            Set<Long> operatorGroupList = new HashSet<>(operatorGroups.size());
            for (DynamicObject operatorGroup : operatorGroups) {
                operatorGroupList.add(operatorGroup.getLong("id"));
            }
            return operatorGroupList;
        }
        return Collections.emptySet();
    }

    /**
     * 汇总操作员下的仓库，并补充无操作员的组织下的全部仓库
     * 
     * @param orgIds 组织
     * @param warehouses 结果仓库列表
     * @param warehouseSetups 操作员下的仓库信息
     */
    private static void warehouseCorrection(List<Long> orgIds, List<DynamicObject> warehouses,
            DynamicObject[] warehouseSetups) {
        // Starts from a copy of the org ids and removes each org that has a setup row, leaving
        // orgs where the user has none. Example: orgs [10,20] with setups only in org 10 for
        // warehouses A and B gives A and B, plus every warehouse set up in org 20 with startstatus
        // B.
        List<Object> notOperatorOrgIds = new ArrayList<>(orgIds);
        for (DynamicObject warehouseSetup : warehouseSetups) {
            warehouses.add(warehouseSetup.getDynamicObject("warehouse"));

            DynamicObject org = warehouseSetup.getDynamicObject("org");
            Object orgId = org.getPkValue();
            // The list is typed as Object, so remove takes the object overload and drops one equal
            // id rather than an index.
            notOperatorOrgIds.remove(orgId);
        }
        if (!notOperatorOrgIds.isEmpty()) {
            // 取所有的仓库
            QFilter orgf = new QFilter("org", QCP.in, notOperatorOrgIds.toArray());
            orgf.and("startstatus", QCP.equals, "B");
            Map<Object, DynamicObject> warehouseDycs =
                    BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                            "warehouse", new QFilter[] {orgf});
            // Fallback warehouses are read from the cache-backed load, keyed by setup id, so map
            // order sets their order in the result.
            for (Map.Entry<Object, DynamicObject> objectEntry : warehouseDycs.entrySet()) {
                DynamicObject warehouse = objectEntry.getValue().getDynamicObject("warehouse");
                warehouses.add(warehouse);
            }
        }
    }

    /**
     * Same fallback logic as warehouseCorrection, but it fills a map of org id to warehouse-id
     * sets; the fallback rows read org.id and warehouse.id directly.
     */
    private static Map<Long, Set<Long>> warehouseIds(List<Long> orgIds, DynamicObject[] warehouseSetups) {
        Map<Long, Set<Long>> orgToWarehouse = new HashMap<>(16);
        List<Object> notOperatorOrgIds = new ArrayList<>(orgIds);
        for (DynamicObject warehouseSetup : warehouseSetups) {
            Long warehouseId = warehouseSetup.getLong("warehouse.id");

            DynamicObject org = warehouseSetup.getDynamicObject("org");
            // The key lookup uses the raw primary key, which matches the Long keys stored just
            // below.
            if (!orgToWarehouse.containsKey(org.getPkValue())) {
                orgToWarehouse.put((Long) org.getPkValue(), new HashSet<>(16));
            }
            orgToWarehouse.get((Long) org.getPkValue()).add(warehouseId);
            Object orgId = org.getPkValue();
            notOperatorOrgIds.remove(orgId);
        }
        if (!notOperatorOrgIds.isEmpty()) {
            // 取所有的仓库Id
            QFilter orgf = new QFilter("org", QCP.in, notOperatorOrgIds.toArray());
            orgf.and("startstatus", QCP.equals, "B");
            Map<Object, DynamicObject> warehouseDycs =
                    BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                            "org,warehouse", new QFilter[] {orgf});
            for (Map.Entry<Object, DynamicObject> objectEntry : warehouseDycs.entrySet()) {
                Long warehouseId = objectEntry.getValue().getLong("warehouse.id");
                Long orgId = objectEntry.getValue().getLong("org.id");
                if (!orgToWarehouse.containsKey(orgId)) {
                    orgToWarehouse.put(orgId, new HashSet<>());
                }
                orgToWarehouse.get(orgId).add(warehouseId);
            }
        }
        return orgToWarehouse;
    }

    /**
     * 获取操作员下的所有的仓库配置信息
     * 
     * @param orgIds 组织
     * @param operatorIds 操作员Id
     * @return 操作员下的仓库配置
     */
    private static DynamicObject[] getWarehouseSetups(List<Long> orgIds, Set<Long> operatorIds, String formId) {
        // 获取仓库及仓库对应组织
        QFilter qFilter = new QFilter("org", QCP.in, orgIds);
        // A setup qualifies only when it belongs to one of the orgs, lists one of the user's
        // operators in its operator entries, and has startstatus B.
        qFilter.and(new QFilter("operatorentity.operatoruser", QCP.in, operatorIds));
        qFilter.and(new QFilter("startstatus", QCP.equals, "B"));
        if ("im_invcountscheme".equals(formId)
                || "im_invcountbill".equals(formId)) {
            qFilter.and(new QFilter("initstatus", QCP.equals, "B"));
        }
        // Loads directly rather than from cache and reads only the org and warehouse fields that
        // the callers use.
        return BusinessDataServiceHelper.load("im_warehousesetup", "org,warehouse", qFilter.toArray());
    }

    /**
     * 获取当前用户相关的操作员Id
     * 
     * @param userId 用户id
     * @param operatorGrp 操作员组
     * @return 操作员Id
     */
    private static Set<Long> getOperatorIds(Long userId, Set<Long> operatorGrp) {
        // Selects the user's operator records of group type KCZ. When operatorGrp is empty the
        // group condition is left out, so operators of that type in any group match.
        QFilter qFilter1 = new QFilter("operatorid", QCP.equals, userId);
        qFilter1.and(new QFilter("opergrptype", QCP.equals, "KCZ"));
        if (operatorGrp != null && !operatorGrp.isEmpty()) {
            qFilter1.and(new QFilter("operatorgrpid", QCP.in, operatorGrp));
        }
        DynamicObject[] ids = BusinessDataServiceHelper.load("bd_operator", "id", qFilter1.toArray());
        Set<Long> operatorIds = new HashSet<>(ids.length);
        if (ids.length <= 0) {
            return operatorIds;
        }
        for (DynamicObject id : ids) {
            // Each primary key is parsed through its string form, so a non-numeric key would throw
            // NumberFormatException.
            operatorIds.add(Long.parseLong(id.getPkValue().toString()));
        }
        return operatorIds;
    }

    /**
     * 取当前用户的可以操作的所有仓库
     * 
     * @param org 组织
     * @param reportName 报表
     * @return 仓库列表
     */
    public static List<DynamicObject> getWarehouses(Object org, String reportName, boolean isQuery) {
        // For a single org object, the user's warehouses are returned only when the org's app
        // parameter for reportName is Boolean true; otherwise the list stays empty. For a
        // collection, ids come from "id" when isQuery is set and from "fbasedataid_id" otherwise.
        // The result is the union of all warehouses of not-isolated orgs and the user's warehouses
        // of isolated orgs. Any other argument type yields an empty list.
        List<DynamicObject> warehouses = new ArrayList<>(16);
        Long userId = UserServiceHelper.getCurrentUserId();
        if (org instanceof DynamicObject) {
            DynamicObject orgObj = (DynamicObject) org;
            Object warehouseIsolate = AppParameterHelper.getAppParameterByFormId(reportName,
                    Long.valueOf(Long.parseLong(orgObj.getPkValue().toString())), "fwarehouseisolate");
            if (warehouseIsolate instanceof Boolean && (Boolean) warehouseIsolate) {
                warehouses = getWarehouseByUserIdAndOrgId(userId, Collections.singletonList((Long) orgObj.getPkValue()),
                        null);
            }
        } else if (org instanceof DynamicObjectCollection) {
            List<Long> listOrgId = new ArrayList<>();
            for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
                listOrgId.add(Long.valueOf(dynamicObject.getLong(isQuery ? "id" : "fbasedataid_id")));
            }
            List<Long> isolateOrgList = new ArrayList<>(16);
            List<Long> notIsolateOrgList = new ArrayList<>(16);
            buildIsolateList(listOrgId, isolateOrgList, notIsolateOrgList);
            List<DynamicObject> notIsoWarehouse = getAllWarehouse(notIsolateOrgList);
            List<DynamicObject> isoWarehouses = getWarehouseByUserIdAndOrgId(userId, isolateOrgList, null);
            // Merging through a HashSet removes repeated objects as DynamicObject equality defines
            // them, and it does not keep the order.
            Set<DynamicObject> dynamicObjects = new HashSet<>(notIsoWarehouse);
            dynamicObjects.addAll(isoWarehouses);
            warehouses.addAll(dynamicObjects);
        }
        return warehouses;
    }

    /**
     * Returns the warehouse of every cached setup with startstatus B in the orgs, or an empty list
     * for null or empty input.
     */
    private static List<DynamicObject> getAllWarehouse(List<Long> orgIds) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // 取所有的仓库
        QFilter orgf = new QFilter("org", QCP.in, orgIds.toArray());
        orgf.and("startstatus", QCP.equals, "B");
        Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", "warehouse", new QFilter[] {orgf});
        for (DynamicObject warehouseSetup : warehouseDycs.values()) {
            result.add(warehouseSetup.getDynamicObject("warehouse"));
        }
        return result;
    }

    /**
     * 取当前用户的可以操作的所有仓库
     * 
     * @param org 组织
     * @param reportName 报表
     * @return 仓库Id列表
     */
    public static List<Long> getWarehouseIds(Object org, String reportName, boolean isQuery) {
        // Id-based counterpart of getWarehouses with the same branching. Here the HashSet removes
        // repeated warehouse ids, and the resulting order is not defined.
        List<Long> warehouses = new ArrayList<>(16);
        Long userId = UserServiceHelper.getCurrentUserId();
        if (org instanceof DynamicObject) {
            DynamicObject orgObj = (DynamicObject) org;
            Object warehouseIsolate = AppParameterHelper.getAppParameterByFormId(reportName,
                    Long.valueOf(Long.parseLong(orgObj.getPkValue().toString())), "fwarehouseisolate");
            if (warehouseIsolate instanceof Boolean && (Boolean) warehouseIsolate) {
                warehouses = getWarehouseIdsByUserIdAndOrgId(userId,
                        Collections.singletonList((Long) orgObj.getPkValue()), null);
            }
        } else if (org instanceof DynamicObjectCollection) {
            List<Long> listOrgId = new ArrayList<>();
            for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
                listOrgId.add(Long.valueOf(dynamicObject.getLong(isQuery ? "id" : "fbasedataid_id")));
            }
            List<Long> isolateOrgList = new ArrayList<>(16);
            List<Long> notIsolateOrgList = new ArrayList<>(16);
            buildIsolateList(listOrgId, isolateOrgList, notIsolateOrgList);
            List<Long> notIsoWarehouse = getAllWarehouseIds(notIsolateOrgList);
            List<Long> isoWarehouses = getWarehouseIdsByUserIdAndOrgId(userId, isolateOrgList, null);
            Set<Long> dynamicObjects = new HashSet<>(notIsoWarehouse);
            dynamicObjects.addAll(isoWarehouses);
            warehouses.addAll(dynamicObjects);
        }
        return warehouses;
    }

    /**
     * 根据userId返回所有属于KCZ类型的操作员组下的仓库ID
     *
     * @param userId 用户id
     * @param orgIds 组织id集合
     * @param formId 单据标识
     * @return 仓库ID列表
     */
    public static List<Long> getWarehouseIdsByUserIdAndOrgId(Long userId, List<Long> orgIds, String formId) {
        // Same chain as getWarehouseByUserIdAndOrgId, but it reads rows through a DataSet and
        // returns ids. A warehouse set up for several orgs can appear more than once.
        List<Long> warehouses = new ArrayList<>(16);
        if (orgIds.isEmpty()) {
            return warehouses;
        }
        // 获取操作员
        Set<Long> operatorGrp = getOperatorGroupByOrg(orgIds);
        Set<Long> operatorIds = getOperatorIds(userId, operatorGrp);

        // 获取操作员下所有的仓库信息
        DataSet warehouseSetups = getWarehouseSetupIds(orgIds, operatorIds, formId);

        // 获取操作员下所有的仓库id集合
        warehouseIdsCorrection(orgIds, warehouses, warehouseSetups);
        return warehouses;
    }

    /**
     * 获取操作员下的所有的仓库配置信息
     *
     * @param orgIds      组织
     * @param operatorIds 操作员Id
     * @return 操作员下的仓库配置
     */
    private static DataSet getWarehouseSetupIds(List<Long> orgIds, Set<Long> operatorIds, String formId) {
        // 获取仓库及仓库对应组织
        QFilter qFilter = new QFilter("org", QCP.in, orgIds);
        qFilter.and(new QFilter("operatorentity.operatoruser", QCP.in, operatorIds));
        qFilter.and(new QFilter("startstatus", QCP.equals, "B"));
        if ("im_invcountscheme".equals(formId)
                || "im_invcountbill".equals(formId)) {
            qFilter.and(new QFilter("initstatus", QCP.equals, "B"));
        }
        return QueryServiceHelper.queryDataSet("kd.scmc.im.business.helper.WareHouseIsolateHelper",
                "im_warehousesetup", "org.id,warehouse.id", qFilter.toArray(), null);
    }

    /**
     * 汇总操作员下的仓库Id，并补充无操作员的组织下的全部仓库Id
     *
     * @param orgIds 组织
     * @param warehouses 结果仓库Id列表
     * @param warehouseSetups 操作员下的仓库信息
     */
    private static void warehouseIdsCorrection(List<Long> orgIds, List<Long> warehouses, DataSet warehouseSetups) {
        // Each setup row adds its warehouse id and removes its org from the fallback list. The
        // orgs that remain then contribute the id of every setup with startstatus B.
        List<Object> notOperatorOrgIds = new ArrayList<>(orgIds);
        while (warehouseSetups.hasNext()) {
            Row next = warehouseSetups.next();
            Object orgId = next.get("org.id");
            Long whId = next.getLong("warehouse.id");
            warehouses.add(whId);
            notOperatorOrgIds.remove(orgId);
        }
        if (!notOperatorOrgIds.isEmpty()) {
            // 取所有的仓库Id
            QFilter orgf = new QFilter("org", QCP.in, notOperatorOrgIds.toArray());
            orgf.and("startstatus", QCP.equals, "B");
            DataSet whDataset =
                    QueryServiceHelper.queryDataSet("kd.scmc.im.business.helper.WareHouseIsolateHelper",
                            "im_warehousesetup", "warehouse.id", orgf.toArray(), null);
            while (whDataset.hasNext()) {
                Row next = whDataset.next();
                Long whId = next.getLong("warehouse.id");
                warehouses.add(whId);
            }
        }
    }

    /**
     * Returns the warehouse id of every setup with startstatus B in the orgs, or an empty list for
     * null or empty input.
     */
    private static List<Long> getAllWarehouseIds(List<Long> orgIds) {
        List<Long> result = new ArrayList<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // 取所有的仓库Id
        QFilter orgf = new QFilter("org", QCP.in, orgIds.toArray());
        orgf.and("startstatus", QCP.equals, "B");
        DataSet dataSet =
                QueryServiceHelper.queryDataSet("kd.scmc.im.business.helper.WareHouseIsolateHelper",
                        "im_warehousesetup", "warehouse.id", orgf.toArray(),
                        null);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Long whId = next.getLong("warehouse.id");
            result.add(whId);
        }

        return result;
    }
}
