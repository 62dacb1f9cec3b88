// Stand-in for the platform's service factory: the stand-in implementation of a service interface.
package kd.bos.service;

import kd.bos.log.api.ILogService;

public class ServiceFactory {
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == ILogService.class) {
			return (T) new ILogService.StoreLogService();
		}
		throw new IllegalArgumentException("no stand-in service " + type.getName());
	}
}
