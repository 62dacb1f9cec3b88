/*
 * Looks up exchange rates by table, source currency, target currency and date. getExRate goes
 * through a process-wide synchronized cache keyed by getKey, while queryExRate queries directly.
 * Identical currencies give 1 without any lookup.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description 汇率缓存
 * 
 */
public class ExRateCacheHelper {

	private static Map<String, BigDecimal> map = Collections.synchronizedMap(new HashMap<String, BigDecimal>());

	/**
	 * Holds keys known to have no rate, so a missing rate is not queried again.
	 */
	private static Set<String> noneExrate = Collections.synchronizedSet(new HashSet<String>());

	@Deprecated
	@SdkDeprecated
	public static BigDecimal getExRate(Long exchangeTableID, Long sourceCurrencyID, 
			Long targetCurrencyID, Date date) {
		String key = getKey(exchangeTableID, sourceCurrencyID, targetCurrencyID, date);
		BigDecimal f = map.get(key);
		if (f == null) {
			if (!noneExrate.contains(key)) {
				// This check runs before the zero-ID test, so equal IDs give 1 even when both are
				// 0.
				if (targetCurrencyID.equals(sourceCurrencyID)) {
					f = BigDecimal.ONE;
				} else {
					if(sourceCurrencyID != 0 && targetCurrencyID != 0){
						f = BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID,
								date);
					}
				}
				// A missing rate is remembered in noneExrate and also stored as null in the map.
				// This includes a lookup skipped because a currency ID is zero.
				if (f == null) {
					noneExrate.add(key);
				}
				map.put(key, f);
			} else {
				f = null;
			}
		}
		return f;
	}

    /**
     * 直接查询汇率，查询条件为：汇率表+源币种+目标币种+生效日期
     * 
     * @param exchangeTableID 汇率表ID
     * @param sourceCurrencyID 源币种ID
     * @param targetCurrencyID 目标币种ID
     * @param date 生效日期
     * @return 汇率
     */
    public static BigDecimal queryExRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        if (targetCurrencyID.equals(sourceCurrencyID)) {
            return BigDecimal.ONE;
        }
        // A zero currency ID on either side returns null without a query.
        if (sourceCurrencyID != 0 && targetCurrencyID != 0) {
            return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, date);
        }
        return null;
    }

	@SdkDeprecated
	@Deprecated
	public static String getKey(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(exchangeTableID);
		stringBuilder.append('-');
		stringBuilder.append(sourceCurrencyID);
		stringBuilder.append('-');
		stringBuilder.append(targetCurrencyID);
		stringBuilder.append('-');
		// Example: table 1, currencies 2 and 3 and a null date give the key "1-2-3-0". A dated key
		// ends with the epoch milliseconds, so two times on the same day are cached separately.
		if (date == null) {
			stringBuilder.append(0);
		} else {
			stringBuilder.append(date.getTime());
		}
		return stringBuilder.toString();
	}

}
