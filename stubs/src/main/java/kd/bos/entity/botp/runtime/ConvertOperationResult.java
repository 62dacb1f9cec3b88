// Stand-in for the platform's conversion (push) result: whether it succeeded, the target entity and the target bills it built.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
	private final boolean success;
	private final String targetEntityNumber;
	private final List<DynamicObject> targets;

	public ConvertOperationResult(boolean success, String targetEntityNumber, List<DynamicObject> targets) {
		this.success = success;
		this.targetEntityNumber = targetEntityNumber;
		this.targets = targets;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	/** Copies of the target bills, whose referenced data the provider is asked to fill. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
		List<DynamicObject> copies = new ArrayList<>(targets.size());
		for (DynamicObject target : targets) {
			copies.add((DynamicObject) OrmUtils.clone(target, false, false));
		}
		provider.fillReferenceData(copies.toArray(), type);
		return copies;
	}
}
