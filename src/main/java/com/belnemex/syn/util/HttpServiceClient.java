/*
 * Calls an HTTP endpoint and parses the reply body as a JSON object. The parameter map becomes
 * name-value pairs, sent as a UTF-8 form body for POST or as query parameters otherwise; a fresh
 * client is built for each call and closed afterwards.
 */
package com.belnemex.syn.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * http接口调用
 */
public class HttpServiceClient {

	/**
	 * 以get或post方式调用接口, 返回结果转换为JSONObject
	 */
	public static JSONObject httpRequestToString(String url, String method, Map<String, String> params) throws Exception {
		// params must not be null, because the loop dereferences it; an empty map sends no
		// parameters.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		HttpUriRequest request;
		// Only a case-insensitive "post" selects POST; any other method string, including null,
		// falls back to GET.
		if ("post".equalsIgnoreCase(method)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
			request = post;
		} else {
			request = new HttpGet(new URIBuilder(url).addParameters(pairs).build());
		}
		// try-with-resources closes the client even when execution or parsing throws.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// No status code is checked: the body is decoded as UTF-8 and handed to fastjson,
			// whose exceptions, like I/O ones, reach the caller.
			return JSON.parseObject(EntityUtils.toString(client.execute(request).getEntity(), Consts.UTF_8));
		}
	}
}
