/*
 * Checks how ErrorCodeHelper.showErrorCode turns its arguments into a notification, message box or
 * confirm on a form view. show() builds a fresh view, binds the plugin to it and returns the first
 * entry the view recorded, or null. The format "%s of %s" makes it visible how many arguments were
 * applied. A message type that is not numeric is rejected with NumberFormatException.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ErrorCodeHelperTest extends FormTestBase {

	private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
	};

	/**
	 * Each call gets its own view, so earlier calls leave nothing in shown.
	 */
	private FormView.Shown show(String msgBox, String msgType, String messageType, String detail, int duration, String callBack,
			Object... args) {
		FormView view = otherInForm(0, 1);
		plugin.setView(view);
		// The confirm case expects MessageBoxOptions.values()[2] and ConfirmTypes.values()[1],
		// matching the "2" and "1" passed here.
		ErrorCodeHelper.showErrorCode("%s of %s", msgBox, msgType, messageType, detail, duration, callBack, "2", "1", args, plugin);
		return view.shown.isEmpty() ? null : view.shown.get(0);
	}

	@Test
	public void showsNotificationsMessagesAndConfirms() {
		// With one argument the second %s stays as written; duration 5 is expected as 5000.
		FormView.Shown tip = show("n", "tip", null, null, 5, null, "A");
		assertEquals("tip", tip.kind);
		assertEquals("A of %s", tip.msg);
		assertEquals(Integer.valueOf(5000), tip.duration);

		// Message type "1" is used as an index into MessageTypes; the third argument C is not used
		// by the two-slot format.
		FormView.Shown message = show("m", "succ", "1", "why", 0, "cb", "A", "B", "C");
		assertEquals("A of B", message.msg);
		assertSame(MessageTypes.values()[1], message.type);
		assertEquals("cb", message.callBack.getCallBackId());
		assertSame(plugin, message.callBack.getPlugin());

		FormView.Shown confirm = show("c", "tip", null, "why", 0, "cb");
		assertEquals("confirm", confirm.kind);
		assertEquals("why", confirm.detail);
		assertSame(MessageBoxOptions.values()[2], confirm.options);
		assertSame(ConfirmTypes.values()[1], confirm.type);
	}

	@Test
	public void otherKindsShowNothing() {
		// An unknown box kind, or a notification of type warn, shows nothing.
		assertNull(show("x", "tip", null, null, 0, null));
		assertNull(show("n", "warn", null, null, 0, null));
	}

	@Test(expected = NumberFormatException.class)
	public void aNonNumericMessageTypeIsRejected() {
		show("m", "tip", "x", null, 0, null);
	}
}
