// Stand-in for the parameters handed to a cross-service (EC) call: named values.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
