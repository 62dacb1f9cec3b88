// Stand-in for the platform's link set of an entity: the names of its link entries.
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {
	private final List<String> items;

	public LinkSetElement(List<String> items) {
		this.items = items;
	}

	public List<String> getItems() {
		return items;
	}
}
