// Stand-in for the platform's multi-language text: one value, the current language's.
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString implements OrmLocaleValue {
	private String value;

	public LocaleString() {
	}

	public LocaleString(String value) {
		this.value = value;
	}

	/** From texts by language: the Chinese text, else any. */
	public static LocaleString fromMap(java.util.Map<String, String> texts) {
		// Only one text is kept, so the texts of other languages are dropped, whereas the
		// platform's LocaleString keeps a text for each language.
		String text = texts.get("zh_CN");
		return new LocaleString(text != null || texts.isEmpty() ? text : texts.values().iterator().next());
	}

	@Override
	public String getLocaleValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
