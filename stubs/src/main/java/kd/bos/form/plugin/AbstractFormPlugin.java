// Stand-in for the platform's form plug-in base: the platform hands it the view it runs on.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public abstract class AbstractFormPlugin implements IFormPlugin {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	@Override
	public IFormView getView() {
		return view;
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}
}
