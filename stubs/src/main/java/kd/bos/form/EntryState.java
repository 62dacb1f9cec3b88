// Stand-in for the platform's entry grid client state: the rows the user selected.
package kd.bos.form;

public class EntryState {
	private int[] selectedRows = new int[0];

	public int[] getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(int[] selectedRows) {
		this.selectedRows = selectedRows;
	}
}
