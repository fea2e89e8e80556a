/*
 * Request wrapper whose parameter map starts as a copy of the original request's parameters and
 * can grow afterwards. All four parameter getters read that map, so added values reach later
 * filters and handlers.
 */
package com.solronor.wrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 可追加请求参数的request(过滤器写入ef_*当前用户参数).
 */
public class ParameterRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> params = new HashMap<String, String[]>();

	public ParameterRequestWrapper(HttpServletRequest request) {
		super(request);
		params.putAll(request.getParameterMap());
	}

	public void addAllParameters(Map<String, Object> otherParams) {
		for (Map.Entry<String, Object> entry : otherParams.entrySet()) {
			// Each value becomes a one-element array via String.valueOf, so null turns into "null"
			// and a parameter with the same name is replaced.
			params.put(entry.getKey(), new String[] { String.valueOf(entry.getValue()) });
		}
	}

	@Override
	public String getParameter(String name) {
		String[] values = params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return params.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A read-only view, not a copy, so later additions show up in it.
		return Collections.unmodifiableMap(params);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(params.keySet());
	}
}
