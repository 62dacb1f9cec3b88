// Stand-in for the SDK extension point of balance inventory: replaces the reserve-dimension check of a scheme.
package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBalanceInvExpand {
	String getReserveDimensionCheckMsg(DynamicObject scheme, Set<String> supplyMatchFields, List<String> dimList);
}
