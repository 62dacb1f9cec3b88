// Stand-in for the SCMC thread pool: a daemon thread pool that runs the tasks.
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SCMCThread {
	private static final SCMCThread DEFAULT = new SCMCThread();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "scmc-standin");
		thread.setDaemon(true);
		return thread;
	});

	public static SCMCThread getDefault() {
		return DEFAULT;
	}

	public void execute(Runnable task) {
		pool.execute(task);
	}
}
