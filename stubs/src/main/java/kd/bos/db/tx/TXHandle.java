// Stand-in for the platform's transaction handle: markRollback undoes the work done inside it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
	private static int depth;
	private final Savepoint savepoint;
	private boolean rollback;

	TXHandle() {
		synchronized (Store.class) {
			try {
				Connection c = Store.connection();
				if (depth++ == 0) {
					c.setAutoCommit(false);
				}
				savepoint = c.setSavepoint();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		synchronized (Store.class) {
			try {
				Connection c = Store.connection();
				if (rollback) {
					c.rollback(savepoint);
				}
				if (--depth == 0) {
					c.commit();
					c.setAutoCommit(true);
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
