// Stand-in for the platform's client view proxy contract: the client-side state of entry grids.
package kd.bos.form;

public interface IClientViewProxy {
	EntryState getEntryState(String entryKey);
}
