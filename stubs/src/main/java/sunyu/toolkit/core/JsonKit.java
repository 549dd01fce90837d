/*
 * 替身(stand-in): 代替sunyu.toolkit的JsonKit, 按本服务的调用方写成, 交由fastjson完成。
 */
package sunyu.toolkit.core;

import com.alibaba.fastjson.JSON;

public class JsonKit {

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}
}
