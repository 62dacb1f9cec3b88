// Stand-in for the platform's transactions, as savepoints on the store's connection.
package kd.bos.db.tx;

public class TX {
	public static TXHandle required() {
		return new TXHandle();
	}

	public static TXHandle required(String name) {
		return new TXHandle();
	}

	/**
	 * Unlike the platform, where requiresNew opens a separate transaction, this stub only sets a
	 * savepoint in the current one, so a rollback of an enclosing handle also undoes this handle's
	 * work.
	 */
	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}
}
