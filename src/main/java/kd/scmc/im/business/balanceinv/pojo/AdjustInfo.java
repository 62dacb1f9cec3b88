/*
 * Carries one adjustment as an adjust type, an adjusted quantity and a date, all set by the
 * constructor and each replaceable through its setter. Values are stored exactly as passed, with
 * no checks, so any of them may be null, and the caller's Date object is kept rather than copied.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.math.BigDecimal;
import java.util.Date;

public class AdjustInfo {

    private String adjustType;

    private BigDecimal adjustQty;

    private Date adjustDate;

    public AdjustInfo(String adjustType, BigDecimal adjustQty, Date adjustDate) {
        this.adjustType = adjustType;
        this.adjustQty = adjustQty;
        this.adjustDate = adjustDate;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public BigDecimal getAdjustQty() {
        return adjustQty;
    }

    public void setAdjustQty(BigDecimal adjustQty) {
        this.adjustQty = adjustQty;
    }

    public Date getAdjustDate() {
        return adjustDate;
    }

    public void setAdjustDate(Date adjustDate) {
        this.adjustDate = adjustDate;
    }

    @Override
    public String toString() {
        return "AdjustInfo{" +
                "adjustType='" + adjustType + '\'' +
                ", adjustQty=" + adjustQty +
                ", adjustDate=" + adjustDate +
                '}';
    }
}
