// Stand-in for the platform's LongProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
