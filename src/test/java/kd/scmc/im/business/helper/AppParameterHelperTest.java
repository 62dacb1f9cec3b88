/*
 * Reads application parameters for the im app through AppParameterHelper. Each row is keyed by app
 * id, view type and org, with its data in JSON. Lookups by form id resolve the form's app and then
 * read the app's org-function view. The tests cover a single key, a key by app id, and a batch
 * over several orgs, plus forms that resolve to nothing.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.scmc.im.business.StoreTestBase;

public class AppParameterHelperTest extends StoreTestBase {

	@Before
	public void appParameters() {
		// The app im has id IMAPP01 and org function "05". Lookups by form id reach only the "05"
		// view.
		sql("insert into t_meta_bizapp (fid, fnumber, fappid, forgfunc) values (1, 'im', 'IMAPP01', '05')");
		parameter("05", 100, "{\"fwarehouseisolate\": true, \"qty\": 3}");
		parameter("05", 200, "{\"fwarehouseisolate\": false}");
		// Org 200 also has a "10" view with the opposite value. Reading org 200 through the form
		// still gives FALSE, so this row is never chosen.
		parameter("10", 200, "{\"fwarehouseisolate\": true}");
	}

	private static void parameter(String view, long org, String data) {
		// The id is the org plus the view's hash, which keeps the two rows of org 200 apart: 200 +
		// "05".hashCode() differs from 200 + "10".hashCode().
		sql("insert into t_bas_appparameter (fid, fappid, fviewtype, forgid, fdata) values (?, 'IMAPP01', ?, ?, ?)", org + view.hashCode(), view, org, data);
	}

	@Test
	public void readsParametersOfTheFormsAppAndOrgView() {
		assertEquals(Boolean.TRUE, AppParameterHelper.getAppParameterByFormId("im_purinbill", 100L, "fwarehouseisolate"));
		assertEquals(Boolean.FALSE, AppParameterHelper.getAppParameterByFormId("im_purinbill", 200L, "fwarehouseisolate"));
		// The JSON number comes back as an Integer, so it equals the boxed 3.
		assertEquals(3, AppParameterHelper.getAppParameter("IMAPP01", "05", 100L, "qty"));
		Map<String, Map<String, Object>> batch = AppParameterHelper.getBatchAppParameterByFormId("im_purinbill", Arrays.asList(100L, 200L, 300L));
		// Org 300 has no parameter row and is left out of the map. The keys are org ids as
		// strings.
		assertEquals("[100, 200]", batch.keySet().toString());
		assertEquals(Boolean.FALSE, batch.get("200").get("fwarehouseisolate"));
	}

	@Test
	public void formWithoutConfigOrAppGivesNull() {
		assertNull(AppParameterHelper.getAppParameterByFormId("im_nosuchbill", 100L, "fwarehouseisolate"));
		assertNull(AppParameterHelper.getAppParameterByFormId("im_saloutbill", 100L, "fwarehouseisolate"));
		// For such a form the batch call returns null rather than an empty map.
		assertNull(AppParameterHelper.getBatchAppParameterByFormId("im_saloutbill", Arrays.asList(100L)));
	}
}
