/*
 * Tests InverseBillHelper, which decides from a bill's inventory scheme whether the bill is
 * negative. It also paints listed columns red, turns their values positive, and reads from the
 * field-setting tables which fields to invert. schemes() seeds transceiver types with direction 1,
 * 0 and empty, plus one scheme that points at no type.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

public class InverseBillHelperTest extends FormTestBase {

	private void schemes() {
		// S5 points to a direction-1 type, S6 to a direction-0 type, S7 to type 0, which has no
		// row, and S8 to a type with an empty direction.
		sql("insert into t_im_transceivertype (fid, fnumber, fbizdirection) values (1,'T1','1'),(2,'T2','0'),(3,'T3','')");
		sql("insert into t_im_invscheme (fid, fnumber, ftransceivertypeid) values (5,'S5',1),(6,'S6',2),(7,'S7',0),(8,'S8',3)");
	}

	@Test
	public void negativeBillsShowRedColumnsAndAbsoluteValues() {
		schemes();
		EntryGrid grid = new EntryGrid("billentry");
		FormView view = otherInForm(2, 1).addControl(grid);
		BillDataModel model = (BillDataModel) view.getModel();
		// S5's direction-1 type makes the bill negative, so the listed qty column is painted red.
		model.setValue("invscheme", 5L);
		InverseBillHelper.setNegativeColumnColor(view, new String[] {"qty"});
		assertEquals("#ff0000", grid.getColumnProperty("qty", "fc"));
		// A charge-off bill switches the column back to black even though the scheme is the same.
		model.setValue("ischargeoff", true);
		InverseBillHelper.setNegativeColumnColor(view, new String[] {"qty"});
		assertEquals("#000000", grid.getColumnProperty("qty", "fc"));

		model.setValue("qty", dec("-3"), 0);
		model.setValue("qty", dec("2"), 1);
		// -3 becomes 3 and 2 stays 2; the rewrite does not leave the model marked as changed.
		InverseBillHelper.setInverseValues(model, new String[] {"qty"});
		assertEquals(dec("3"), model.getValue("qty", 0));
		assertEquals(dec("2"), model.getValue("qty", 1));
		assertFalse(model.isDataChanged());

		sql("insert into t_im_billfieldsetting (fid, fbill) values (1,'im_otherinbill'),(2,'im_purinbill')");
		sql("insert into t_im_billfieldsettingentry (fentryid, fid, ffield, fisinverse) values (1,1,'qty','1'),(2,1,'price','0'),(3,2,'amount','1')");
		// Only setting entries for the asked bill with fisinverse '1' count: price is flagged '0',
		// and amount belongs to purchase-in.
		assertArrayEquals(new String[] {"qty"}, InverseBillHelper.getNeedInverseColumns("im_otherinbill"));
	}

	@Test
	public void aSchemeWithoutTransceiverTypeOrDirectionIsRejected() {
		schemes();
		FormView view = otherInForm(0, 1);
		view.getModel().setValue("invscheme", 7L);
		// Read from the model, scheme 7 just gives false. The loaded schemes 7 and 8 must instead
		// throw a business exception whose message holds the expected text.
		assertFalse(InverseBillHelper.isNegativeBill(view.getModel()));
		for (long scheme : new long[] {7, 8}) {
			try {
				InverseBillHelper.isNegativeBill(load("im_invscheme", scheme));
				throw new AssertionError("scheme " + scheme);
			} catch (KDBizException e) {
				assertTrue(e.getMessage().contains("收发类型"));
			}
		}
	}
}
