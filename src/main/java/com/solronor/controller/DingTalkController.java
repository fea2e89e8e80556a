/*
 * Signs a user in through DingTalk. A temporary auth code from the client is exchanged at
 * DingTalk's getuserinfo_bycode API for an openid, which must match exactly one local user. For
 * that user, an underscore-joined string of id, account, company id, company name, user type and a
 * timestamp is RSA-encrypted with a public key into the returned token. The DingTalk app key, app
 * secret and public key are all read from servlet context attributes, so they must be set there
 * before this endpoint can succeed.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiSnsGetuserinfoBycodeRequest;
import com.dingtalk.api.response.OapiSnsGetuserinfoBycodeResponse;
import com.solronor.entity.User;
import com.solronor.service.IUserService;
import com.solronor.util.RsaUtils;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dingTalk")
public class DingTalkController {

    @Autowired
    private IUserService userService;

    /**
     * FastDateFormat is thread-safe, so this one shared instance can stamp tokens for concurrent
     * requests, to the second.
     */
    FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Base URL taken from configuration; the getuserinfo_bycode path is appended to it.
     */
    @Value("${dingTalk.apiUrl}")
    private String apiUrl;


    /**
     * 获取token
     */
    @ResponseBody
    @RequestMapping(path = "/getToken", method = RequestMethod.POST)
    public Object getToken(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        // If either context attribute is missing, the method answers failed at once and makes no
        // remote call.
        if (request.getServletContext().getAttribute("dingAppKey") == null || request.getServletContext().getAttribute("dingAppSecret") == null) {
            result.put("state", "failed");
            return result;
        }
        String code = request.getParameter("code");
        String appKey = (String) request.getServletContext().getAttribute("dingAppKey");
        String appSecret = (String) request.getServletContext().getAttribute("dingAppSecret");
        try {
            DefaultDingTalkClient client = new DefaultDingTalkClient(apiUrl + "/sns/getuserinfo_bycode");
            OapiSnsGetuserinfoBycodeRequest req = new OapiSnsGetuserinfoBycodeRequest();
            req.setTmpAuthCode(code);
            // Any exception from this remote call or from the steps after it is caught, and the
            // caller gets only state failed, with no message.
            OapiSnsGetuserinfoBycodeResponse response = client.execute(req, appKey, appSecret);
            OapiSnsGetuserinfoBycodeResponse.UserInfo userInfo = response.getUserInfo();
            String openId = userInfo.getOpenid();
            List<User> users = userService.getUserByDingTalk(openId);
            // Zero matches and more than one match both fail, so a DingTalk account must be bound
            // to exactly one local user.
            if (users.size() != 1) {
                result.put("state", "failed");
            } else {
                User user = users.get(0);
                int userId = user.getId();
                int companyId = user.getCompanyId();
                String timeStamp = sdf.format(new Date());
                // For example, user 12 with account bob, company 3 named HQ and type 1 gives
                // 12_bob_3_HQ_1_ followed by the formatted time.
                String tokenStr = userId + "_"
                        + user.getAccount() + "_"
                        + companyId + "_"
                        + user.getCompanyName() + "_"
                        + user.getUserType() + "_"
                        + timeStamp;
                // request.getSession() creates a session if none exists. The key text is parsed by
                // RsaUtils.getPublicKey before it is used to encrypt.
                String publicKey = (String) request.getSession().getServletContext().getAttribute("publicKey");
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
            result.put("state", "failed");
        }
        return result;
    }
}
