// Stand-in for the SDK's extension point of the count-scheme audit: scheme fields to copy onto the count bills.
package kd.sdk.scmc.im.extpoint;

import java.util.Map;

public interface IInvCountSchemeAuditExpand {
	/** Scheme field to count-bill field. */
	Map<String, String> getFieldMap();
}
