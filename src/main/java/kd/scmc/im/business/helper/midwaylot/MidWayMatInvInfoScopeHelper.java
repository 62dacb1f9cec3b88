/*
 * Builds, for a set of material inventory info records, a map from each record id to its material
 * and the set of organizations allowed to use it, then picks the record that fits a given material
 * and organization. buildMatInvInfoScopeMap loads the records in one query and derives each scope
 * from the control strategy and the creation organization. For the strategies that need more
 * organizations it calls getSubordinateOrgs or getAssignedOrgs. matchScope then only scans that
 * map and runs no queries. A null scope means no organization filter, so such a record matches any
 * organization for its material.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 物料库存信息管控范围匹配 Helper
 * <p>
 * 负责根据物料库存信息的管控策略，判断某条记录是否在管控范围内并匹配到。
 */
public final class MidWayMatInvInfoScopeHelper {

    private static final Log logger = LogFactory.getLog(MidWayMatInvInfoScopeHelper.class);

    private MidWayMatInvInfoScopeHelper() {
    }

    /**
     * 物料库存信息配置缓存
     */
    public static class MatInvInfoScope {
        /**
         * Id of the material the info record belongs to; matchScope compares it with the requested
         * material, and records without a material (id 0) never get an entry at all.
         */
        public long masterId;

        /**
         * 管控范围，null 表示不进行组织过滤
         */
        public Set<Long> orgScope;
    }

    /**
     * 构建物料库存信息配置缓存
     * <p>
     * 遍历物料库存信息，按物料库存信息ID存入物料ID及管控范围。
     * <ul>
     * <li>masterid 为空: 跳过</li>
     * <li>createorg == null: scope = null（不进行组织过滤）</li>
     * <li>strategy == "5"（全部共享）: scope = null（不进行组织过滤）</li>
     * <li>strategy == "7"（仅创建组织共享）: scope = {createorg}</li>
     * <li>strategy == "6"（创建组织及下级共享）: scope = 下级组织集合 + createorg</li>
     * <li>strategy == "1" / "2": scope = 已分配组织 + createorg</li>
     * <li>其他 strategy: scope = null（不进行组织过滤）</li>
     * </ul>
     *
     * @param materialInfoIds 物料库存信息ID集合
     * @return 物料库存信息缓存条目集合
     */
    public static Map<Long, MatInvInfoScope> buildMatInvInfoScopeMap(Set<Long> materialInfoIds) {
        // Null or empty input returns an immutable empty map without querying, so callers must not
        // add to the result.
        if (CollectionUtils.isEmpty(materialInfoIds)) {
            return Collections.emptyMap();
        }
        // A single batch load reads only the four fields the scope rules use; requested ids with
        // no record are simply absent from the returned map.
        DynamicObject[] matInvInfos = BusinessDataServiceHelper.load(
                "bd_materialinventoryinfo",
                "id,ctrlstrategy,createorg,masterid",
                new QFilter[] { new QFilter("id", "in", materialInfoIds) });
        Map<Long, MatInvInfoScope> result = new HashMap<>(matInvInfos.length);
        for (DynamicObject matInvInfo : matInvInfos) {
            DynamicObject materialObj = matInvInfo.getDynamicObject("masterid");
            // A missing material reference is treated as id 0 so the check below drops the record.
            long masterId = materialObj != null ? materialObj.getLong("id") : 0;
            if (masterId == 0) {
                // 物料库存信息没有物料，跳过
                continue;
            }
            long matInfoId = matInvInfo.getLong("id");

            MatInvInfoScope scope = new MatInvInfoScope();
            scope.masterId = masterId;
            // The entry is stored before its scope is worked out, so every record with a material
            // is in the map and the branches below only fill orgScope.
            result.put(matInfoId, scope);

            String ctrlstrategy = matInvInfo.getString("ctrlstrategy");
            DynamicObject createOrgObj = matInvInfo.getDynamicObject("createorg");
            // Without a creation organization no strategy can be applied, so the record is left
            // unfiltered whatever its strategy.
            if (createOrgObj == null) {
                scope.orgScope = null;
                continue;
            }
            long createOrgId = createOrgObj.getLong("id");
            if ("5".equals(ctrlstrategy)) {
                // 全部共享: 不管控组织，匹配所有
                scope.orgScope = null;
            } else if ("7".equals(ctrlstrategy)) {
                // 仅创建组织共享: 只匹配创建组织本身
                scope.orgScope = new HashSet<>();
                scope.orgScope.add(createOrgId);
            } else if ("6".equals(ctrlstrategy)) {
                // 创建组织及下级组织共享: 下级组织 + 创建组织
                scope.orgScope = getSubordinateOrgs(createOrgId);
                // getSubordinateOrgs returns a new mutable set, empty when no control view is
                // found, so the creation org can be added; in that empty case the scope is the
                // creation org alone.
                scope.orgScope.add(createOrgId);
            } else if ("2".equals(ctrlstrategy)) {
                // 已分配组织 + 创建组织
                scope.orgScope = getAssignedOrgs(matInfoId, createOrgId);
                // Strategies 2 and 1 build the same scope; getAssignedOrgs returns an empty set on
                // a failed query, which leaves just the creation org.
                scope.orgScope.add(createOrgId);
            } else if (!"1".equals(ctrlstrategy)) {
                // 其他: 不进行组织过滤
                scope.orgScope = null;
            } else {
                // 已分配组织 + 创建组织
                scope.orgScope = getAssignedOrgs(matInfoId, createOrgId);
                scope.orgScope.add(createOrgId);
            }
        }
        return result;
    }

    /**
     * 按遍历方式根据物料和组织匹配物料库存信息缓存
     * <p>
     * 遍历所有物料库存信息，先匹配物料，再根据组织管控范围进行过滤，返回第一条匹配项
     *
     * @param matInfoIdToScope 物料库存信息缓存
     * @param matMasterId      物料原始ID
     * @param recordOrgId      组织原始ID
     * @return 组织匹配的库存信息记录
     */
    public static MatInvInfoScope matchScope(Map<Long, MatInvInfoScope> matInfoIdToScope, long matMasterId,
            long recordOrgId) {
        // When the map comes from buildMatInvInfoScopeMap it is a HashMap, so if several records
        // share the material and cover the organization, which one is returned is not fixed by
        // iteration order.
        for (MatInvInfoScope scope : matInfoIdToScope.values()) {
            // 物料信息不正确，跳过此条
            if (scope.masterId != matMasterId) {
                continue;
            }

            // 存在组织管控范围，且当前组织不在管控范围内，跳过此条
            if (scope.orgScope != null && !scope.orgScope.contains(recordOrgId)) {
                continue;
            }
            return scope;
        }
        // Null means no record covers this material and organization, and callers must handle it.
        return null;
    }

    /**
     * 获取指定组织的所有下级组织ID集合
     * <p>
     * 使用 OrgUnitServiceHelper.getAllSubordinateOrgs 获取下级组织
     *
     * @param orgId 组织ID
     * @return 下级组织ID集合
     */
    public static Set<Long> getSubordinateOrgs(long orgId) {
        // 获取物料库存信息实体的管控视图
        kd.bos.dataentity.entity.DynamicObject ctrlView = kd.bos.servicehelper.basedata.BaseDataServiceHelper
                .getCtrlview("bd_materialinventoryinfo");
        if (ctrlView == null) {
            logger.info("未找到物料库存信息管控范围内共享策略，将不进行下级组织过滤");
            // An empty mutable set is returned so the caller can still add the creation
            // organization to it.
            return new HashSet<>();
        }

        // The control view's primary key is cast to Long and passed as the view argument of the
        // subordinate lookup.
        Long viewId = (Long) ctrlView.getPkValue();
        List<Long> orgList = new ArrayList<>();
        orgList.add(orgId);

        // 获取创建组织下的所有下级组织ID列表
        List<Long> subordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgList, true);
        // Copied into a HashSet so buildMatInvInfoScopeMap can add the creation org and matchScope
        // gets fast contains checks.
        return new HashSet<>(subordinateOrgs);
    }

    /**
     * 获取物料库存信息已分配的组织集合
     *
     * @param matInfoId   物料库存信息ID
     * @param createOrgId 创建组织ID
     * @return 已分配的组织集合
     */
    public static Set<Long> getAssignedOrgs(long matInfoId, long createOrgId) {
        Set<Long> authOrgs = new HashSet<>();
        List<Long> dataIds = new ArrayList<>();
        dataIds.add(matInfoId);
        // Queries the assignment data for this single record, with the creation organization as
        // the querying organization.
        AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(dataIds, "bd_materialinventoryinfo",
                createOrgId, "bd");
        // On a failed response, or when the record has no entry in the response data, an empty set
        // is returned rather than null.
        if (response.isSuccess()) {
            // 获取当前物料库存信息已分配的组织信息
            Map<Long, List<Long>> responseMap = response.getData();
            List<Long> useOrgIdList = responseMap.get(matInfoId);
            if (CollectionUtils.isNotEmpty(useOrgIdList)) {
                authOrgs.addAll(useOrgIdList);
            }
        }
        return authOrgs;
    }

}
