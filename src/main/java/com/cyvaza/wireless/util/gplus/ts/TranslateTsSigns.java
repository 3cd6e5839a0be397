/*
 * Converts between a sign string and five fields (source, sub-source, purchase point, account,
 * billing number) using the inherited TranslateSigns encoding under function key 'a'. The
 * constructor decodes at once, and toSigns encodes the current field values and pads the result to
 * at least 16 characters.
 */
package com.cyvaza.wireless.util.gplus.ts;

import com.cyvaza.wireless.util.signs.TranslateSigns;

public class TranslateTsSigns extends TranslateSigns {
	private static final char FUNCTION_KEY='a';
	private String from; // 来源代码 例如 jy_test
	private String subfrom; // 子来源，用来区分是来自回归工作台还是 人工营销工作台
	private String cp; // 购买点
	private String product; // 账号
	private String billingPoint; // 订单号，或者流水

	public TranslateTsSigns(String signs) {
		super(null);
		tran(signs);
	}

	public void tran(String signs) {
		super.tran(signs, true);
		// Fields are assigned only when the decoded function is 'a'; otherwise they keep their
		// earlier values, which are null right after construction.
		if(isFunction(FUNCTION_KEY)){
			this.from = getString(0);
			this.subfrom = getNumberString(1);
			this.cp = getNumberString(2);
			this.product = getNumberString(3);
			this.billingPoint = getNumberString(4);
		}
	}

	public String toSigns() {
		super.clean();

		this.setFunction(FUNCTION_KEY);
		// The order of these adds must match indices 0 to 4 read in tran, or a round trip would
		// swap fields.
		this.addString(from);
		this.addNumber(subfrom);
		this.addNumber(cp);
		this.addNumber(product);
		this.addNumber(billingPoint);

		String signs = this.toSigns(true);
		if (signs == null) {
			signs = "";
		}
		// Padding works like this: a 10-character encoding gets ":" and then five "0" to reach 16,
		// while an encoding of 16 or more characters is returned unchanged with no colon.
		if(signs.length()<16){
			signs+=":";
		}
		while (signs.length() < 16) {
			signs += "0";
		}
		return signs;
	}

	public String getFrom() {
		return from;
	}

	public String getSubfrom() {
		return subfrom;
	}

	public String getCp() {
		return cp;
	}

	public String getProduct() {
		return product;
	}

	public String getBillingPoint() {
		return billingPoint;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubfrom(String subfrom) {
		this.subfrom = subfrom;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setBillingPoint(String billingPoint) {
		this.billingPoint = billingPoint;
	}
	
	

}
