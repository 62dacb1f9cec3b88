// Stand-in for the platform's message-box answer: Yes stands for the OK/Yes button.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel
}
