// Stand-in for another app's column-tree form parameters: the JSON tree handed to the form as its custom params.
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

public class SelectParams {
	private String jsonTree;

	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("jsontree", jsonTree);
		return map;
	}
}
