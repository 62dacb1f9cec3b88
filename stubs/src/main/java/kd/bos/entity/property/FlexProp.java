// Stand-in for the platform's flex field property (auxiliary properties): a reference to a stored value-combination row.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
