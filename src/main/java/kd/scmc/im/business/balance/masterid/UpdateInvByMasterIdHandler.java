/*
 * Reads two SCM parameter records, one for suppliers and one for customers, in a single query.
 * When at least one of them is enabled, it adds a MasterIdTrans to the collector that covers the
 * owner and keeper columns, limited to the enabled base data types. When neither is enabled,
 * nothing is added.
 */
package kd.scmc.im.business.balance.masterid;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.util.MasterIdTrans;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpdateInvByMasterIdHandler {

    /**
     * The two arrays are paired by position: ownertype goes with owner, and keepertype goes with
     * keeper.
     */
    private static final String[] typeCols = {"ownertype", "keepertype"};
    private static final String[] cols = {"owner", "keeper"};

    private static final String BD_SUPPLIER = "bd_supplier";
    private static final String BD_CUSTOMER = "bd_customer";

    private static final String ID = "id";
    private static final String ENABLE = "enable";
    private static final String SBS_SCMCAPPLEVELPARAM = "sbs_scmcapplevelparam";

    public static final Long SUPPLIER_PARAM_PK = 2098546048271268864L;

    public static final Long CUSTOMER_PARAM_PK = 2098546379981995008L;

    /**
     * Both ids go into one "in" filter, so a single query fetches both flags.
     */
    public static final List<Long> paramPks = Arrays.asList(SUPPLIER_PARAM_PK, CUSTOMER_PARAM_PK);

    public static void handle(List<IDataTransform> transformCollector) {
        boolean[] scmUpdateParam = getScmUpdateParam();
        if (!(scmUpdateParam[0] || scmUpdateParam[1])) {
            return;
        }
        // For example, if only the supplier flag is on, types holds just bd_supplier and customer
        // partners are left out of the transform.
        Set<String> types = new HashSet<>(4);
        if (scmUpdateParam[0]) {
            types.add(BD_SUPPLIER);
        }
        if (scmUpdateParam[1]) {
            types.add(BD_CUSTOMER);
        }
        transformCollector.add(new MasterIdTrans(typeCols, cols, types));
    }

    private static boolean[] getScmUpdateParam() {
        // Slot 0 holds the supplier flag and slot 1 the customer flag; a record the query does not
        // return leaves its slot false.
        boolean[] result = new boolean[2];
        DataSet dataSet = QueryServiceHelper.queryDataSet(UpdateInvByMasterIdHandler.class.getName(), SBS_SCMCAPPLEVELPARAM,
                "id,enable", new QFilter(ID, "in", paramPks).toArray(), null);
        try {
            for (Row row : dataSet) {
                Long paramId = row.getLong(ID);
                Boolean enable = row.getBoolean(ENABLE);
                if (SUPPLIER_PARAM_PK.equals(paramId)) {
                    result[0] = enable;
                } else if (CUSTOMER_PARAM_PK.equals(paramId)) {
                    result[1] = enable;
                }
            }
        } finally {
            // Closing in finally releases the data set even if reading a row throws.
            dataSet.close();
        }
        return result;
    }

}
