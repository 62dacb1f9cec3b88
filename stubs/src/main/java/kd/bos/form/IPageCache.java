// Stand-in for the platform's page cache contract: string values by key for one open page.
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);
}
