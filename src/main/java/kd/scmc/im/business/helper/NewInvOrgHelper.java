/*
 * Works out, for the user of the current request, which organizations they may use for a form and
 * app, and which of those have inventory started. It returns them as string maps, combo items, id
 * arrays, a single default org or a boolean. Permitted orgs come from getPermissionOrgs, which
 * filters the view-"05" org structure by the permission service result and flattens it in
 * rebuildPermissionOrgTree, sometimes adding a synthetic root "9999999999999". Started orgs come
 * either from SQL on T_IM_WAREHOUSESETUP with status 'B' or from cached im_invstart records, and
 * getPermissionAndStartedInvOrg intersects the two. There are no fields; user and org come from
 * RequestContext, and several methods return null rather than an empty list.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 库存启用组织帮助类<br>
 * 获取用户有权限并已启用库存的库存组织集合等
 */
public class NewInvOrgHelper {

    /**
     * 获取有使用权限并且已经启用库存的组织
     *
     * @param entityName 实体标识
     * @return 已经启用库存并有权限的组织
     */
    @Deprecated
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String entityName) {
        // 有权限的组织列表
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName);
        // Returns before any inventory data is loaded when the user has no permitted org at all.
        if (null == hasPermissionOrgs || hasPermissionOrgs.isEmpty()) {
            return null;
        }

        // 所有已启用库存的组织
        List<DynamicObject> startedInvOrg = getStartedInvOrgs();
        // getStartedInvOrgs returns null when the cache has no started record, so both null and
        // empty must be checked here.
        if (null == startedInvOrg || startedInvOrg.isEmpty()) {
            return null;
        }

        // 取有权限并启用了库存组织
        return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
    }

    /**
     * 获取有使用权限并且已经启用库存的组织
     *
     * @param entityName 实体标识
     * @param appId      应用标识，为空时取实体所属应用
     * @return 已经启用库存并有权限的组织
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String entityName, String appId) {

        // A null or empty appId falls back to the app that owns the entity's form configuration.
        if (null == appId || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        }

        // The entity name itself is passed as the form id here, unlike the one-argument overload,
        // which passes the entity type id.
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName, appId);

        if (null == hasPermissionOrgs || hasPermissionOrgs.isEmpty()) {
            return null;
        }

        // 启用库存的组织id，进行快速查询
        String insStartSql = " SELECT FORGID FROM T_IM_WAREHOUSESETUP WHERE FSTARTSTATUS = 'B' GROUP BY FORGID ";

        // Collecting into a set keeps each started org id once, even if the query returned it
        // twice.
        Set<Long> invstartOrgIds = new HashSet<Long>(16);
        // GROUP BY FORGID reduces the warehouse setup rows to one row per org, and the query runs
        // on the "scm" route.
        DataSet insStartData = DB.queryDataSet("kd.scmc.im.business.helper.NewInvOrgHelper.getHasPermissionAndStartedInvOrg", new DBRoute("scm"), insStartSql);
        try {
            for (Row invStart : insStartData) {
                invstartOrgIds.add(invStart.getLong("FORGID"));
            }
        } finally {
            // Closing in finally releases the data set even if reading a row throws.
            if (insStartData != null) {
                insStartData.close();
                insStartData = null;
            }
        }

        // 重新获取组织数据（id、编码），包装为动态对象，传给后续运算方法
        DynamicObjectCollection invOrgs = QueryServiceHelper.query("bos_org", "id,number", new QFilter("id", "in", invstartOrgIds).toArray());
        // Only id and number are loaded, because the intersection step compares numbers alone.
        List<DynamicObject> startedInvOrg = new ArrayList<DynamicObject>(invOrgs.size());
        for (DynamicObject invOrg : invOrgs) {
            // Each org is wrapped in a new, unsaved im_invstart object with only "org" set. The
            // intersection then reads the same shape as the cached records returned by
            // getStartedInvOrgs.
            DynamicObject whSet = BusinessDataServiceHelper.newDynamicObject("im_invstart");
            whSet.set("org", invOrg);
            startedInvOrg.add(whSet);
        }


        // 没有已启用库存的组织
        if (startedInvOrg.isEmpty()) {
            // Empty here when no setup row has status 'B' or when none of those ids is found in
            // bos_org.
            return null;
        }

        // 取有权限并启用了库存组织
        return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
    }

    /**
     * 根据用户有权限组织、所有已启用库存的库存组织，返回两个集合的交集
     *
     * @param hasPermissionOrgs 有权限的组织集合
     * @param startedInvOrg     所有已启用库存的库存组织
     * @return 交集
     */
    private static List<Map<String, String>> getPermissionAndStartedInvOrg(List<Map<String, String>> hasPermissionOrgs, List<DynamicObject> startedInvOrg) {
        // The match is by org number, not id. For example, started numbers {A01, B02} and
        // permitted orgs [A01, C03, virtual root "0"] give [A01]. The virtual root survives only
        // if some started org has number "0".
        Set<String> startedOrgs = new HashSet<String>(16);
        for (DynamicObject startedInv : startedInvOrg) {
            DynamicObject startedOrg = startedInv.getDynamicObject("org");
            // Started records whose org CommonUtils.isNull reports as absent add nothing to the
            // set.
            if (CommonUtils.isNull(startedOrg)) {
                continue;
            }
            startedOrgs.add(startedOrg.getString("number"));
        }
        List<Map<String, String>> hasPermissionAndStartedInvOrg = new ArrayList<Map<String, String>>(16);
        for (Map<String, String> org : hasPermissionOrgs) {
            String orgID = org.get("number");
            // Permitted entries without a number are dropped, and the rest keep their order from
            // the permission list, which is the tree query's "level,number" order.
            if (null == orgID || !startedOrgs.contains(orgID)) {
                continue;
            }
            hasPermissionAndStartedInvOrg.add(org);
        }
        // 有权限且启用的库存组织
        if (hasPermissionAndStartedInvOrg.isEmpty()) {
            // Null rather than an empty list, so every caller must null-check the result.
            return null;
        }
        return hasPermissionAndStartedInvOrg;
    }

    /**
     * 获取指定功能用户有使用权限的组织
     *
     * @param entityName 实体标识
     * @return 有权限的组织
     */
    @Deprecated
    @SdkDeprecated
    public static List<Map<String, String>> getPermissionOrgs(String entityName) {
        // Here the form's entity type id, not the entity name, is passed as the form id. The form
        // config is looked up twice, once per value.
        String entityTypeId = FormMetadataCache.getFormConfig(entityName).getEntityTypeId();
        String appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        return getPermissionOrgs(entityTypeId, appId);
    }

    /**
     * 获取指定功能用户有使用权限的组织
     *
     * @return 有权限的组织
     */
    public static List<Map<String, String>> getPermissionOrgsByAppId(String entityName, String appId) {
        // Same lookup as the one-argument variant, but a caller-supplied appId wins and only a
        // null or empty one falls back to the form's app.
        String entityTypeId = FormMetadataCache.getFormConfig(entityName).getEntityTypeId();
        if (null == appId || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        }
        return getPermissionOrgs(entityTypeId, appId);
    }

    /**
     * 获取已经启用库存并且有权限的组织（有权限的组织 hasPermissionOrgs 由调用方提供）
     *
     * @param hasPermissionOrgs 有权限的组织
     * @return 已经启用库存并且有权限的组织
     */
    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(List<Map<String, String>> hasPermissionOrgs) {

        // The permitted list comes from the caller, so this path makes no permission-service call.
        if (null == hasPermissionOrgs || hasPermissionOrgs.isEmpty()) {
            return null;
        }

        // 启用库存的组织id集合（使用快速sql），再查询出动态对象集合（bos_org），传给后续运算用
        String insStartSql = " SELECT FORGID FROM T_IM_WAREHOUSESETUP WHERE FSTARTSTATUS = 'B' GROUP BY FORGID ";
        Set<Long> invstartOrgIds = new HashSet<Long>(16);
        // Same started-org query as the two-argument variant, run under a different data set name.
        DataSet insStartData = DB.queryDataSet("kd.scmc.im.business.helper.NewInvOrgHelper.getHasPermAndStartedInvOrg", new DBRoute("scm"), insStartSql);
        try {
            for (Row invStart : insStartData) {
                invstartOrgIds.add(invStart.getLong("FORGID"));
            }
        } finally {
            if (insStartData != null) {
                insStartData.close();
                insStartData = null;
            }
        }
        DynamicObjectCollection invOrgs = QueryServiceHelper.query("bos_org", "id,number", new QFilter("id", "in", invstartOrgIds).toArray());
        List<DynamicObject> startedInvOrg = new ArrayList<DynamicObject>(invOrgs.size());
        for (DynamicObject invOrg : invOrgs) {
            DynamicObject whSet = BusinessDataServiceHelper.newDynamicObject("im_invstart");
            whSet.set("org", invOrg);
            startedInvOrg.add(whSet);
        }

        // 没有已启用库存的组织
        if (null == startedInvOrg || startedInvOrg.isEmpty()) {
            return null;
        }

        // 取有权限并启用了库存组织
        return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
    }

    /**
     * 获取指定功能用户有使用权限的组织
     *
     * @param formId 表单标识
     * @param appId  应用标识
     * @return 有权限的组织
     */
    public static List<Map<String, String>> getPermissionOrgs(String formId, String appId) {
        // The same view type is used for the structure's treetype filter. The hardcoded permission
        // item id passed below goes through unchanged.
        String orgViewType = "05";

        RequestContext requestContext = RequestContext.get();
        // The user id string is parsed, so a non-numeric id throws NumberFormatException.
        long userID = Long.parseLong(requestContext.getUserId());

        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, appId, formId, "47150e89000000ac");

        QFilter filterTreeType = new QFilter("view.treetype", "=", orgViewType);

        // With all-org permission no id filter is added, so every default, unfrozen org of this
        // view type is returned.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // 用户所拥有有权限的组织集合
            QFilter filterIsDefault = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            filterTreeType = filterTreeType.and(filterIsDefault);
        }

        // Only the default view's structure row counts. The freeze filter accepts "0" or a missing
        // value, and all three array entries are applied together.
        QFilter filterIsDefault = new QFilter("view.isdefault", "=", "1");
        // 解冻状态为“0-解冻”或为空
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(freezeFilter1);

        QFilter[] filterOrgs = {filterTreeType, filterIsDefault, freezeFilter};
        return rebuildPermissionOrgTree(filterOrgs);
    }

    /**
     * Turns org structure rows into string maps and marks parent rows isleaf "0". It relies on the
     * "level,number" order so that each parent is stored before its children are looked up. For
     * longnumbers "01", "01!02" and "01!02!03", the second row finds "01" and the third finds
     * "01!02", so only "01!02!03" stays a leaf. A row whose parent was filtered out becomes a
     * root, and more than one root adds a virtual "全部" root.
     */
    private static List<Map<String, String>> rebuildPermissionOrgTree(QFilter[] filters) {
        // Null filters yield an empty list, never null, which lets callers iterate the result
        // directly.
        if (filters == null) {
            return new ArrayList<Map<String, String>>(0);
        }
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure",
                "id, org.id org, org.number number,org.name name,longnumber,parent", filters, "level,number");
        if (Utils.isListEmpty(orgCol)) {
            return new ArrayList<Map<String, String>>(0);
        }

        List<Map<String, String>> treeList = new ArrayList<Map<String, String>>(16);
        // record, as <key: longNumber, value: org>
        Map<String, Map<String, String>> orgLongToOrg = new HashMap<>(16);
        List<String> rootList = new ArrayList<>(16);
        Set<String> hasChildList = new HashSet<>(16);

        Map<String, String> orgRoot;
        Map<String, String> org;
        Map<String, String> parent;
        String longNumber;
        String parentLongNumber;

        Iterator<DynamicObject> orgColIterator = orgCol.iterator();
        DynamicObject orgView;
        // The org unit tree's root org is always treated as a root, whatever its longnumber looks
        // like.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        while (orgColIterator.hasNext()) {
            orgView = orgColIterator.next();
            longNumber = orgView.getString("longnumber");
            org = new HashMap<>(16);
            org.put("id", orgView.getString("org"));
            org.put("number", orgView.getString("number"));
            org.put("name", orgView.getString("name"));
            org.put("longnumber", longNumber);
            org.put("parentId", orgView.getString("parent"));
            org.put("isleaf", "1");

            if (rootOrgId == orgView.getLong("org")) {
                rootList.add(longNumber);

            } else {
                // The parent's longnumber is the text before the last "!", so "01!02!03" gives
                // "01!02".
                parentLongNumber = StringUtils.substringBeforeLast(longNumber, "!");
                parent = orgLongToOrg.get(parentLongNumber);
                // A parent missing from the map, because it was filtered out or not yet read,
                // makes this row a root of the permitted tree.
                if (null == parent) {
                    rootList.add(longNumber);
                } else {
                    // Only isleaf changes on the parent; the child's parentId keeps the
                    // structure's own "parent" value.
                    parent.put("isleaf", "0");
                    hasChildList.add(parentLongNumber);
                }
            }
            treeList.add(org);

            // The row is registered only after its own parent lookup, so later rows can find it. A
            // duplicate longnumber replaces the map entry, but both maps stay in treeList.
            orgLongToOrg.put(longNumber, org);
        }

        // 根节点大于1则拼凑虚拟根节点“全部”
        if (rootList.size() > 1) {
            orgRoot = new HashMap<>(16);
            orgRoot.put("id", "9999999999999");
            orgRoot.put("number", "0");
            orgRoot.put("name", ResManager.loadKDString("全部", "NewInvOrgHelper_1", "scmc-im-business", new Object[0]));
            orgRoot.put("longnumber", "0");
            orgRoot.put("parentId", "0");
            orgRoot.put("isleaf", "0");
            treeList.add(orgRoot);

            Iterator<String> rootListIterator = rootList.iterator();
            while (rootListIterator.hasNext()) {
                longNumber = rootListIterator.next();
                org = orgLongToOrg.get(longNumber);
                if (null != org) {
                    // Roots are re-parented to the virtual id. The isleaf value recomputed from
                    // hasChildList matches what the main loop already set.
                    org.put("parentId", "9999999999999");

                    if (hasChildList.contains(longNumber)) {
                        org.put("isleaf", "0");
                    } else {
                        org.put("isleaf", "1");
                    }
                }
            }
        }

        return treeList;
    }

    /**
     * 获取当前用户有使用权限的组织列表
     *
     * @param formId 表单标识
     * @param appId  应用标识，为空时取表单所属应用
     * @return 有权限的组织id列表
     */
    public static List<Long> getPermissionOrgListByUserId(String formId, String appId) {
        // Unlike getPermissionOrgs, this takes the user id from getCurrUserId and passes the view
        // type to the permission service. It returns plain ids with no tree flags or virtual root.
        String orgViewType = "05";

        RequestContext requestContext = RequestContext.get();
        long userID = requestContext.getCurrUserId();

        if (null == appId || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(formId).getAppId();
        }

        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, orgViewType, appId, formId, "47150e89000000ac");

        QFilter filterTreeType = new QFilter("view.treetype", "=", orgViewType);

        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // 用户所拥有有权限的组织集合
            QFilter filterIsDefault = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            filterTreeType = filterTreeType.and(filterIsDefault);
        }

        QFilter filterIsDefault = new QFilter("view.isdefault", "=", "1");
        // 解冻状态为“0-解冻”或为空
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(freezeFilter1);

        QFilter[] filterOrgs = {filterTreeType, filterIsDefault, freezeFilter};
        // An empty order string leaves the id order to the query.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "org.id org", filterOrgs, "");

        List<Long> orgIdList = new ArrayList<Long>();
        if (Utils.isListEmpty(orgCol)) {

            // An empty list, not null, when nothing matches.
            return orgIdList;
        }

        Iterator<DynamicObject> orgColIterator = orgCol.iterator();
        DynamicObject orgView;
        while (orgColIterator.hasNext()) {
            orgView = orgColIterator.next();
            long orgId = orgView.getLong("org");
            orgIdList.add(orgId);
        }
        return orgIdList;

    }

    /**
     * 获取已经启用库存并且有权限的组织过滤器列表（有权限的组织由参数提供）
     *
     * @param hasPermissionOrgs 有权限的组织
     * @return 组织过滤器列表
     */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(List<Map<String, String>> hasPermissionOrgs) {

        // 已经启用库存并且有权限的组织
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(hasPermissionOrgs);

        // The intersection returns null when nothing qualifies, and that null is passed on rather
        // than an empty list.
        if (null == orgs || orgs.isEmpty()) {
            return null;
        }

        return HandleFilterColumns(orgs);
    }

    /**
     * Builds name/id combo items in list order, then swaps the request's current org into slot 0.
     * For ids [10, 20, 30] with current org 30, the result is [30, 20, 10]. It is a swap, not a
     * shift, and an index of 0 or no match leaves the order unchanged. Each id is parsed with
     * Long.valueOf, so a non-numeric id throws.
     */
    private static List<ComboItem> HandleFilterColumns(List<Map<String, String>> orgs) {
        long orgId = RequestContext.get().getOrgId();
        int len = orgs.size();

        List<ComboItem> orgItem = new ArrayList<>(orgs.size());
        Map<String, String> tempOrg = null;
        int myOrgIndex = 0;
        boolean myOrgindex_flag = true;
        for (int i = 0; i < len; i++) {
            tempOrg = orgs.get(i);
            orgItem.add(new ComboItem(new LocaleString(tempOrg.get("name")), tempOrg.get("id")));
            // 将自己所在组织移到首位
            if (myOrgindex_flag && Long.valueOf(tempOrg.get("id")).equals(orgId)) {
                myOrgIndex = i;
                myOrgindex_flag = false;
            }
        }
        if (0 < myOrgIndex) {
            // set returns the element it replaced, which here is the current org's item, so the
            // two positions trade places.
            ComboItem myOrg = orgItem.set(myOrgIndex, orgItem.get(0));
            orgItem.set(0, myOrg);
        }
        return orgItem;
    }

    /**
     * 获取已经启用库存并且有权限的组织过滤器列表
     *
     * @param entityName 实体标识
     * @return 组织过滤器列表
     */
    public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(String entityName) {

        // 已经启用库存并且有权限的组织
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName);

        // Null is passed on when no permitted org has inventory started.
        if (null == orgs || orgs.isEmpty()) {
            return null;
        }

        return HandleFilterColumns(orgs);
    }

    /**
     * 已经启用库存并且有权限的组织id
     *
     * @param entityName 实体标识
     * @return 组织id数组
     */
    @Deprecated
    @SdkDeprecated
    public static Object[] getHasPermissionAndStartedInvOrgIds(String entityName) {

        // 已经启用库存并且有权限的组织
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName);

        // Relies on the deprecated lookup, which reads cached im_invstart records rather than the
        // setup table.
        if (null == orgs || orgs.isEmpty()) {
            return null;
        }

        List<Long> orgIds = new ArrayList<Long>(16);

        for (Map<String, String> tempOrg : orgs) {
            // Each id string is parsed, so the array holds Long values.
            orgIds.add(Long.valueOf(tempOrg.get("id")));
        }

        return orgIds.toArray();
    }

    /**
     * 已经启用库存并且有权限的组织id
     *
     * @param entityName 实体标识
     * @param appId      应用标识
     * @return 组织id数组
     */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String entityName, String appId) {

        // 已经启用库存并且有权限的组织
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, appId);

        // Uses the appId-aware lookup, where a null or empty appId falls back to the entity's app.
        if (null == orgs || orgs.isEmpty()) {
            return null;
        }

        List<Long> orgIds = new ArrayList<Long>(16);

        for (Map<String, String> tempOrg : orgs) {
            orgIds.add(Long.valueOf(tempOrg.get("id")));
        }

        return orgIds.toArray();
    }

    /**
     * 根据组织判断是否有权限以及是否启用库存
     *
     * @return 已启用库存且有权限时为 true
     */
    public static boolean checkHasPermissionByOrgId(String entityName, String appId, Object orgId) {
        // Inventory start is checked first, and the permission service is queried only for a
        // started org.
        boolean orgStart;
        QFilter qFilter = new QFilter("startstatus", "=", "B");

        QFilter orgQFilter = new QFilter("org", "=", orgId);
        // Only existence is tested, so several started records for one org count the same as one.
        orgStart = QueryServiceHelper.exists("im_invstart", new QFilter[] {orgQFilter, qFilter});

        if (orgStart) {
            long userId = RequestContext.get().getCurrUserId();
            int count =
                PermissionServiceHelper.checkPermission(userId, (Long)orgId, appId, entityName, "47150e89000000ac");
            // Only a count of exactly 1 counts as permitted.
            if (count == 1) {
                return true;
            }
        }

        return false;

    }

    /**
     * 获取已经启用库存的组织
     *
     * @return 已经启用库存的组织
     */
    public static List<DynamicObject> getStartedInvOrgs() {
        QFilter qFilter = new QFilter("startstatus", "=", "B");
        // Records come through the cache loader, keyed by primary key, with id, org and startdate
        // loaded.
        Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate", new QFilter[] {qFilter});
        if (null == tempInvAcc || tempInvAcc.isEmpty()) {
            // Null rather than empty, which callers such as the deprecated intersection path check
            // for.
            return null;
        } else {
            List<DynamicObject> orgDOs = new ArrayList<DynamicObject>(tempInvAcc.size());
            for (DynamicObject orgObj : tempInvAcc.values()) {
                orgDOs.add(orgObj);
            }
            return orgDOs;
        }

    }

    /**
     * 获取已经启用库存的组织Id
     *
     * @return 已经启用库存的组织Id
     */
    public static Long[] getStartedInvOrgsIds() {
        QFilter qFilter = new QFilter("startstatus", "=", "B");
        Map<Object, DynamicObject> tempInvAcc = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate", new QFilter[] {qFilter});
        if (tempInvAcc == null || tempInvAcc.isEmpty()) {
            return null;
        }

        List<Long> orgIDs = new ArrayList<Long>(16);

        for (DynamicObject invAcc : tempInvAcc.values()) {
            // Records without an org are skipped, so the array can be shorter than the number of
            // records.
            DynamicObject org = invAcc.getDynamicObject("org");
            if (org != null) {
                // The primary key is turned into a string and parsed, which works for any key
                // whose string form is a number.
                orgIDs.add(Long.valueOf(org.getPkValue().toString()));
            }
        }

        // Null when nothing is cached, but an empty array when every record lacks an org.
        return orgIDs.toArray(new Long[0]);
    }

    /**
     * 获取默认的库存组织（默认组织的逻辑）
     * * 1、用户登录组织有权限已启用库存，返回此组织
     * * 2、否则返回第一个有权限并已启用库存的组织
     *
     * @return 默认库存组织
     */
    @Deprecated
    public static DynamicObject getDefaultInvOrg(String entityName) {

        // Default rule: keep the request's current org if it is in the permitted, started list,
        // otherwise load the first entry of that list.
        List<Map<String, String>> orgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(entityName);
        // 有权限且启用了库存组织为空，有权限的组织为空
        if (null == orgs || 0 == orgs.size()) {
            return null;
        }

        long orgId = RequestContext.get().getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");

        boolean hasCurrentOrgPerm = false;

        for (Map<String, String> tempOrg : orgs) {
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));

            // The match requires the org's primary key to be a Long equal to the parsed id,
            // because Long.equals does not match other numeric types.
            if (tempOrgId.equals(org.getPkValue())) {
                hasCurrentOrgPerm = true;
                break;
            }
        }

        if (!hasCurrentOrgPerm) {
            // The first entry follows the tree query's "level,number" order, so the fallback is
            // the lowest-level, lowest-number permitted started org.
            if (null != orgs.get(0) && !orgs.get(0).isEmpty()) {
                org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    new QFilter[] {new QFilter("id", "=", Long.parseLong(orgs.get(0).get("id")))});
            }
        }

        return org;
    }

    /**
     * 获取默认的库存组织（默认组织的逻辑）
     * * 1、用户登录组织有权限已启用库存，返回此组织
     * * 2、否则返回第一个有权限并已启用库存的组织
     *
     * @return 默认库存组织
     */
    public static DynamicObject getDefaultInvOrg(String entityName, String appId) {

        // Same default rule as above, but the candidate list comes from the appId-aware, SQL-based
        // started lookup.
        List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, appId);
        // 有权限且启用了库存组织为空，有权限的组织为空
        if (null == orgs || 0 == orgs.size()) {
            return null;
        }

        long orgId = RequestContext.get().getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");

        boolean hasCurrentOrgPerm = false;

        for (Map<String, String> tempOrg : orgs) {
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));

            // Breaks at the first match, so a current org listed twice is still kept once.
            if (tempOrgId.equals(org.getPkValue())) {
                hasCurrentOrgPerm = true;
                break;
            }
        }

        if (!hasCurrentOrgPerm) {
            if (null != orgs.get(0) && !orgs.get(0).isEmpty()) {
                // The fallback reloads the org from cache by its parsed id.
                org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    new QFilter[] {new QFilter("id", "=", Long.parseLong(orgs.get(0).get("id")))});
            }
        }

        return org;
    }

    /**
     * 功能用户有使用权限的组织
     *
     * @param entityName 实体标识
     * @return 所有有使用权限的组织
     */
    @Deprecated
    public static Object[] getHasPermission(String entityName) {
        // getPermissionOrgs returns an empty list rather than null, so this loop needs no null
        // guard and the result may be an empty array.
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName);
        ArrayList<Long> orgIds = new ArrayList<Long>(16);

        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            // 所有有使用权限的组织，不要虚拟组织
            if (tempOrg.get("id").equals("9999999999999")) {
                continue;
            }
            orgIds.add(Long.valueOf(tempOrg.get("id")));
        }

        return orgIds.toArray();
    }

    /**
     * 功能用户有使用权限的组织
     *
     * @param entityName 实体标识
     * @param appId      应用标识，为空时取实体所属应用
     * @return 所有有使用权限的组织
     */
    public static Object[] getHasPermission(String entityName, String appId) {

        // A null or empty appId is resolved from the entity's form config before the permission
        // query.
        if (null == appId || "".equals(appId)) {
            appId = FormMetadataCache.getFormConfig(entityName).getAppId();
        }

        // As in the other appId overloads, the entity name is passed as the form id.
        List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName, appId);
        ArrayList<Long> orgIds = new ArrayList<Long>(16);

        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            // 所有有使用权限的组织，不要虚拟组织
            if (tempOrg.get("id").equals("9999999999999")) {
                continue;
            }
            orgIds.add(Long.valueOf(tempOrg.get("id")));
        }

        return orgIds.toArray();
    }

    /**
     * 是否启用库存
     * @param org 组织id
     * @return 已启用库存时为 true
     */
    public static boolean isStartInv(Long org){
        // An org counts as started exactly when DateHelper finds a start date for it.
        return (DateHelper.getInvStartedDate(org) != null);
    }

}
