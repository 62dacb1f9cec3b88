// Stand-in for the kinds of a global (cross-service) transaction session.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
	COMBINATION
}
