/*
 * Represents one lot-tracking record and turns its dimensions into a string key, so rows read from
 * t_im_lotintrack and values taken from bills can be matched in maps. getDimensions and
 * DB_DIMENSIONS must list the dimensions in the same order, because keys from database rows and
 * keys from models only line up position by position.
 */
package kd.scmc.im.consts;

import java.util.Date;

/**
 * 在库批号追踪：一条 t_im_lotintrack 记录的维度（组织、物料、批号、生产日期、到期日期）与业务时间
 */
public class LotInTrackModel {

	/** 维度在 t_im_lotintrack 中的列，与 getDimensions 的顺序一致 */
	private static final String[] DB_DIMENSIONS = new String[] { "forgid", "fmaterialmasterid", "flotnumber", "fproducedate",
			"fexpirydate" };

	private Long id;
	private Long orgId;
	private Date bizTime;
	private Long material;
	private String lotNumber;
	private Date produceDate;
	private Date expiryDate;

	public static String[] getDbDimensions() {
		// Returns the shared array itself, so callers must not change its elements.
		return DB_DIMENSIONS;
	}

	/**
	 * 由维度值构建键：数值取长整数，日期取毫秒数，文本去掉首尾空白，空值为空串；库中读出的值与单据上的值得到同一个键
	 */
	public static String getKey(Object[] values) {
		StringBuilder key = new StringBuilder();
		for (Object value : values) {
			if (value instanceof Date) {
				// Example: values {100, 200, " L01 ", null, d} give "100|200|L01||" followed by
				// the millisecond value of d and "|".
				key.append(((Date) value).getTime());
			} else if (value instanceof Number) {
				// Any Number collapses to longValue, so 100 and 100.0 give the same key and a
				// fractional part is dropped.
				key.append(((Number) value).longValue());
			} else if (value != null) {
				key.append(value.toString().trim());
			}
			// The separator is added even for null, so a null lot and an empty or blank lot give
			// the same key.
			key.append('|');
		}
		return key.toString();
	}

	public String getKey() {
		return getKey(getDimensions());
	}

	public Object[] getDimensions() {
		return new Object[] { orgId, material, lotNumber, produceDate, expiryDate };
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Date getBizTime() {
		return bizTime;
	}

	public void setBizTime(Date bizTime) {
		this.bizTime = bizTime;
	}

	public Long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public Date getProduceDate() {
		return produceDate;
	}

	public void setProduceDate(Date produceDate) {
		this.produceDate = produceDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
