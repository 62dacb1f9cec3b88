// Stand-in for the platform's property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	String getAlias();

	IDataEntityType getParent();

	kd.bos.dataentity.entity.LocaleString getDisplayName();

	/** The Java type of the property's values. */
	Class<?> getPropertyType();
}
