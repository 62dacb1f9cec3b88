// Stand-in for the balance engine's update-rule filter.
package kd.bos.biz.balance.model;

public interface IRuleFilter {
	boolean filter(UpdateRule rule);
}
