// Stand-in for the platform's stored multi-language value: the kind of a multi-language field's value.
package kd.bos.dataentity.entity;

public interface OrmLocaleValue extends ILocaleString {
}
