// Stand-in for the platform's message box buttons; error-code configs pick one by ordinal.
package kd.bos.form;

public enum MessageBoxOptions {
	None, OK, OKCancel, YesNo, YesNoCancel
}
