// Stand-in for the tax base module's cache utility: a page cache entry read back from JSON.
package kd.taxc.bdtaxr.common.tctb.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class TreeUtils {

	public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
		String text = pageCache.get(key);
		return text == null ? null : JSON.parseObject(text, type);
	}
}
