// Stand-in for the host platform's date field control: its earliest and latest dates.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
	private Date minDate;
	private Date maxDate;

	public DateEdit(String key) {
		super(key);
	}

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
}
