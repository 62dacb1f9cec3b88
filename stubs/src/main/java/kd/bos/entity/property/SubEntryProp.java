// Stand-in for the platform's SubEntryProp: entry rows under an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
