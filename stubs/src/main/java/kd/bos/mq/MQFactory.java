// Stand-in for the platform's message queue: in-memory queues by region and name that hold what is published.
package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {
	private static final MQFactory INSTANCE = new MQFactory();
	private final Map<String, Queue<Object>> queues = new ConcurrentHashMap<>();

	public static MQFactory get() {
		return INSTANCE;
	}

	private Queue<Object> queue(String region, String name) {
		return queues.computeIfAbsent(region + "/" + name, k -> new ConcurrentLinkedQueue<>());
	}

	public MessagePublisher createSimplePublisher(String region, String name) {
		Queue<Object> queue = queue(region, name);
		return new MessagePublisher() {
			private boolean closed;

			@Override
			public void publish(Object message) {
				if (closed) {
					throw new IllegalStateException("publisher closed");
				}
				// Messages only pile up here and no consumer receives them, unlike the platform's
				// queue, which delivers them to its consumers.
				queue.add(message);
			}

			@Override
			public void close() {
				closed = true;
			}
		};
	}
}
