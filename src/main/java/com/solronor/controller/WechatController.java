/*
 * Signs a user in from an enterprise WeChat authorization code. The code and the corpId and
 * corpSecret stored in the servlet context yield an access token, and then a WeChat user ID. That
 * ID must match exactly one local user; if it does, the reply holds an RSA-encrypted token built
 * from the user's details plus a timestamp, encrypted with the context's "publicKey".
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.User;
import com.solronor.service.IUserService;
import com.solronor.util.RsaUtils;
import com.solronor.util.WechatUtil;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/weChat")
public class WechatController {
	
	@Autowired
	private IUserService userService;
	
	/**
	 * FastDateFormat can be shared across concurrent requests, so one instance serves the whole
	 * controller.
	 */
	FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	@ResponseBody
	@RequestMapping(path = "/getToken", method = RequestMethod.POST)
    public Object getToken(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        //判断企业微信的id和密钥有没有设置
        if(request.getServletContext().getAttribute("corpId") == null || request.getServletContext().getAttribute("corpSecret") == null) {
        	result.put("state", "failed");
        	return result; 
        }
        //获取前端传过来的临时授权码 code
        String code = request.getParameter("code");
        //获取企业微信的id 和 secret
		String corpId = (String) request.getServletContext().getAttribute("corpId");
		String corpSecret =(String) request.getServletContext().getAttribute("corpSecret");
        try {
        	//获取 accessToken
        	String accessToken = WechatUtil.getAccessToken(corpId, corpSecret);
        	//获取企业微信userId
        	String wechatUserId = WechatUtil.getUserInfo(code, accessToken);
        	List<User> users = userService.getUserByWechat(wechatUserId);
        	// Zero matches, or more than one, both give "failed", so an ambiguous WeChat ID never
        	// picks a user.
        	if(users.size() != 1) {
        		result.put("state", "failed");
			} else {
        		User user = users.get(0);
        		//拼接token
        		int userId = user.getId();
    			int companyId = user.getCompanyId();
    			String timeStamp = sdf.format(new Date());
    			// The fields are joined with "_", so a token decrypts to, for example,
    			// "7_alice_3_Acme_2_" followed by the time.
    			String tokenStr = userId + "_" + user.getAccount() + "_"+ companyId + "_" + user.getCompanyName() + "_"
    					+ user.getUserType() + "_" + timeStamp;
    			// 将账号、用户ID、token生成时间拼接成一个字符串，使用RSA加密成token
    			// 公钥加密
    			String publicKey = (String) request.getSession().getServletContext().getAttribute("publicKey");
    			//token
    			String newToken = RsaUtils.encrypt(tokenStr, RsaUtils.getPublicKey(publicKey));
    			result.put("state", "success");
    			result.put("token", newToken);
    			result.put("companyId", companyId);
    			result.put("account", user.getAccount());
    			result.put("userType", user.getUserType());
    			result.put("companyName", user.getCompanyName());
    			result.put("email", user.getEmail());
			}

        } catch (Exception e) {
            // Any error in the WeChat calls or in the encryption gives a bare "failed", with no
            // message.
            result.put("state", "failed");
        }
        
        return result;
    }
	

}
