// Stand-in for the platform's link entry type: an entry's rows of conversion links (metadata: "link": true).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
	public LinkEntryType(String name) {
		super(name);
	}
}
