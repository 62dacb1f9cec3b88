// Stand-in for the platform SDK's extension point of outbound stock matching (SCMC_IM_INV_MATCHRULEOUT).
package kd.sdk.scmc.im.extpoint;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IInvMatchruleoutExpand {
	/** Entry fields whose values before the split the extension needs after it. */
	List<String> getHandleNeedFields(String billtype, String entrykey);

	/** After the selected rows of a form were split. */
	void handleAfter(IFormView view, String entrykey, List<Map<String, Object>> returnRows);

	/** After the rows of a bill object were split. */
	void handleAfterForDynObj(String formId, String entryKey, DynamicObject bill, List<Map<String, Object>> returnRows);

	/** Extra stock filters for a row, whose values the function reads by field key; none by default. */
	default List<QFilter> getFilter(Function<String, Object> rowValue, String formid, String entry) {
		return Collections.emptyList();
	}
}
