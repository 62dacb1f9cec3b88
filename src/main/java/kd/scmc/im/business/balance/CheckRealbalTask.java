/*
 * Callable that reconciles one fid range of a balance table. It reads the fkeycol values in fid
 * order and, in batches of batchSize, compares aggregated quantities with the quantities stored in
 * the balance rows. Any mismatches are written back with a batch update in a new transaction of
 * their own and then checked again. SQL fragments and column names come from BalUpdateInfo, and
 * the table name and database route come from BalanceTB. call returns a JSON string holding the
 * success flag, an optional message, the update count and reCheckIds.
 */
package kd.scmc.im.business.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.util.ExceptionUtil;

public class CheckRealbalTask implements Callable<String> {

	private static final Log log = LogFactory.getLog(CheckRealbalTask.class);

    private long startId;
    private long endId;
    /**
     * Maximum number of keys compared per query. For example, 1100 keys are processed as batches
     * of 512, 512 and 76.
     */
    private int batchSize = 512;
    private BalanceTB tb;
    /**
     * Incremented by the number of parameter rows right after each batch update is executed.
     */
    private AtomicLong count = new AtomicLong(0L);
    private BalUpdateInfo info;
    private StringBuilder reCheckIds = new StringBuilder();

    private final RequestContext rc;
    
    public CheckRealbalTask(long startId, long endId, BalanceTB tb, BalUpdateInfo info) {
        this.startId = startId;
        this.endId = endId;
        this.tb = tb;
        this.info = info;

        // Captured on the thread that builds the task, because call may run on a pool thread that
        // needs the same request context.
        this.rc = RequestContext.get();
    }

    /**
     * 1、根据id范围，读取数据
     */
    private DataSet getData() {
        StringBuilder sql = new StringBuilder(" SELECT ").append("fid").append(',').append("fkeycol");
        sql.append(" FROM ").append(tb.getTb());
        // The range is half-open: fid >= startId and fid < endId. Tasks built with ranges [0,1000)
        // and [1000,2000) therefore never read the same row.
        sql.append(" WHERE ").append("fid").append(">=").append(startId);
        sql.append(" AND ").append("fid").append("<").append(endId);
        sql.append(" order by ").append("fid").append(" asc ");

        return DB.queryDataSet("getData", tb.getDbRoute(), sql.toString());
    }

    @Override
    public String call() throws Exception {
        // The captured context is copied onto the current thread before any database access.
        RequestContext.copyAndSet(rc);
        JSONObject json = new JSONObject();
        try {
            doCheckAndUpdate();
            json.put("succes", "true");
        } catch (Exception e) {
            json.put("succes", "false");
            json.put("msg", ExceptionUtil.parseMsg(e, 3000));
        }
        json.put("count", count.get());
        json.put("reCheckIds", reCheckIds.toString());
        return json.toJSONString();
    }

    /**
     * 2、分批核对数量
     */
    private void doCheckAndUpdate() {

        DataSet data = getData();
        List<String> keys = new ArrayList<>(batchSize);
        List<Object[]> params = null;

        for (Row row : data) {
            keys.add(row.getString("fkeycol"));

            // A full batch is checked and, if there are mismatches, updated immediately; the key
            // list is then reused for the next batch.
            if (keys.size() >= batchSize) {
                params = check(keys);
                if (!params.isEmpty()) {
                    updateBalQty(params);
                }
                keys.clear();
            }
        }

        // Handles the final partial batch, or the only batch when the range holds fewer than
        // batchSize rows.
        if (!keys.isEmpty()) {
            params = check(keys);
            if (!params.isEmpty()) {
                updateBalQty(params);
            }
            keys.clear();
        }
    }

    private List<String> getKeys(List<Object[]> params) {
        List<String> keys = new ArrayList<>(params.size());
        for (Object[] param : params) {
            // The key is the last element of each parameter array, which is where check places
            // fkeycol after the quantity values.
            keys.add((String) param[param.length - 1]);
        }
        return keys;
    }

    /**
     * 3、批量更新数量不一致的余额数据
     * 
     * @param params
     */
    private void updateBalQty(List<Object[]> params) {

        // requiresNew gives each batch its own transaction. An exception is logged and marks only
        // this batch for rollback, and it is not rethrown, so the later batches still run.
        try (TXHandle tx = TX.requiresNew("updateBalQty")) {

            try {
                String updateSql = info.getUpdateSql();
                DB.executeBatch(tb.getDbRoute(), updateSql, params);
                count.addAndGet(params.size());

                List<String> keys = getKeys(params);
                // 再次核对，检查更新后数据是否仍不一致
                List<Object[]> newParams = check(keys);
                if (!newParams.isEmpty()) {
                    log.info("校正失败：" + keys);
                }

            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
            }
        }
    }

    private StringBuilder getKeyColIn(List<String> keycols) {
        // Builds a quoted IN list. For example, keys a and o'b give fkeycol in ('a','o''b'), with
        // the embedded quote doubled.
        StringBuilder sql = new StringBuilder("fkeycol").append(" in ('");
        int i = 0;
        for (String keycol : keycols) {
            if (i != 0) {
                sql.append("','");
            }
            // 转义单引号，避免拼接SQL出错
            sql.append(keycol == null ? null : keycol.replace("'", "''"));
            i++;
        }
        sql.append("') ");
        return sql;
    }

    /**
     * 检查数据，生成需要更新的参数数据
     * 
     * @param keycols
     * @return 需要更新的数据数组
     */
    private List<Object[]> check(List<String> keycols) {

        StringBuilder keyColIn = getKeyColIn(keycols);

        String spDataSql = info.getGroupSpDataSqlPart();

        String balDateSql = info.getSelectBalDataSqlPart();

        // The source-side query is the grouped SQL part followed by the IN condition and group by
        // fkeycol, giving one aggregated row per key.
        DataSet spData = DB.queryDataSet("spData", tb.getDbRoute(), new StringBuilder().append(spDataSql).append(keyColIn)
                .append("group by ").append("fkeycol").toString());

        DataSet balData = DB.queryDataSet("balData", tb.getDbRoute(), balDateSql + keyColIn);

        // Source rows are matched to balance rows by fkeycol = fkeycol_bal, and the fields of both
        // sides are kept in the result.
        JoinDataSet on = spData.join(balData).on("fkeycol", "fkeycol_bal");
        DataSet data = on.select(spData.getRowMeta().getFieldNames(), balData.getRowMeta().getFieldNames()).finish();

        String[] qtyCol = info.getQtyCol();
        String[] balQtyCol = info.getBalQtyCol();

        List<Object[]> params = new ArrayList<>(keycols.size());

        boolean notEqual = false;
        try {
        for (Row row : data) {
            notEqual = false;
            // qtyCol[i] is paired with balQtyCol[i]. compareTo ignores scale, so 1.0 and 1.00
            // count as equal, and the first differing pair marks the row.
            for (int i = 0, len = qtyCol.length; i < len; i++) {
                if (row.getBigDecimal(qtyCol[i]).compareTo(row.getBigDecimal(balQtyCol[i])) != 0) {
                    notEqual = true;
                    break;
                }
            }
            if (notEqual) {
                // The parameter array holds the source quantities in qtyCol order followed by
                // fkeycol. With two quantity columns it is [q1, q2, key].
                Object[] param = new Object[qtyCol.length + 1];
                for (int i = 0, len = qtyCol.length; i < len; i++) {
                    param[i] = row.getBigDecimal(qtyCol[i]);
                }
                param[qtyCol.length] = row.getString("fkeycol");
                params.add(param);
            }

        }
        } finally {
            // All three datasets are closed even if reading a row throws.
            data.close();
            balData.close();
            spData.close();
        }
        return params;
    }

}
