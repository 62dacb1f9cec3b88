// Stand-in for the platform's DateTimeProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
