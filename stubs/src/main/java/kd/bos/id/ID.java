// Stand-in for the platform's id generator: the store's sequence.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
	public static long[] genLongIds(int count) {
		return DB.genGlobalLongIds(count);
	}
}
