// Stand-in for the platform's list (F7) show parameter: holds the list filter parameter.
package kd.bos.list;

public class ListShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
