// Stand-in for the balance engine's plug-in: adds transforms and runs before the join update and after the update.
package kd.bos.biz.balance.model;

import java.util.List;

public interface IBalanceUpdatePlugin {
	default void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
	}

	default void beforeJoinUpdate(BalanceUpdateArgs args) {
	}

	default void afterUpdate(BalanceUpdateArgs args) {
	}
}
