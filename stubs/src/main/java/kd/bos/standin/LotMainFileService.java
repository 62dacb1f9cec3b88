// Stand-in for another app's lot master-file service: configs are msbd_lotmainfilecfg rows (bill, entry, lot-id field,
// master-file type, uniqueness control, lot-to-bill field mapping as JSON).
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class LotMainFileService {
	private LotMainFileService() {
	}

	/** Lot master files are in use when a config exists. */
	public static boolean isUseLotMainFile() {
		return QueryServiceHelper.exists("msbd_lotmainfilecfg", new QFilter[0]);
	}

	/** The uniqueness control of the first config, 0 without one. */
	public static Integer getUnqctrl() {
		DynamicObject[] cfgs = BusinessDataServiceHelper.load("msbd_lotmainfilecfg", "unqctrl", new QFilter[0], "id");
		return cfgs.length == 0 ? 0 : cfgs[0].getInt("unqctrl");
	}

	/** The configs of the bill's entry. */
	public static Set<DynamicObject> getLotMainFileBillConfigByBillAndLotNum(String formId, String entry) {
		return new LinkedHashSet<>(BusinessDataServiceHelper.loadFromCache("msbd_lotmainfilecfg",
				new QFilter("billform", "=", formId).and("entry", "=", entry).toArray()).values());
	}

	/** Lot field to bill field, from the config whose lot-id field is given. */
	public static Map<String, String> getReturnParamMapping(String lotidField) {
		Map<String, String> mapping = new LinkedHashMap<>();
		for (DynamicObject cfg : BusinessDataServiceHelper.loadFromCache("msbd_lotmainfilecfg",
				new QFilter("lotidfield", "=", lotidField).toArray()).values()) {
			for (Map.Entry<String, Object> e : JSON.parseObject(cfg.getString("returnmapping")).entrySet()) {
				mapping.put(e.getKey(), e.getValue().toString());
			}
		}
		return mapping;
	}
}
