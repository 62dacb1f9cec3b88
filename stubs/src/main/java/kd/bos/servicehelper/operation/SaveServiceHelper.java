// Stand-in for the platform's save service: writes objects' rows to the store, no operation plug-ins run.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objects) {
		Object[] ids = new Object[objects.length];
		for (int i = 0; i < objects.length; i++) {
			Store.save(objects[i]);
			ids[i] = objects[i].getPkValue();
		}
		return ids;
	}

	public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objects) {
		DynamicObject[] array = new DynamicObject[objects.length];
		for (int i = 0; i < objects.length; i++) {
			array[i] = (DynamicObject) objects[i];
		}
		return save(array);
	}

	public static void update(DynamicObject[] objects) {
		save(objects);
	}

	public static void update(DynamicObject object) {
		save(new DynamicObject[] { object });
	}

	/**
	 * Every object is reported as a success here, and the option and entity name go unused,
	 * whereas the platform's save operation runs its validations and plug-ins and can report
	 * failed objects.
	 */
	public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
		OperationResult result = new OperationResult();
		for (Object id : save(objects)) {
			result.getSuccessPkIds().add(id);
		}
		return result;
	}

	public static OperationResult saveOperate(String entityName, DynamicObject[] objects) {
		return saveOperate(entityName, objects, OperateOption.create());
	}
}
