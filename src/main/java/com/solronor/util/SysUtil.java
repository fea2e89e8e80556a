/*
 * Hashes passwords by repeated MD5 and reads the logged-in User from the session attribute "User".
 */
package com.solronor.util;

import com.solronor.entity.User;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;

public class SysUtil {

	/**
	 * With nums 2, it returns md5Hex(md5Hex(passcode + salt)) in uppercase; with nums 0, it
	 * returns passcode + salt uppercased.
	 */
	public static String password(String passcode, String salt, int nums){
        String pwd = passcode + salt;
        for(int i = 0; i < nums; i++){
            pwd = DigestUtils.md5Hex(pwd);
        }
        return pwd.toUpperCase();
		
	}

	/**
	 * 获取当前登录用户的CompanyId
	 */
	public static int getCurUserCompanyId(HttpSession session){
		User user = (User) session.getAttribute("User");
		return user.getCompanyId();

	}

	/**
	 * 获取当前登录用户
	 */
	public static User getCurUser(HttpSession session){
		return (User) session.getAttribute("User");
	}


}
