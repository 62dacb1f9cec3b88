/*
 * Builds SQL fragments for checking a balance table against its _sp detail table and correcting
 * it. One fragment sums detail quantities per fkeycol, one reads the current balance quantities
 * under _bal aliases, and one updates balance quantities per key. The two select fragments end in
 * where, so the caller appends the condition, and their results can be paired on fkeycol and
 * fkeycol_bal.
 */
package kd.scmc.im.business.balance;

import kd.bos.biz.balance.model.BalanceTB;

/**
 * 余额核对信息：余额表与其来源明细表（余额表名加 _sp）的数量列，及核对、校正所用的SQL片段
 */
public class BalUpdateInfo {

    private String tb;

    /** 数量列，如 fqty、fbaseqty */
    private String[] qtyCol;

    /** 余额数量列别名，与 qtyCol 一一对应 */
    private String[] balQtyCol;

    public BalUpdateInfo(BalanceTB balanceTB, String[] qtyCol) {
        this.tb = balanceTB.getTb();
        this.qtyCol = qtyCol;
        // Aliases are built in column order, so balQtyCol[i] always names qtyCol[i]; for example,
        // fqty becomes fqty_bal.
        this.balQtyCol = new String[qtyCol.length];
        for (int i = 0; i < qtyCol.length; i++) {
            balQtyCol[i] = qtyCol[i] + "_bal";
        }
    }

    public String[] getQtyCol() {
        return qtyCol;
    }

    public String[] getBalQtyCol() {
        return balQtyCol;
    }

    /**
     * 按 fkeycol 汇总来源明细数量，以 where 结尾
     */
    public String getGroupSpDataSqlPart() {
        StringBuilder sql = new StringBuilder("select fkeycol");
        for (String col : qtyCol) {
            sql.append(", sum(").append(col).append(") as ").append(col);
        }
        return sql.append(" from ").append(tb).append("_sp where ").toString();
    }

    /**
     * 余额数量，以 where 结尾
     */
    public String getSelectBalDataSqlPart() {
        StringBuilder sql = new StringBuilder("select fkeycol as fkeycol_bal");
        for (int i = 0; i < qtyCol.length; i++) {
            sql.append(", ").append(qtyCol[i]).append(" as ").append(balQtyCol[i]);
        }
        return sql.append(" from ").append(tb).append(" where ").toString();
    }

    /**
     * 按 fkeycol 更新余额数量，参数依次为 qtyCol 的数量，最后为 fkeycol
     */
    public String getUpdateSql() {
        StringBuilder sql = new StringBuilder("update ").append(tb).append(" set ");
        for (int i = 0; i < qtyCol.length; i++) {
            // Placeholders follow qtyCol order with the key last, so fqty and fbaseqty give:
            // update t set fqty = ?, fbaseqty = ? where fkeycol = ?
            sql.append(i == 0 ? "" : ", ").append(qtyCol[i]).append(" = ?");
        }
        return sql.append(" where fkeycol = ?").toString();
    }
}
