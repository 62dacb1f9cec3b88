// Stand-in for the platform's confirm types; error-code configs pick one by ordinal.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete, Wait
}
