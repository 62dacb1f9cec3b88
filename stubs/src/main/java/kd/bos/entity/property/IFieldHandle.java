// Stand-in for the platform's field contract: whether a field is copied with its row.
package kd.bos.entity.property;

public interface IFieldHandle {
	boolean isCopyable();
}
