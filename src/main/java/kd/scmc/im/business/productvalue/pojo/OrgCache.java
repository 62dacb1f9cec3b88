/*
 * Caches, per thread, two organization lookups: business organization to corporate organization,
 * and organization id to an IndicatBizOrgArgs built from its number and name. Callers take the
 * instance from get(), which creates one lazily for the current thread. Only ids missing from the
 * maps go to OrgHelper or to a bos_org query, and the results are stored for later calls. close()
 * drops the thread's instance, so a task must call it when it finishes, or a pooled thread keeps
 * the old data into its next run.
 */
package kd.scmc.im.business.productvalue.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * 缓存操作类
 */
public class OrgCache {

	/* 当前线程的缓存实例 */
	private static final ThreadLocal<OrgCache> ORG_CACHE_LOCAL = new ThreadLocal<>();
	
	/**
	 * 获取当前线程的操作类
	 */
	public static OrgCache get() {
		// No locking is needed because a ThreadLocal value is only seen by its own thread.
		if (ORG_CACHE_LOCAL.get() == null) {
			ORG_CACHE_LOCAL.set(new OrgCache());
		}
		return ORG_CACHE_LOCAL.get();
	}
	
	private OrgCache() {}
	
	
	/* 业务组织到法人的映射 */
	private Map<String, Map<Long, Long>> corporateCache = new HashMap<>(16);
	/* 组织到业务组织参数的映射 */
	private Map<Long, IndicatBizOrgArgs> orgArgCahce = new HashMap<>(16);	
	
	/**
	 * Returns a map for the requested ids. Ids served from the cache and ids fetched now go into
	 * the same result. Ids the helper returns no company for stay out of both maps and are queried
	 * again on every call.
	 */
	public Map<Long, Long> getCorporatesFromCache(List<Long> orgIds, String fromViewType, String toViewType,
				String getDirectOrgType) {
		Map<Long, Long> resultMap = new HashMap<>(orgIds.size());
		
		List<Long> noCacheOrIds = new ArrayList<>(16);
		
		String key = fromViewType + "_" + toViewType + "_" + getDirectOrgType;
		Map<Long, Long> corporateMap = corporateCache.computeIfAbsent(key, k -> new HashMap<>(16));
		
		for (Long orgId : orgIds) {
			Long companyId = corporateMap.get(orgId);
			if (companyId != null) {
				resultMap.put(orgId, companyId);
			} else {
				noCacheOrIds.add(orgId);
			}
		}
		
		// When every id is a hit, the remote lookup is skipped entirely.
		if (!noCacheOrIds.isEmpty()) {
			Map<Long, Long> org2CompanyMap = OrgHelper.getDefaultCorporateOrg(noCacheOrIds,
					fromViewType, toViewType, getDirectOrgType);
			
			corporateMap.putAll(org2CompanyMap);
			resultMap.putAll(org2CompanyMap);
		}
		
		return resultMap;
	}
	
	public Map<Long, IndicatBizOrgArgs> getBizOrgArgsFromCache(List<Long> orgIds) {
		Map<Long, IndicatBizOrgArgs> resultMap = new HashMap<>(orgIds.size());
		
		List<Long> noCacheOrIds = new ArrayList<>(16);
		for (Long orgId : orgIds) {
			IndicatBizOrgArgs indicatBizOrgArgs = orgArgCahce.get(orgId);
			if (indicatBizOrgArgs != null) {
				resultMap.put(orgId, indicatBizOrgArgs);
			} else {
				noCacheOrIds.add(orgId);
			}
		}
		if (!noCacheOrIds.isEmpty()) {
			QFilter idFilter = new QFilter("id", "in", noCacheOrIds);
			// Ids with no bos_org row get no entry and are queried again next time.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() , "bos_org", "id,number,name",
					idFilter.toArray(), "")) {
				for (Row row : dataSet) {
					Long orgId = row.getLong("id");
					IndicatBizOrgArgs orgArg = new IndicatBizOrgArgs(row.getString("number"), row.getString("name"), false);
					resultMap.put(orgId, orgArg);
					
					orgArgCahce.put(orgId, orgArg);
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * 清理缓存，移除当前线程
	 */
	public void close() {
		// Removing the ThreadLocal discards both maps, and the next get() on this thread starts
		// from an empty instance.
		ORG_CACHE_LOCAL.remove();
	}
}
