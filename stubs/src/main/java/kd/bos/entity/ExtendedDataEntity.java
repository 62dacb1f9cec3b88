// Stand-in for the platform's extended data entity: a bill handed to an operation's validators, with its place in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final int dataEntityIndex;
	private final int rowIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
