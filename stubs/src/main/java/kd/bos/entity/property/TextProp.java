// Stand-in for the platform's TextProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
