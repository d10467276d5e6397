// Stand-in for the host platform's event before an F7 list opens: its filters limit the rows offered.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.CancelEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends CancelEvent {
	private static final long serialVersionUID = 1L;
	private final transient IDataEntityProperty property;
	private final ListShowParameter formShowParameter;
	private transient List<QFilter> customQFilters = new ArrayList<>();

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ListShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void setCustomQFilters(List<QFilter> customQFilters) {
		this.customQFilters = new ArrayList<>(customQFilters);
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}
}
