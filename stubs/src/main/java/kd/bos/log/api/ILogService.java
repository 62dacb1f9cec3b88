// Stand-in for the platform's operation-log service: each entry becomes a row of bos_oplog in the store.
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public interface ILogService {
	void addLog(OpLogAppInfo info);

	/** The service the service factory hands out. */
	class StoreLogService implements ILogService {
		@Override
		public void addLog(OpLogAppInfo info) {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_oplog");
			log.set("bizobj", info.getBizObjID());
			log.set("bizapp", info.getBizAppID());
			log.set("user", info.getUserID());
			log.set("optime", info.getOpTime());
			log.set("opname", info.getOpName());
			log.set("opdesc", info.getOpDescription());
			log.set("status", info.getStatus());
			Store.save(log);
		}
	}
}
