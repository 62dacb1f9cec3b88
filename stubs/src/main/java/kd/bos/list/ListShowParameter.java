// Stand-in for the platform's list (F7) show parameter: a form show parameter that holds the list filter parameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	private String billFormId;
	private LinkQueryPkIdCollection linkQueryPkIdCollection;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
		return linkQueryPkIdCollection;
	}

	public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
		this.linkQueryPkIdCollection = linkQueryPkIdCollection;
	}
}
