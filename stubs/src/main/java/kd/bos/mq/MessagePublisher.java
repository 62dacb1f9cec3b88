// Stand-in for the platform's message publisher: appends to an in-memory queue.
package kd.bos.mq;

public interface MessagePublisher {
	void publish(Object message);

	void close();
}
