/*
 * Works out which line types and business types a bill type or business type allows, and turns
 * that configuration into query filters and id sets. getQFilterByLineType reads a cached line type
 * and filters on its service attribute when that attribute belongs to materials.
 * getLineTypeByBillType and getOneLineTypeByBillType read the line-type entries of business types
 * and pack the default line type, its enable flag, an id-in filter and the id set into
 * LineTypeParam objects. getBizTypeByBillTypeparameterId parses the bill type parameter JSON from
 * the basedata database and keeps only enabled business types. No state is kept between calls.
 */
package kd.scmc.im.business.helper.linetype;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class BillTypeMaterialHelper {

    private static final String BD_LINETYPE = "bd_linetype";

    private static final String BD_BIZTYPE = "bd_biztype";

    private static final String BD_MATERIAL = "bd_material";

    /**
     * getBizTypeByBillTypeparameterId appends the bill type id directly after this prefix to form
     * the full statement.
     */
    private static final String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";

    /**
     * Returns null when any of the three ids is null. Otherwise it returns an array that is empty
     * when the line type is missing or has no service attribute, and holds one filter in every
     * other case.
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterialInfo) {

        QFilter[] resultQf = null;
        // billTypeId and bizTypeId are only null-checked here and play no other part in the
        // result.
        if (billTypeId != null && bizTypeId != null && lineTypeId != null) {

            List<QFilter> arQFilter = new ArrayList<QFilter>(2);

            DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, BD_LINETYPE);
            if (lineType != null && lineType.getDynamicObject("serviceattribute") != null) {
                // 业务字段
                DynamicObject serviceattribute = lineType.getDynamicObject("serviceattribute");
                // Only a service attribute whose entity number is bd_material becomes a real
                // condition on the multi-value serviceattribute field. The "masterid." prefix lets
                // the same filter apply to an entity that reaches that field through its masterid
                // reference.
                if (BD_MATERIAL.equals(serviceattribute.getDynamicObject("entity").getString("number"))) {
                    Long serviceAttributeId = (Long) lineType.getDynamicObject("serviceattribute").getPkValue();
                    arQFilter.add(new QFilter((isMaterialInfo ? "masterid." : "") + "serviceattribute.fbasedataid_id",
                            QCP.in, serviceAttributeId));

                } else {
                    // For non-material attributes an always-true 1 = 1 filter is added, so callers
                    // still get a one-element array.
                    arQFilter.add(new QFilter("1", QCP.equals, 1));
                }
            }

            resultQf = arQFilter.toArray(new QFilter[arQFilter.size()]);

            return resultQf;
        }

        return null;
    }

    /**
     *
     * 根据业务类型获取对应的默认路线类型及路线
     *
     * @param bizTypes 业务类型ID
     */
    @SdkDeprecated
    public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypes) {
        // map holds business type id to its line type ids in entry order, isDefaultMap holds
        // business type id to default line type id, and statusMap holds the default's enable flag
        // under a concatenated string key.
        Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
        Map<Long, Long> isDefaultMap = new HashMap<Long, Long>();
        Map<String, Boolean> statusMap = new HashMap<String, Boolean>();
        List<Long> arr = null;
        // Duplicate ids in bizTypes collapse into one query condition.
        Set<Long> bizTypeIds = new HashSet<>(bizTypes);
        // 根据业务类型ids查询业务类型bd_biztype
        Map<Object, DynamicObject> bizTypeMap = BusinessDataServiceHelper.loadFromCache(BD_BIZTYPE,
                new QFilter[]{new QFilter("id", QCP.in, bizTypeIds)});

        if (bizTypeMap != null && bizTypeMap.size() > 0) {

            for (Entry<Object, DynamicObject> m : bizTypeMap.entrySet()) {
                DynamicObjectCollection linetypeentry = m.getValue().getDynamicObjectCollection("linetypeentry");
                if (linetypeentry == null || linetypeentry.size() <= 0) {
                    continue;
                }
                for (DynamicObject lyen : linetypeentry) {
                    DynamicObject lt = lyen.getDynamicObject("linetypeid");
                    if (lt == null) {
                        continue;
                    }
                    // 获取业务类型对应的默认路线类型
                    if (!isDefaultMap.containsKey(lyen.getLong("id")) && lyen.getBoolean("isdefault")) {
                        // The key is the business type id string followed directly by the line
                        // type id string, e.g. 12 and 34 give "1234". The lookup when building the
                        // result rebuilds the key the same way.
                        statusMap.put(m.getValue().getString("id") + lt.getString("id"), lt.getBoolean("enable"));
                        isDefaultMap.put(m.getValue().getLong("id"), lt.getLong("id"));
                    }

                    if (map.containsKey(m.getValue().getLong("id"))) {
                        map.get(m.getValue().getLong("id")).add(lt.getLong("id"));
                    } else {
                        arr = new ArrayList<Long>();
                        arr.add(lt.getLong("id"));
                        map.put(m.getValue().getLong("id"), arr);
                    }
                }
            }
        }

        // Business types that have no entries, or only entries without a line type, get no entry
        // in the result.
        Map<Long, LineTypeParam> result = new HashMap<>(map.size());

        for (Entry<Long, List<Long>> entry : map.entrySet()) {
            // A business type without a default gets 0, and the status key ending in "0" then
            // finds nothing, so its enable flag is false. Example: type 12 with entries 34
            // (default, enabled) and 56 yields LineTypeParam(34, true, id in [34,56], {34,56}).
            Long defaultLineTypeId = isDefaultMap.getOrDefault(entry.getKey(), 0L);
            result.put(entry.getKey(),
                    new LineTypeParam(defaultLineTypeId,
                            Boolean.TRUE.equals(statusMap.get(entry.getKey().toString() + defaultLineTypeId.toString())),
                            new QFilter[]{new QFilter("id", QCP.in, entry.getValue())}, new HashSet<Long>(entry.getValue())));
        }

        return result;
    }

    /**
     * 根据业务类型获取一条默认路线。
     *
     * @param bizTypeId 业务类型ID
     */
    public  static LineTypeParam getOneLineTypeByBillType(Long bizTypeId) {
        // 默认是空的
        Set<Long> lineTypeIds = new HashSet<>(16);
        // These defaults remain when no entry is flagged default. If several entries are flagged,
        // the last one in entry order wins because the loop overwrites both values.
        Long defaultLineTypeId = 0L;
        boolean isdeafultStatus = false;

        // 根据业务类型id查询业务类型bd_biztype
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype",
                "id,linetypeentry.linetypeentry,linetypeentry.isdefault,linetypeentry.linetypeid",
                new QFilter[]{new QFilter("id", QCP.equals, bizTypeId)});
        // A business type that is not found gives null. A found type with no usable entries still
        // gives a LineTypeParam with an empty id set and an id-in filter over that empty set.
        if (bizType == null) {
            return null;
        }

        DynamicObjectCollection linetypeentry = bizType.getDynamicObjectCollection("linetypeentry");
        if (linetypeentry != null && linetypeentry.size() > 0) {
            for (DynamicObject lyen : linetypeentry) {
                DynamicObject lt = lyen.getDynamicObject("linetypeid");
                if (lt == null) {
                    continue;
                }
                // 获取业务类型对应的默认路线类型
                if (lyen.getBoolean("isdefault")) {
                    defaultLineTypeId = lt.getLong("id");
                    isdeafultStatus = lt.getBoolean("enable");
                }
                lineTypeIds.add(lt.getLong("id"));
            }
        }

        return new LineTypeParam(defaultLineTypeId, isdeafultStatus, new QFilter[]{new QFilter("id", QCP.in, lineTypeIds)}
                , lineTypeIds);
    }

    /**
     * 根据billTypeparameterId获取对应的业务类型
     *
     * @param billTypeId
     * @return defaultbiztypeid: 默认业务类型id，biztypeids：业务类型ids
     */
    public static Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
        StringBuilder sql = new StringBuilder();
        sql.append(SQL);
        sql.append(billTypeId);
        Map<Long, JSONObject> result = new HashMap<>();

        // The DataSet is read on the basedata route. The finally block closes it on every exit,
        // including the early return for a missing entryentity.
        DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());

        try {
        for (Row row : ds) {
            String fdata = row.getString("FDATA");
            if (!StringUtils.isEmpty(fdata)) {
                Map<String, Object> map = (Map<String, Object>) JSON.parseObject(fdata, Map.class);
             	// A parameter without entryentity maps the bill type to an empty JSONObject and
             	// returns at once, so later rows are not read.
             	if(map.get("entryentity") ==null) {
            		result.put(billTypeId, new JSONObject());
            		return result;
            	}
                JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());

                // A row whose entry array is empty adds nothing to the result.
                if (map == null || arrays == null || arrays.size() <= 0) {
                    continue;
                }
                JSONObject rs = new JSONObject();
                JSONArray bizTypes = new JSONArray();

                for (Object obj : arrays) {
                    JSONObject data = JSONObject.parseObject(obj.toString());
                    // isdefault is compared as the string "true". When several rows are marked
                    // default, the later one overwrites defaultbiztypeid.
                    if ("true".equals(data.getString("isdefault"))) {
                        // 获取其一
                        rs.put("defaultbiztypeid", data.getString("biztypenumber_id"));
                    }

                    // Rows whose business type id is null or 0 are left out of the id list, though
                    // a default may already have been recorded from such a row.
                    if (data.getLong("biztypenumber_id") == null || data.getLong("biztypenumber_id") == 0) {
                        continue;
                    }
                    bizTypes.add(data.getLong("biztypenumber_id"));
                }

                // When no row has a non-zero id, rs is stored without biztypeids and keeps
                // whatever default was read.
                if (bizTypes.size() > 0) {
                    // 查询业务类型
                    Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache(BD_BIZTYPE,
                            new QFilter[]{new QFilter("enable", QCP.equals, '1'), new QFilter("id", QCP.in, bizTypes)});

                    if (bts != null && bts.size() > 0) {
                        Set<Long> ids = new HashSet<>(bts.size());

                        for (Entry<Object, DynamicObject> m : bts.entrySet()) {
                            // Keys are parsed through toString, so ids become Long whatever the
                            // key type is.
                            ids.add(Long.parseLong(m.getKey().toString()));
                        }

                        rs.put("biztypeids", ids);

                        // 如果默认业务类型不在可用的业务类型里，默认业务类型置空
                        if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid"))
                                && !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
                            rs.remove("defaultbiztypeid");
                        }
                    } else {
                        // When none of the listed business types is enabled, the default is
                        // dropped and biztypeids is not set.
                        rs.remove("defaultbiztypeid");
                    }
                }

                // Every row writes under the same billTypeId key, so with several rows the last
                // processed row wins.
                result.put(billTypeId, rs);
            }
        }
        } finally {
            ds.close();
        }
        return result;
    }
}
