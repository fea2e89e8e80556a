/*
 * Calls the enterprise WeChat server API through one shared RestTemplate. getAccessToken trades
 * corp credentials for an access token, and getUserInfo turns a login code plus that token into a
 * user id.
 */
package com.solronor.util;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import com.solronor.converter.WechatMappingJackson2HttpMessageConverter;

/**
 * 企业微信接口: 获取access_token与扫码用户.
 */
@Component
public class WechatUtil {

	private static String apiUrl;

	private static final RestTemplate restTemplate = new RestTemplate();

	static {
		// 企业微信接口返回的JSON可能是text/plain
		restTemplate.getMessageConverters().add(new WechatMappingJackson2HttpMessageConverter());
	}

	/**
	 * Spring injects the base URL through this instance setter into a static field, so the static
	 * methods work only once this component exists.
	 */
	@Value("${wechat.apiUrl}")
	public void setApiUrl(String url) {
		apiUrl = url;
	}

	public static String getAccessToken(String corpId, String corpSecret) {
		Map<?, ?> result = restTemplate.getForObject(apiUrl + "/cgi-bin/gettoken?corpid={corpId}&corpsecret={corpSecret}",
				Map.class, corpId, corpSecret);
		// Returns null when the reply carries no such key.
		return (String) result.get("access_token");
	}

	public static String getUserInfo(String code, String accessToken) {
		Map<?, ?> result = restTemplate.getForObject(apiUrl + "/cgi-bin/auth/getuserinfo?access_token={accessToken}&code={code}",
				Map.class, accessToken, code);
		return (String) result.get("userid");
	}
}
