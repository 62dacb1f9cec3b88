/*
 * Guards balance updates against audited count schemes and supplies small helpers for building
 * query field lists. check4BalanceUpdate loads every scheme with billstatus C once. It then tests
 * each bill row's org, warehouse, location and material against each scheme and throws on the
 * first row that falls inside one. counts and ids turn a scheme's multi-select collections into id
 * sets, where an empty set means no limit. addFileds, mapperFileds and arraysToString are used
 * together to form a select clause.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 盘点方案帮助类
 */
public class InvcountSchemeHelper {

    /**
     * 更新余额表前按盘点方案校验：已审核的盘点方案所盘点的组织、仓库、仓位、物料（未选即全部）不允许更新库存
     *
     * @param args 余额更新参数
     */
    public static void check4BalanceUpdate(BalanceUpdateArgs args) {
        // The rule's target-to-source column map says which bill column feeds each balance
        // dimension. Without an org column the whole check is skipped.
        String orgCol = args.getRule().getTargetSrcColMap().get("org");
        String warehouseCol = args.getRule().getTargetSrcColMap().get("warehouse");
        String locationCol = args.getRule().getTargetSrcColMap().get("location");
        String materialCol = args.getRule().getTargetSrcColMap().get("material");
        if (orgCol == null) {
            return;
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load("im_invcountscheme", "billno,org,mulorg,warehouse,location,material",
                new QFilter[] {new QFilter("billstatus", QCP.equals, "C")});
        // If there are no audited schemes, the check returns before reading any bill row.
        if (schemes.length == 0) {
            return;
        }
        for (Row row : args.getBillData()) {
            Long orgId = row.getLong(orgCol);
            // A missing warehouse, location or material column yields null. counts() accepts null
            // only when that scheme's range for it is empty.
            Long warehouseId = warehouseCol == null ? null : row.getLong(warehouseCol);
            Long locationId = locationCol == null ? null : row.getLong(locationCol);
            Long materialId = materialCol == null ? null : row.getLong(materialCol);
            for (DynamicObject scheme : schemes) {
                // When mulorg is empty, the row org must equal the scheme's single org_id.
                // Otherwise the row org must be in mulorg.
                if (ids(scheme, "mulorg").isEmpty() ? orgId.equals(scheme.getLong("org_id")) : ids(scheme, "mulorg").contains(orgId)) {
                    if (counts(scheme, "warehouse", warehouseId) && counts(scheme, "location", locationId)
                            && counts(scheme, "material", materialId)) {
                        throw new KDBizException(ResManager.loadKDString("盘点方案%s正在盘点，盘点范围内的库存不允许更新。",
                                "InvcountSchemeHelper_0", "scmc-im-business", scheme.getString("billno")));
                    }
                }
            }
        }
    }

    /**
     * Returns true when the scheme lists nothing for key, meaning the whole range, or when it
     * lists the id. For example, warehouses {5, 6} and row warehouse 7 give false.
     */
    private static boolean counts(DynamicObject scheme, String key, Long id) {
        Set<Long> ids = ids(scheme, key);
        return ids.isEmpty() || ids.contains(id);
    }

    /**
     * Collects fbasedataid_id from each item of the multi-select collection named by key.
     */
    private static Set<Long> ids(DynamicObject scheme, String key) {
        Set<Long> ids = new HashSet<>(8);
        for (DynamicObject item : scheme.getDynamicObjectCollection(key)) {
            ids.add(item.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * 在查询字段后追加字段
     */
    public static String[] addFileds(String[] fields, String field) {
        // Returns a new array one element longer and leaves the input unchanged.
        String[] result = Arrays.copyOf(fields, fields.length + 1);
        result[fields.length] = field;
        return result;
    }

    /**
     * 按映射（盘点表字段 → 余额字段）改写查询字段为“余额字段 as 盘点表字段”，并去掉不查询的字段
     *
     * @param fields 查询字段
     * @param mapper 盘点表字段 → 余额字段
     * @param exclude 不查询的字段
     */
    public static String[] mapperFileds(String[] fields, Map<String, String> mapper, String exclude) {
        List<String> result = new ArrayList<>(fields.length);
        for (String field : fields) {
            if (!field.equals(exclude)) {
                // For example, fields [lotnumber, qty] with mapper lotnumber→lotnum give ["lotnum
                // as lotnumber", "qty"]. A null exclude removes nothing.
                result.add(mapper.containsKey(field) ? mapper.get(field) + " as " + field : field);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * 逗号拼接的查询字段
     */
    public static String arraysToString(String[] fields) {
        return String.join(",", fields);
    }
}
