// Stand-in for the platform's sharding filter types (the store has one shard).
package kd.bos.xdb.sharding.sql;

public enum FilterType {
	in_range
}
