// Stand-in for the platform's code-rule service: bill numbers "<form>-<n>" from a counter per form.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

	/** One new number per object, in the order given. */
	public static List<String> getNumbers(String formId, List<DynamicObject> objects) {
		AtomicLong counter = COUNTERS.computeIfAbsent(formId, k -> new AtomicLong());
		List<String> numbers = new ArrayList<>(objects.size());
		for (int i = 0; i < objects.size(); i++) {
			numbers.add(formId + "-" + counter.incrementAndGet());
		}
		return numbers;
	}
}
