// Stand-in for the platform's BooleanProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
