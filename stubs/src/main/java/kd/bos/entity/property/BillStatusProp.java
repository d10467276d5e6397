// Stand-in for the host platform's status property: a combo whose items have names.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends FieldProp {
	private final List<ValueMapItem> comboItems = new ArrayList<>();

	/** items: "A=暂存;B=已提交;C=已审核" */
	public BillStatusProp(String name, String kind, String items, int ordinal) {
		super(name, kind, null, null, ordinal);
		for (String item : items.split(";")) {
			String[] pair = item.split("=", 2);
			comboItems.add(new ValueMapItem(pair[0], pair[1]));
		}
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}
}
