// Stand-in for the host platform's one imported row.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
	private final JSONObject data;
	private final Integer startIndex;

	public ImportBillData(JSONObject data, Integer startIndex) {
		this.data = data;
		this.startIndex = startIndex;
	}

	public JSONObject getData() {
		return data;
	}

	public Integer getStartIndex() {
		return startIndex;
	}
}
