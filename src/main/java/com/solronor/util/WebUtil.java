/*
 * Static helpers for web requests: MD5 signing, password hashing, a role-membership check and a
 * mobile user-agent test.
 */
package com.solronor.util;

import com.solronor.entity.UserRoleRel;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 提供web端使用到的一些工具方法.
 */
public final class WebUtil {

    /**
     * The private constructor prevents instantiation.
     */
    private WebUtil() {
    }

    /**
     * 签名算法.
     * 
     * @param qs
     *            待签名字符串
     * @param key
     *            签名的key
     * @return the 签名字符串string
     */
    public static String sign(String qs, String key) {
        // sign("a=1", "k") hashes "a=1k" and returns 32 uppercase hex characters.
        return DigestUtils.md5Hex(qs + key).toUpperCase();// 采用MD5算法
    }
    /*
     * MD5加密
     * */
    public static String password(String passcode, String salt, int nums){
        // Gives the same result as SysUtil.password for the same arguments.
        String pwd = passcode + salt;
        for(int i = 0; i < nums; i++){
            pwd = DigestUtils.md5Hex(pwd);
        }
        return pwd.toUpperCase();
    }

    /**
     * 判斷是否有操作权限。
     * 
     * @param roles
     *            用户的所有角色
     * @param roleId
     *            需要验证的角色
     */
    public static boolean hasPermission(List<UserRoleRel> roles, int roleId) {
        // A null list gives false; the method returns true at the first relation whose roleId
        // matches.
        if (roles == null) {
            return false;
        }
        for (UserRoleRel item : roles) {
            if (item.getRoleId() == roleId) {
                return true;
            }
        }
        return false;
    }

    /*
     * 报表引擎回调地址验证
     */
    public static void validateReportEngineHandler(int code) {
    }

    /**
     * Returns the name unchanged.
     */
    public static String buildFileName(String name) {
        return name;
    }

    /**
     * Lowercases the header and tests each token as a substring; a null header throws
     * NullPointerException.
     */
    public static boolean isMobileDevice(String requestHeader) {
        List<String> mobileAgents = Arrays.asList(new String[]{"ipad", "iphone os", "rv:1.2.3.4", "ucweb", "android", "windows ce", "windows mobile"});
        requestHeader = requestHeader.toLowerCase();
        for (String agent : mobileAgents) {
            if (requestHeader.indexOf(agent) > -1) {
                return true;
            }
        }
        return false;
    }
}
