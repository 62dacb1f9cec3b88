// Stand-in for the platform's IntegerProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
