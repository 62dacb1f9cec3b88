// Stand-in for the platform's reference-data provider: called to fill the base data that loaded objects reference.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
	void fillReferenceData(Object[] objects, IDataEntityType type);
}
