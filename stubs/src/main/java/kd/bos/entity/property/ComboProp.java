// Stand-in for the platform's ComboProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
