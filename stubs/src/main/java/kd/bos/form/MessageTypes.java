// Stand-in for the platform's message box types; error-code configs pick one by ordinal.
package kd.bos.form;

public enum MessageTypes {
	Default, Commit, Save, Delete
}
