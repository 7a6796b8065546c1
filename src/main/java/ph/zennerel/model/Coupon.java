/*
 * Holds a coupon: its promotion id and name, its code, and a start and end date, all strings with
 * getters and setters only. Because the dates are text, any ordering or validity check must parse
 * them first.
 */
package ph.zennerel.model;

/**
 * Coupon row of the DatabaseHandler store; the dates are kept as the server sends them.
 */
public class Coupon {

	private String promotionId;
	private String promotionName;
	private String code;
	private String startDate;
	private String endDate;

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
