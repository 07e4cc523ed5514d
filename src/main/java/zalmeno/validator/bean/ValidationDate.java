package zalmeno.validator.bean;

import java.util.Date;

/**
 * The date a signature is validated at.
 */
public class ValidationDate {

	private final Date date;

	public ValidationDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}
}
