// Stand-in for the platform's message box results: the button a user closed the box with (No: the cancel or no button).
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No
}
