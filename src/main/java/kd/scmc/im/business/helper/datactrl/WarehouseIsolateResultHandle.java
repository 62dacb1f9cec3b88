/*
 * Computes a user's allowed warehouses across orgs. It narrows the orgs with
 * WareHouseIsolateHelper.buildIsolateList, then asks WareHouseIsolateHelper for the user's
 * warehouse ids in the remaining orgs.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.scmc.im.business.helper.WareHouseIsolateHelper;

/**
 * 仓库隔离的数据控制结果：用户在组织下可用的仓库
 */
public class WarehouseIsolateResultHandle {

    /**
     * 用户在组织下可用的仓库：其库存操作员所在的仓库，组织下无其操作员时为组织全部已启用的仓库；未开启仓库隔离的组织不受控
     *
     * @param userId 用户id
     * @param orgIds 组织id集合
     * @param formId 单据标识
     * @return 仓库id集合
     */
    public Set<Long> handle(Long userId, List<Long> orgIds, String formId) {
        List<Long> isolateOrgIds = new ArrayList<>(orgIds.size());
        // Only the first output list of buildIsolateList is used; the second is discarded.
        WareHouseIsolateHelper.buildIsolateList(orgIds, isolateOrgIds, new ArrayList<>(orgIds.size()));
        // Copying into a set removes warehouse ids repeated across orgs.
        return new HashSet<>(WareHouseIsolateHelper.getWarehouseIdsByUserIdAndOrgId(userId, isolateOrgIds, formId));
    }
}
