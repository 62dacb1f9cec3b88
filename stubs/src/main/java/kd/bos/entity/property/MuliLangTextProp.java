// Stand-in for the platform's MuliLangTextProp, a field kind read from the metadata files.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
