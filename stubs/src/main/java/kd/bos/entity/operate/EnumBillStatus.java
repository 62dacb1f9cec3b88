// Stand-in for the platform's bill status values: saved (A) and submitted (B).
package kd.bos.entity.operate;

public enum EnumBillStatus {
	A, B
}
