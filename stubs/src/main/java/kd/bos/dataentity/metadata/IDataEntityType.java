// Stand-in for the platform's entity type contract: a named type with properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;

public interface IDataEntityType {
	String getName();

	String getAlias();

	DynamicPropertyCollection getProperties();
}
