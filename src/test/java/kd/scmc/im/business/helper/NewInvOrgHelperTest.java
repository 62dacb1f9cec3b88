/*
 * Tests NewInvOrgHelper on an org tree in view 5. It checks the permitted-org tree, which hangs
 * orgs under a virtual root when their parent is not permitted. It also checks the permitted org
 * lists, the orgs that have started inventory and their combo items, permission and start checks,
 * and the default inventory org taken from the request context. The @Before method seeds the tree
 * and one warehouse setup per org. permit() grants a user one org for the form's permission item.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;
import kd.bos.standin.Store;

public class NewInvOrgHelperTest extends WarehouseSetupTestBase {
	private static final String FORM = "im_invstart";
	/**
	 * Permission item written on every seeded permission row.
	 */
	private static final String PERM_ITEM = "47150e89000000ac";

	/** Root R(1) over A(2) over B(3), and C(4) under R; A and C have started inventory, B has not. */
	@Before
	public void orgs() {
		org(ORG, "X", false);
		orgView(1L, "01", 0L);
		node(1L, "R", 0L, "R", 1);
		node(2L, "A", 1L, "R!A", 2);
		node(3L, "B", 2L, "R!A!B", 3);
		node(4L, "C", 1L, "R!C", 2);
		// A and C get start status B and a start date; B stays at status A without one, which
		// leaves it not started.
		setup(2L, 11L, "B", "A", "1", "2024-01-01T00:00:00");
		setup(3L, 12L, "A", "A", "1", null);
		setup(4L, 13L, "B", "A", "1", "2024-02-01T00:00:00");
	}

	private static void node(long id, String number, long parent, String longNumber, int level) {
		org(id, number, false);
		// A merge, so that calling node() once per org keeps a single view-schema row.
		sql("merge into t_org_viewschema (fid, fnumber, ftreetype, fisdefault) key (fid) values (5,'05','05','1')");
		sql("insert into t_org_structure (fid, forgid, fview, fparentid, fnumber, flongnumber, flevel) values (?,?,5,?,?,?,?)",
				Store.nextId(), id, parent, number, longNumber, level);
	}

	private static void permit(long user, long org) {
		sql("insert into t_perm_orgperm (fid, fuser, forgid, fapp, fentity, fpermitem) values (?,?,?,'im',?,?)", Store.nextId(), user, org,
				FORM, PERM_ITEM);
	}

	private static List<String> ids(List<Map<String, String>> orgs) {
		List<String> ids = new ArrayList<>();
		for (Map<String, String> org : orgs) {
			ids.add(org.get("id"));
		}
		return ids;
	}

	@Test
	public void permittedStartedAndDefaultOrgsOfTheUser() {
		for (long org : new long[] { 2L, 3L, 4L }) {
			permit(USER, org);
		}
		// The current org is C, which is permitted and started, so it becomes the default
		// inventory org.
		RequestContext.get().setOrgId(4L);
		List<Map<String, String>> permitted = NewInvOrgHelper.getPermissionOrgs(FORM, "im");
		List<String> tree = new ArrayList<>();
		for (Map<String, String> org : permitted) {
			tree.add(org.get("id") + ":" + org.get("parentId") + ":" + org.get("isleaf"));
		}
		// A and C lose their parent R (not permitted), so both hang under the virtual root "all"
		assertEquals(Arrays.asList("2:9999999999999:0", "4:9999999999999:1", "3:2:1", "9999999999999:0:0"), tree);
		// The ids come in the same order as the tree: A, C, then B.
		assertEquals(Arrays.asList(2L, 4L, 3L), Arrays.asList(NewInvOrgHelper.getHasPermission(FORM, "im")));
		assertEquals(new HashSet<>(Arrays.asList(2L, 3L, 4L)), new HashSet<>(NewInvOrgHelper.getPermissionOrgListByUserId(FORM, "im")));

		// B is permitted but not started, so only A and C remain.
		assertEquals(Arrays.asList("2", "4"), ids(NewInvOrgHelper.getHasPermissionAndStartedInvOrg(FORM, null)));
		assertArrayEquals(new Object[] { 2L, 4L }, NewInvOrgHelper.getHasPermissionAndStartedInvOrgIds(FORM));
		List<String> items = new ArrayList<>();
		for (ComboItem item : NewInvOrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(permitted)) {
			items.add(item.getValue() + "=" + item.getCaption());
		}
		// The combo items are built from the permitted list but come out with C before A.
		assertEquals(Arrays.asList("4=C name", "2=A name"), items);
		assertEquals(4L, NewInvOrgHelper.getDefaultInvOrg(FORM, "im").getPkValue());
		RequestContext.get().setOrgId(ORG);
		// ORG is not among the permitted started orgs, so the default falls back to A.
		assertEquals(2L, NewInvOrgHelper.getDefaultInvOrg(FORM, "im").getPkValue());

		assertTrue(NewInvOrgHelper.checkHasPermissionByOrgId(FORM, "im", 2L));
		assertTrue(NewInvOrgHelper.isStartInv(4L));
		assertEquals(new HashSet<>(Arrays.asList(2L, 4L)), new HashSet<>(Arrays.asList(NewInvOrgHelper.getStartedInvOrgsIds())));

		// a user with every org keeps the whole tree under the root org, without a virtual root
		RequestContext.get().setCurrUserId(2L);
		// A permission on org 0 covers every org, so the tree starts at root R with nothing
		// missing.
		permit(2L, 0L);
		assertEquals(Arrays.asList("1", "2", "4", "3"), ids(NewInvOrgHelper.getPermissionOrgs(FORM, "im")));
	}

	@Test
	public void noPermittedOrgHasStartedInventory() {
		permit(USER, 3L);
		// Only B is permitted and it has not started, so every started-org query is empty or
		// false.
		assertNull(NewInvOrgHelper.getHasPermissionAndStartedInvOrg(FORM, "im"));
		assertNull(NewInvOrgHelper.getDefaultInvOrg(FORM, "im"));
		assertFalse(NewInvOrgHelper.checkHasPermissionByOrgId(FORM, "im", 3L));
		assertFalse(NewInvOrgHelper.isStartInv(3L));
	}
}
