// Stand-in for the platform's before-delete-row event: the entry rows about to be deleted, and whether a plug-in cancelled it.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(int[] rowIndexs) {
		this.rowIndexs = rowIndexs;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
