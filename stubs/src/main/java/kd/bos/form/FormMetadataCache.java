// Stand-in for the platform's form metadata cache: a form's config from its entity's metadata file.
package kd.bos.form;

import kd.bos.standin.Meta;

public class FormMetadataCache {
	/** The form of an entity, with the app named in its metadata file; null for an unknown form. */
	public static FormConfig getFormConfig(String formId) {
		if (formId == null || !Meta.exists(formId)) {
			return null;
		}
		return new FormConfig(Meta.appOf(formId), formId);
	}
}
