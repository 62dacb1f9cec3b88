package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description 程序给数据设值时，有时不想触发变更事件时用到的工具类
 * 
 * 程序设值时不触发变更事件不影响手工界面上点值时触发变更事件
 * 
 */
public class DataChangeHelper {

	/**
	 * Set only for the duration of one setValue call on the current thread, then removed. It is
	 * public so that code running inside that call can read it.
	 */
	public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<Boolean>();

	/**
	 * <p>ＩＤａｔａＭｏｄｅｌ类的ｓｅｔＶａｌｕｅ方法，支持是否触发数据改变事件</p>
	 * 
	 * @param model ＩＤａｔａＭｏｄｅｌ类实例
	 * @param key    属性
	 * @param value  值
	 * @param isTriggerChangeEvent 是否触发数据改变事件
	 * @see IDataModel#setValue(String, Object)
	 */
	@SdkDeprecated
	public static void setValue(IDataModel model, String key, Object value, boolean isTriggerChangeEvent) {
		// The flag must be set before setValue runs so it is visible during the call, and it is
		// removed afterwards.
		triggerChangeEventLocal.set(isTriggerChangeEvent);
		try {
			// A DynamicObject value is passed as its primary key. A null value or any other value is
			// passed as it is.
			model.setValue(key, (value instanceof DynamicObject) ? ((DynamicObject)value).getPkValue() : value);
		} finally {
			triggerChangeEventLocal.remove();
		}
	}

	/**
	 * <p>ＩＤａｔａＭｏｄｅｌ类的ｓｅｔＶａｌｕｅ方法，支持是否触发数据改变事件</p>
	 * 
	 * @param model ＩＤａｔａＭｏｄｅｌ类实例
	 * @param key    属性ＩＤ
	 * @param value  值
	 * @param index  分组、单据体、子单据体中的行索引
	 * @param isTriggerChangeEvent 是否触发数据改变事件
	 * @see IDataModel#setValue(String, Object, int)
	 */
	public static void setValue(IDataModel model, String key, Object value, int index, boolean isTriggerChangeEvent) {
		triggerChangeEventLocal.set(isTriggerChangeEvent);
		try {
			// Null is handled on its own branch. The result is the same as the else branch, because
			// null is never a DynamicObject.
			if (value == null) {
				model.setValue(key, null, index);
			} else {
				model.setValue(key, (value instanceof DynamicObject) ? ((DynamicObject)value).getPkValue() : value, index);
			}
		} finally {
			triggerChangeEventLocal.remove();
		}
	}

	/**
	 * <p>ＩＤａｔａＭｏｄｅｌ类的ｓｅｔＶａｌｕｅ方法，支持是否触发数据改变事件</p>
	 * 
	 * @param model ＩＤａｔａＭｏｄｅｌ类实例
	 * @param key    属性ＩＤ
	 * @param value  值
	 * @param rowIndex 子单据体中的行索引
	 * @param parentRowIndex 单据体中的行索引
	 * @param isTriggerChangeEvent 是否触发数据改变事件
	 * @see IDataModel#setValue(String, Object, int, int)
	 */
	public static void setValue(IDataModel model, String key, Object value, int rowIndex, int parentRowIndex,
			boolean isTriggerChangeEvent) {
		triggerChangeEventLocal.set(isTriggerChangeEvent);
		try {
			if (value == null) {
				model.setValue(key, null, rowIndex, parentRowIndex);
			} else {
				model.setValue(key, (value instanceof DynamicObject) ? ((DynamicObject)value).getPkValue() : value, rowIndex,
						parentRowIndex);
			}
		} finally {
			triggerChangeEventLocal.remove();
		}
	}

}
