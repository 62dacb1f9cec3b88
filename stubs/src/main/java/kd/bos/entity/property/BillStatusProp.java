// Stand-in for the platform's BillStatusProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
