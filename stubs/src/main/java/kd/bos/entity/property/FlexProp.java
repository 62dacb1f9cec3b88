// Stand-in for the platform's flex (auxiliary property) field: base data whose sub-keys are texts.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
