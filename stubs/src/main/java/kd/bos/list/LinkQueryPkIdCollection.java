// Stand-in for the platform's list link-query ids: the pks a list opened from another page shows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection {
	private final List<Object> pkIds = new ArrayList<>();

	public void addLinkQueryPkId(Object pkId) {
		pkIds.add(pkId);
	}

	public List<Object> getPkIds() {
		return pkIds;
	}
}
