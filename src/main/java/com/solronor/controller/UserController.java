/*
 * Serves the HTTP endpoints under /user: login and token checks, password rules, reset and expiry
 * reminders, creating, editing and deleting users, lock and freeze status, and a per-role template
 * menu. login decodes the credentials, compares them through SysUtil.password and returns an
 * RsaUtils-encrypted token; validateLogin and ValidatePwdOutRemind decrypt that token with the
 * servlet context's privateKey. Behaviour is driven by the first SysSetting row that
 * sysSettingService.list returns for a company. Shared state lives in servlet context attributes,
 * so publicKey, privateKey and allowedClientCount must be set before these endpoints run. Most
 * other endpoints take the caller from the ef_userId and ef_companyId request parameters.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.common.CheckStrUtil;
import com.solronor.common.Message;
import com.solronor.entity.SysLog;
import com.solronor.entity.SysSetting;
import com.solronor.entity.TemplateType;
import com.solronor.entity.User;
import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.SysUserShareTemplateMapper;
import com.solronor.service.IRoleService;
import com.solronor.service.ISysLogService;
import com.solronor.service.ISysSettingService;
import com.solronor.service.ITemplateService;
import com.solronor.service.ITemplateTypeService;
import com.solronor.service.IUserRoleRelService;
import com.solronor.service.IUserService;
import com.solronor.util.CacheManager;
import com.solronor.util.RsaUtils;
import com.solronor.util.SysUtil;
import com.solronor.util.TokenUtil;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/user")
public class UserController {

	@Autowired
	private IUserService userService;
	@Autowired
	private ISysLogService sysLogService;
	@Autowired
	private ITemplateService templateService;

	@Autowired
	private IRoleService roleService;

	@Autowired
	private IUserRoleRelService userRoleRelService;

	@Autowired
	private ISysSettingService sysSettingService;

	@Autowired
	private ITemplateTypeService templateTypeService;

	@Autowired
	private SysUserShareTemplateMapper sysUserShareTemplateMapper;

	/**
	 * The one pattern used for token timestamps, freeze times, lastModifyTime and log times.
	 * ValidatePwdOutRemind parses lastModifyTime back with it, so stored values must keep this
	 * layout.
	 */
	FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * 解除用户的登录冻结
	 */
	@ResponseBody
	@RequestMapping(path = "/clearFozenNumber", method = RequestMethod.POST)
	public Object ClearFozenNumber(HttpServletRequest request) {
		// Delegates entirely to userService.clearFozenNumber with no arguments. Success is
		// reported whenever that call returns; an exception is not caught here.
		JSONObject jsonObject = new JSONObject();
		userService.clearFozenNumber();
		jsonObject.put("state", "success");
		jsonObject.put("message", "解冻成功");
		return jsonObject;
	}

	/**
	 * Both parameters arrive Base64-encoded text that is then URL-decoded. The result carries
	 * either state failed with a message, or state success with userType, token, company and
	 * email. Any exception, including bad Base64 or a missing context attribute, is caught and
	 * reported as failed with its message.
	 */
	@ResponseBody
	@RequestMapping(path = "/login", method = RequestMethod.POST)
	public Object login(String account, String password, HttpSession session) {
		JSONObject result = new JSONObject();
		try {
			// 处理特数字符
			Base64.Decoder decoder = Base64.getDecoder();
			// Base64 is decoded first and URL encoding second, so the client must apply them in
			// the reverse order.
			byte[] accountBytes = decoder.decode(account);
			account = new String(accountBytes);
			account = URLDecoder.decode(account, "UTF-8");
			byte[] passwordBytes = decoder.decode(password);
			password = new String(passwordBytes);
			password = URLDecoder.decode(password, "UTF-8");
			// Read from the application-wide context, not from the session. It is only needed when
			// a token is built, but a missing key makes RsaUtils.getPublicKey fail, which lands in
			// the catch block.
			String publicKey = (String) session.getServletContext().getAttribute("publicKey");
			int companyId = 0;

			// An unknown account gets the same message as a wrong password, so a caller cannot
			// tell which of the two failed.
			User user = userService.loadByAccountOnly(account);
			if (user == null) {
				result.put("state", "failed");
				result.put("message", "账号或者密码输入错误");
				return result;
			}
			companyId = user.getCompanyId();

			ServletContext scontext = session.getServletContext();
			
			SysSetting sysSettingEntity = null;
			// Settings are per company, taken from the found user. They are then written into the
			// servlet context, which every session shares, so the SysSetting, isFrozen and
			// wrongNum attributes always hold whichever company logged in last.
			List<SysSetting> list = sysSettingService.list(companyId);
			if (list != null && list.size() > 0) {
				sysSettingEntity = list.get(0);
				// 将系统设置放入缓存
				scontext.setAttribute("SysSetting", sysSettingEntity);
				int isopenpwdlock = sysSettingEntity.getIsOpenPwdLock();
				if (isopenpwdlock == 1) {
					scontext.setAttribute("isFrozen", "true");
				} else {
					scontext.setAttribute("isFrozen", "false");
				}
				// 密码错误次数
				int pwdErrorCnt = sysSettingEntity.getPwdErrorCnt();
				scontext.setAttribute("wrongNum", pwdErrorCnt);
			}

			// 是否同一用户再次登录时使上一次登录失效
			int isOnlyLogin = sysSettingEntity != null ? sysSettingEntity.getIsonlylogin() : -1;
			// The map of user id to latest token is shared application-wide. A new map created
			// here is stored into the context only when isOnlyLogin is 1. With no settings row,
			// isOnlyLogin is -1 and the map is never touched.
			Map<Integer, String> loginInfoMap = null;
			if (scontext.getAttribute("userLoginInfos") == null) {
				loginInfoMap = new ConcurrentHashMap<Integer, String>();
			} else {
				loginInfoMap = (Map<Integer, String>) scontext.getAttribute("userLoginInfos");
			}

			// 判断是否超过系统最大用户数
			ServletContext context = session.getServletContext();
			// The cast unboxes the attribute, so the attribute must be present; if it is null the
			// unboxing throws and the login reports failed.
			int number = (int) context.getAttribute("allowedClientCount");
			if (number != 0 && userService.getValidUserCount() > number) {
				result.put("state", "success");
				result.put("message", "超过系统最大用户数");
			}
			// Two branches follow. With password locking on (isOpenPwdLock 1), frozen accounts are
			// refused and wrong passwords are counted. Without it, only locked accounts and wrong
			// passwords are refused, and frozen status is not consulted.
			boolean flag = false;
			// 读取关于密码锁定的配置
			if (sysSettingEntity != null && sysSettingEntity.getIsOpenPwdLock() == 1) {
				flag = true;
			}
			if (flag) {
				// 读取当前用户最大输错次数
				int wrongMax = sysSettingEntity.getPwdErrorCnt();
				if (null == user) {
					result.put("state", "failed");
					result.put("message", "账号或者密码输入错误");
				} else if (user.isLocked()) {
					result.put("state", "failed");
					result.put("message", "账号被锁定,请联系系统管理员");
				} else if (user.isFrozen()) {
					result.put("state", "failed");
					result.put("message", "账号被冻结,请联系系统管理员");
				} // 密码错误
				else if (!SysUtil.password(password, "SOLRONOR", 5).equals(user.getPassword())) {
					// 错误时，更新当天密码输错次数
					// 今天出错了多少次
					int wrongNum = user.getWrongNum();
					// 如果当前密码输错次数小于最大可输错次数之前,则更新今天密码输错次数,否则将用户冻结
					if ((wrongNum + 1) < wrongMax) {
						// Example with pwdErrorCnt 5: a stored wrongNum of 3 gives 4, and 4 < 5,
						// so the count becomes 4 and the message says 4 of 5. A stored wrongNum of
						// 4 gives 5, which is not < 5, so the freeze branch runs.
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("wrongNum", (wrongNum + 1));
						params.put("id", user.getId());
						userService.updateWrongNumByName(params);
						result.put("state", "failed");
						result.put("message",
								"账号或密码错误,当天已经输错" + (wrongNum + 1) + "次,输错" + wrongMax + "次用户将被冻结!");
					} else {
						// The count is pinned at wrongMax rather than incremented, and the freeze
						// time is recorded with the shared pattern.
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("wrongNum", wrongMax);
						params.put("id", user.getId()); // 用户冻结了
						params.put("frozenTime", sdf.format(new Date())); // 记录冻结的时间
						userService.updateFrozenByName(params);
						result.put("state", "failed");
						result.put("message", "密码错误,用户已冻结,请联系系统管理员");
					}
				} // 正确
				else {
					// 获取当前时间
					int id = user.getId();
					// The field order is id, account, company id, company name, user type and
					// timestamp, joined by underscores. validateLogin reads positions 0, 2 and 5
					// of the decrypted token and so relies on this order.
					String timeStamp = sdf.format(new Date());
					String tokenStr = id + "_" + user.getAccount() + "_" + companyId + "_" + user.getCompanyName() + "_"
							+ user.getUserType() + "_" + timeStamp;

					// The token is encrypted with the public key. The endpoints that read it
					// decrypt with privateKey from the same context.
					String token = RsaUtils.encrypt(tokenStr, RsaUtils.getPublicKey(publicKey));
					result.put("state", "success");
					result.put("userType", user.getUserType());
					result.put("message", "登录成功");
					result.put("token", token);
					result.put("company", user.getCompanyName());
					result.put("email", user.getEmail());
					// 清除密码输错次数
					userService.clearUserWrongNumber(id);
					// With single-login on, the user's entry is overwritten, so any earlier token
					// for the same id stops matching in validateLogin and is refused there.
					if (isOnlyLogin == 1) {
						loginInfoMap.put(id, token);
					}
					if (isOnlyLogin == 1) {
						scontext.setAttribute("userLoginInfos", loginInfoMap);
					}
					// 日志记录
					SysLog sysLog = new SysLog();
					// A login audit row is written only on success; failed attempts are not logged
					// here.
					sysLog.setUserId(user.getId());
					sysLog.setUserName(user.getAccount());
					sysLog.setModule("登录");
					sysLog.setCompanyId(companyId);
					sysLog.setOperationTime(sdf.format(new Date()));
					sysLogService.saveLog(sysLog);
				}
			} else {
				// This branch applies when there are no settings or locking is off. Failed
				// attempts change no counters, but a success still clears the stored wrong count.
				if (null == user) {
					result.put("state", "failed");
					result.put("message", "账号或者密码输入错误");
				} else if (user.isLocked()) {
					result.put("state", "failed");
					result.put("message", "账号被锁定,请联系系统管理员");
				} else if (!SysUtil.password(password, "SOLRONOR", 5).equals(user.getPassword())) {
					result.put("state", "failed");
					result.put("message", "账号或者密码输入错误");
				} else {
					// 获取当前时间
					int id = user.getId();
					String timeStamp = sdf.format(new Date());
					String tokenStr = id + "_" + user.getAccount() + "_" + companyId + "_" + user.getCompanyName() + "_"
							+ user.getUserType() + "_" + timeStamp;

					String token = RsaUtils.encrypt(tokenStr, RsaUtils.getPublicKey(publicKey));
					result.put("state", "success");
					result.put("userType", user.getUserType());
					result.put("message", "登录成功");
					result.put("token", token);
					result.put("company", user.getCompanyName());
					result.put("email", user.getEmail());
					// 清除密码输错次数
					userService.clearUserWrongNumber(id);
					if (isOnlyLogin == 1) {
						loginInfoMap.put(id, token);
					}
					if (isOnlyLogin == 1) {
						scontext.setAttribute("userLoginInfos", loginInfoMap);
					}
					// 日志记录
					SysLog sysLog = new SysLog();
					sysLog.setUserId(user.getId());
					sysLog.setUserName(user.getAccount());
					sysLog.setModule("登录");
					sysLog.setCompanyId(companyId);
					sysLog.setOperationTime(sdf.format(new Date()));
					sysLogService.saveLog(sysLog);
				}
			}
		} catch (Exception e) {
			// Every failure in decoding, lookup or encryption returns state failed with the
			// exception text, never an HTTP error.
			e.printStackTrace();
			result.put("state", "failed");
			result.put("message", "登录失败,失败原因:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Checks the curtoken parameter. With single-login on, the token must also match the latest
	 * token stored for its user id. The reply is state success or failed; nothing is written
	 * except the settings attributes.
	 */
	@ResponseBody
	@RequestMapping(path = "/validatelogin", method = RequestMethod.POST)
	public Object validateLogin(HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();
		ServletContext sc = request.getSession().getServletContext();
		// 获取私钥用于解析token
		String privateKey = (String) sc.getAttribute("privateKey");
		String token = request.getParameter("curtoken");
		// The token is Base64 text, so a plus sign that arrives form-decoded as a space is put
		// back before decryption.
		token = token.replaceAll(" ", "+");
		String[] tokenArr = TokenUtil.decryptToken(privateKey, token);
		// Position 2 is the company id in the token string login builds. An empty array, from a
		// token that cannot be decrypted, falls back to company 0.
		int companyId = tokenArr.length > 0 ? Integer.parseInt(tokenArr[2]) : 0;
		SysSetting sysSettingEntity = null;
		List<SysSetting> sysSettings = sysSettingService.list(companyId);
		if (sysSettings != null && sysSettings.size() > 0) {
			sysSettingEntity = sysSettings.get(0);
			// 将系统设置放入缓存
			sc.setAttribute("SysSetting", sysSettingEntity);
			int isopenpwdlock = sysSettingEntity.getIsOpenPwdLock();
			if (isopenpwdlock == 1) {
				sc.setAttribute("isFrozen", "true");
			} else {
				sc.setAttribute("isFrozen", "false");
			}
			// 密码错误次数
			int pwdErrorCnt = sysSettingEntity.getPwdErrorCnt();
			sc.setAttribute("wrongNum", pwdErrorCnt);
		}

		// 是否同一用户再次登录时使上一次登录失效
		int isOnlyLogin = sysSettingEntity != null ? sysSettingEntity.getIsonlylogin() : -1;
		// If no login has ever stored the userLoginInfos map, every token is refused while
		// single-login is on.
		if (isOnlyLogin == 1) {
			Map<Integer, String> loginInfoMap = null;
			if (sc.getAttribute("userLoginInfos") == null) {
				jsonObject.put("state", "failed");
				jsonObject.put("message", "无权限访问");
				return jsonObject;
			}
			loginInfoMap = (Map<Integer, String>) sc.getAttribute("userLoginInfos");
			boolean isHaveTokenFlag = false;
			Set<Integer> keys = loginInfoMap.keySet();
			Iterator<Integer> its = keys.iterator();
			while (its.hasNext()) {
				Integer key = its.next();
				String storedToken = loginInfoMap.get(key);
				// A token passes only if its user id (position 0) and timestamp (position 5) equal
				// those of some stored token. Every stored token is decrypted on each pass, so
				// cost grows with the number of logged-in users.
				String[] curTokenArr = TokenUtil.decryptToken(privateKey, token);
				String[] storedTokenArr = TokenUtil.decryptToken(privateKey, storedToken);
				if (Integer.parseInt(curTokenArr[0]) == Integer.parseInt(storedTokenArr[0])
						&& curTokenArr[5].equals(storedTokenArr[5])) {
					isHaveTokenFlag = true;
					break;
				}
			}
			if (!isHaveTokenFlag) {
				jsonObject.put("state", "failed");
				jsonObject.put("message", "无权限访问");
				return jsonObject;
			}
		}
		// Reached only when single-login is off or the token matched. This final check is what
		// turns an empty decryption result into a refusal.
		if (tokenArr.length == 0) {
			jsonObject.put("state", "failed");
			jsonObject.put("message", "无权限访问，请重新登录！");
		} else {
			jsonObject.put("state", "success");
			jsonObject.put("message", "有权限访问");
		}

		return jsonObject;
	}

	/**
	 * Adds loginOutTime minutes to the login time and compares the sum with now. Example: 10:00:00
	 * plus 30 gives 10:30:00, so it returns false up to that instant and true after it. An
	 * unparsable time also returns true.
	 */
	@SuppressWarnings("unused")
	private boolean isLoginOutTime(String loginTimeStr, int loginOutTime) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date loginDate = sdf.parse(loginTimeStr);
			Calendar cal = Calendar.getInstance();
			cal.setTime(loginDate);
			cal.add(Calendar.MINUTE, loginOutTime);
			Calendar cur_cal = Calendar.getInstance();
			System.out.println("cal--->" + sdf.format(cal.getTime()));
			System.out.println("cur_cal--->" + sdf.format(cur_cal.getTime()));
			// compareTo returns a value <= 0 while the current time is not past the limit, which
			// means the session has not yet expired.
			int r = cur_cal.compareTo(cal);
			if (r <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			// A parse failure counts as timed out rather than valid.
			return true;
		}
	}

	/**
	 * Passes pwd through the same SysUtil.password call as login and compares the result with the
	 * stored value: Message(1) on a match, Message(0, text) otherwise. An unknown ef_userId makes
	 * user null and the call throws.
	 */
	@ResponseBody
	@RequestMapping(path = "/pwd/validate", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Message doValidatePwd(String pwd, HttpServletRequest request) throws Exception {
		int userId = Integer.parseInt(request.getParameter("ef_userId"));
		User user = userService.loadById(userId);
		if (user.getPassword().equals(SysUtil.password(pwd, "SOLRONOR", 5))) {
			return new Message(1);
		} else {
			return new Message(0, "密码不匹配");
		}
	}

	/**
	 * Applies the company's password rules, then stores the new password for ef_userId and writes
	 * an audit row. The first rule that fails returns its message, and nothing is stored.
	 */
	@ResponseBody
	@RequestMapping(path = "/pwd/resetPwd", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Message doResetPwd(String pwd, HttpServletRequest request) {
		int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

		List<SysSetting> list = sysSettingService.list(companyId);
		if (list != null && list.size() > 0) {
			SysSetting sysSetting = list.get(0);
			// All rules apply only when isPwdStrengthConfine is 1. The length rule also needs
			// isLengthConfine 1 and minLength above 0; for example, minLength 8 rejects a
			// 6-character password. The character-class checks then run in order: digit, lower
			// case, upper case, special character.
			if (sysSetting.getIsPwdStrengthConfine() == 1) {
				if (sysSetting.getIsLengthConfine() == 1) {
					int minLength = sysSetting.getMinLength();
					if (minLength > 0) {
						if (pwd.length() < minLength) {
							return new Message(0, "密码长度不能低于" + minLength + "位。");
						}
					}
				}
				if (sysSetting.getIsHaveNumber() == 1) {
					if (!CheckStrUtil.isNumber(pwd)) {
						return new Message(0, "密码格式不正确应包含数字。");
					}
				}
				if (sysSetting.getIsHaveSmallLetter() == 1) {
					if (!CheckStrUtil.isSmall(pwd)) {
						return new Message(0, "密码格式不正确应包含小写字母。");
					}
				}
				if (sysSetting.getIsHaveBigLetter() == 1) {
					if (!CheckStrUtil.isUpper(pwd)) {
						return new Message(0, "密码格式不正确应包含大写字母。");
					}
				}
				if (sysSetting.getIsHaveChar() == 1) {
					if (!CheckStrUtil.isSpcStr(pwd)) {
						return new Message(0, "密码格式不正确应包含特殊字符。");
					}
				}

			}
		}

		// The plain password is passed through SysUtil.password before saving, and lastModifyTime
		// is reset, which restarts the expiry cycle ValidatePwdOutRemind checks.
		int userId = Integer.parseInt(request.getParameter("ef_userId"));
		User user = userService.loadById(userId);
		user.setPassword(SysUtil.password(pwd, "SOLRONOR", 5));
		user.setLastModifyTime(sdf.format(new Date()));
		int count = userService.changePwd(user);
		// Success is decided by the affected-row count from changePwd; zero rows returns
		// Message(0) with the mismatch text.
		if (count >= 1) {
			// 日志记录
			SysLog sysLog = new SysLog();
			sysLog.setUserId(user.getId());
			sysLog.setUserName(user.getAccount());
			sysLog.setModule("修改密码");
			sysLog.setCompanyId(companyId);
			sysLog.setOperationTime(sdf.format(new Date()));
			sysLogService.saveLog(sysLog);
			return new Message(1);
		}
		return new Message(0, "密码不匹配");
	}

	/**
	 * Stores the tpl value as the home setting of the ef_userId user. Message(1) is returned when
	 * at least one row changes, Message(0) otherwise.
	 */
	@ResponseBody
	@RequestMapping(path = "/changeHome", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Message doResetHome(String tpl, HttpServletRequest request) {
		int userId = Integer.parseInt(request.getParameter("ef_userId"));
		Map<String, Object> param = new HashMap<>();
		param.put("id", userId);
		param.put("home", tpl);

		int count = userService.changeHome(param);
		if (count >= 1) {
			return new Message(1, "操作成功");
		}
		return new Message(0);
	}

	// 退出登录
	@ResponseBody
	@RequestMapping(path = "/logout", method = RequestMethod.GET)
	public Object logout(HttpServletRequest request) {
		// Only writes a logout audit row from the ef_* request parameters and always reports
		// success. The userLoginInfos map and tokens are left as they are.
		JSONObject result = new JSONObject();

		int userId = Integer.parseInt(request.getParameter("ef_userId"));
		int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
		String account = request.getParameter("ef_account");
		String company = request.getParameter("ef_companyName");

		// 日志记录
		SysLog sysLog = new SysLog();
		sysLog.setUserId(userId);
		sysLog.setUserName(account);
		sysLog.setCompany(company);
		sysLog.setCompanyId(companyId);
		sysLog.setModule("退出登录");
		sysLog.setOperationTime(sdf.format(new Date()));
		sysLogService.saveLog(sysLog);

		result.put("state", "success");
		result.put("message", "退出登录");
		return result;
	}

	// 锁定和解锁
	@ResponseBody
	@RequestMapping(path = "/changeLockStatus", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Object changeLockStatus(int id, int status, HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {

			// When status is 1 and the target is a type-1 user, the request is refused if
			// getCompanyValidUserCount for the caller's ef_companyId returns 1 or less. Any other
			// status or user type goes straight to changeLockStatus.
			if (status == 1) {
				User userentity = userService.loadById(id);
				// 当前用户类型
				if (userentity.getUserType() == 1) {
					// 当前用户所属的公司
					String companyIdStr = request.getParameter("ef_companyId");
					int companyId = Integer.parseInt(companyIdStr);
					int companyValidUserCnt = userService.getCompanyValidUserCount(companyId);
					if (companyValidUserCnt <= 1) {
						result.put("state", "failed");
						result.put("message", "一个公司最少要有一个管理员用户是非锁定状态");
						return result;
					}
				}
			}

			Map<String, Object> param = new HashMap<>();
			param.put("id", id);
			param.put("status", status);
			userService.changeLockStatus(param);
			result.put("state", "success");
			result.put("message", "修改成功");
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "修改失败,失败原因:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Passes id and status through to userService.changeFrozenStatus without checks; any exception
	 * becomes state failed with its message.
	 */
	@ResponseBody
	@RequestMapping(path = "/changeFrozenStatus", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Object changeFrozenStatus(int id, int status) {
		JSONObject result = new JSONObject();
		try {
			Map<String, Object> param = new HashMap<>();
			param.put("id", id);
			param.put("status", status);
			userService.changeFrozenStatus(param);
			result.put("state", "success");
			result.put("message", "修改成功");
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "修改失败,失败原因:" + e.getMessage());
		}
		return result;
	}
	
	
	/**
	 * Returns a page of users in the ef_companyId company, optionally filtered by name, with each
	 * user's role ids attached. The reply carries code, msg, count and data; on any error it
	 * carries count 0, data null and state failed.
	 */
	@ResponseBody
	@RequestMapping(path = "/list", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
	public Object queryByPage(String name, Integer page, Integer limit, HttpServletRequest request,
			HttpSession session) {
		JSONObject result = new JSONObject();
		String companyIdStr = request.getParameter("ef_companyId");
		try {
			int companyId = Integer.parseInt(companyIdStr);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("companyId", companyId);
			if (name != null) {
				params.put("name", name);
			}
			int total = userService.count(params);
			// 未传每页条数时按每页10条计算
			int start = (limit != null ? limit : 10) * (page - 1);
			// The offset is page size times page minus one, with a default page size of 10; for
			// example, limit 20 and page 3 give start 40. A null page throws during unboxing and
			// lands in the catch block.
			params.put("start", start);
			params.put("limit", limit);
			List<User> data = userService.queryByPage(params);
			JSONArray dataArray = new JSONArray();
			for (int i = 0; i < data.size(); i++) {
				User user = data.get(i);
				int userId = user.getId();
				List<UserRoleRel> roles = roleService.listRoleByUserId(userId);
				String roleIdStr = "";

				// Role ids are joined with commas and no trailing comma, so roles 2 and 5 give
				// "2,5", and a user with no roles gets an empty string.
				for (int j = 0; j < roles.size(); j++) {
					UserRoleRel userRoleRel = roles.get(j);
					if (j == roles.size() - 1) {
						roleIdStr += userRoleRel.getRoleId();
					} else {
						roleIdStr += userRoleRel.getRoleId() + ",";
					}
				}
				user.setRoleIds(roleIdStr);
				dataArray.add(user);
			}

			result.put("code", 0);
			result.put("msg", "success");
			result.put("count", total);
			result.put("state", "success");
			result.put("data", dataArray);
			result.put("total", total);
		} catch (Exception e) {
			result.put("code", 0);
			result.put("msg", "error");
			result.put("count", 0);
			result.put("state", "failed");
			result.put("data", null);
		}
		return result;
	}
	
	/**
	 * Edits an existing user in the ef_companyId company. It checks that the account is unique,
	 * keeps or validates-and-transforms the password, and enforces one type-2 user per company.
	 * roleId is applied only by the final save call.
	 */
	@ResponseBody
	@RequestMapping(path = "/update", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Object update(User user, String roleId, HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			List<SysSetting> list = sysSettingService.list(companyId);
			ServletContext context = request.getSession().getServletContext();
			int userCountNumber = (int) context.getAttribute("allowedClientCount");

			String companyIdStr = request.getParameter("ef_companyId");
			user.setCompanyId(Integer.parseInt(companyIdStr));

			// The stored record supplies the previous password and the previous user type for the
			// checks below.
			User oldUser = userService.loadById(user.getId());
			if (!user.isLocked() && oldUser.isLocked()) {
				if (userService.getValidUserCount() >= userCountNumber) {
					result.put("state", "failed");
					result.put("message", "已达到系统最大用户数");
				}
			}
			// Runs before any password handling, so a duplicate account is refused without
			// validating the password.
			int count = userService.hasUserOnly(user);
			if (count > 0) {
				result.put("state", "failed");
				result.put("message", "修改失败,存在相同的账号");
				return result;
			}

			// An empty password means keep the old one. The stored value is copied as it is and is
			// not passed through SysUtil.password again, and lastModifyTime is left unchanged.
			if (user.getPassword().equals("")) {
				user.setPassword(oldUser.getPassword());
			} else {
				if (list != null && list.size() > 0) {
					SysSetting sysSetting = list.get(0);
					// Unlike doResetPwd, every rule here, including the character-class checks,
					// runs only when both isPwdStrengthConfine and isLengthConfine are 1.
					if (sysSetting.getIsPwdStrengthConfine() == 1 && sysSetting.getIsLengthConfine() == 1) {
						int minLength = sysSetting.getMinLength();
						if (user.getPassword().length() < minLength) {
							result.put("state", "failed");
							result.put("message", "密码长度不能低于" + minLength + "位。");
							return result;
						}
						if (sysSetting.getIsHaveNumber() == 1) {
							if (!CheckStrUtil.isNumber(user.getPassword())) {
								result.put("state", "failed");
								result.put("message", "密码格式不正确应包含数字。");
								return result;
							}
						}
						if (sysSetting.getIsHaveSmallLetter() == 1) {
							if (!CheckStrUtil.isSmall(user.getPassword())) {
								result.put("state", "failed");
								result.put("message", "密码格式不正确应包含小写字母。");
								return result;
							}
						}
						if (sysSetting.getIsHaveBigLetter() == 1) {
							if (!CheckStrUtil.isUpper(user.getPassword())) {
								result.put("state", "failed");
								result.put("message", "密码格式不正确应包含大写字母。");
								return result;
							}
						}
						if (sysSetting.getIsHaveChar() == 1) {
							if (!CheckStrUtil.isSpcStr(user.getPassword())) {
								result.put("state", "failed");
								result.put("message", "密码格式不正确应包含特殊字符。");
								return result;
							}
						}
					}
				}
				user.setPassword(SysUtil.password(user.getPassword(), "SOLRONOR", 5));
				user.setLastModifyTime(sdf.format(new Date()));
			}

			// 判断一个公司只能有一个设计器管理员账户
			if (user.getUserType() == 2 && oldUser.getUserType() != 2) {
				// Applies only when a user is being changed into type 2. Such a change is stored
				// with userService.update, so roleId is not applied on this path.
				int number = userService.hasDesignUser(user.getCompanyId());
				if (number > 0) {
					result.put("state", "failed");
					result.put("message", "修改用户失败,一个公司只能有一个设计器管理员账户!");
					return result;
				} else {
					userService.update(user);
					result.put("state", "success");
					result.put("message", "修改成功");
					return result;
				}
			}

			// Any other edit, including one that keeps an existing type-2 user as type 2, goes
			// through save with roleId.
			userService.save(user, roleId);
			result.put("state", "success");
			result.put("message", "修改成功");
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result.put("state", "failed");
			result.put("message", "修改失败,失败原因:" + e.getMessage());
			return result;
		}
	}

	/**
	 * The rule depends on the stored user type. Type 1 is deleted only if the company has more
	 * than one type-1 user, type 2 is always refused, and type 3 is deleted directly. Any other
	 * type is deleted with deleteDesignUser plus its template files when it owns templates, and
	 * with deleteByUserId otherwise.
	 */
	@RequestMapping("/delete")
	@ResponseBody
	public Object delete(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		String id = request.getParameter("id");
		try {
			int userId = Integer.parseInt(id);
			User user = userService.loadById(userId);
			int userType = user.getUserType();
			// 判断当前删除的账户是否可以删除 userType == 1 管理员账户
			if (userType == 1) {
				// 如果该公司管理员账户不止一个 则可以删除
				int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
				
				// Type-1 users are counted from the full company list given by ef_companyId, not
				// from the deleted user's own company id.
				List<User> userlist = userService.queryAll(companyId);
				int manager_user_count = 0;
				for (User uu : userlist) {
					if (uu.getUserType() == 1) {
						manager_user_count++;
					}
				}
				if (manager_user_count <= 1) {
					result.put("state", "failed");
					result.put("message", "管理员账户无法删除");
				} else {
					userService.deleteByUserId(userId);
					result.put("state", "success");
					result.put("message", "删除成功");
				}
			} else if (userType == 2) {
				// Type-2 users are never deleted through this endpoint.
				result.put("state", "failed");
				result.put("message", "设计器管理员账户无法删除");
			} else if (userType == 3) {
				userService.deleteByUserId(userId);
				result.put("state", "success");
				result.put("message", "删除成功");
			} else {
				// A user owning at least one template goes through deleteDesignUser. Its
				// directory, celpath from CacheManager plus company id plus user id, is also
				// cleared.
				int count = templateService.countByUserId(userId);
				if (count > 0) {
					// 有报表模板
					userService.deleteDesignUser(userId);
					String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
					String companyId = request.getParameter("ef_companyId");
					String userCelDir = tplDir + File.separator + companyId + File.separator + userId;
					File dir = new File(userCelDir);
					// Files are deleted one by one first, because File.delete removes a directory
					// only when it is empty.
					if (dir.exists()) {
						File[] files = dir.listFiles();
						for (int i = 0; i < files.length; i++) {
							File celFile = files[i];
							celFile.delete();
						}
					}
					// If the directory still holds anything the first pass could not delete, this
					// call leaves the directory in place without reporting it.
					dir.delete();
					result.put("state", "success");
					result.put("message", "删除成功");
				} else {
					// 没有报表模板可以直接删除
					userService.deleteByUserId(userId);
					result.put("state", "success");
					result.put("message", "删除成功");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.put("state", "failed");
			result.put("message", "删除失败");
		}
		return result;
	}
	
	/**
	 * 向数据库中插入用户
	 * @param user 前台传回的用户
	 * @param roleId 角色id
	 */
	@RequestMapping("/save")
	@ResponseBody
	public Object save(User user, String roleId,HttpServletRequest request) {
		// The plain password is validated and then replaced by its SysUtil.password form before
		// the duplicate check. Any exception returns state failed with only the exception text as
		// message.
		JSONObject result = new JSONObject();
		int type = user.getUserType();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			List<SysSetting> list = sysSettingService.list(companyId);
			if (list != null && list.size() > 0) {
				SysSetting sysSetting = list.get(0);
				if (sysSetting.getIsPwdStrengthConfine() == 1 && sysSetting.getIsLengthConfine() == 1) {
					// As in update, all password rules are gated on both isPwdStrengthConfine and
					// isLengthConfine being 1.
					int minLength = sysSetting.getMinLength();

					if (user.getPassword().length() < minLength) {
						result.put("state", "failed");
						result.put("message", "密码长度不能低于" + minLength + "位。");
						return result;
					}
					if (sysSetting.getIsHaveNumber() == 1) {
						if (!CheckStrUtil.isNumber(user.getPassword())) {
							result.put("state", "failed");
							result.put("message", "密码格式不正确应包含数字。");
							return result;
						}
					}
					if (sysSetting.getIsHaveSmallLetter() == 1) {
						if (!CheckStrUtil.isSmall(user.getPassword())) {
							result.put("state", "failed");
							result.put("message", "密码格式不正确应包含小写字母。");
							return result;
						}
					}
					if (sysSetting.getIsHaveBigLetter() == 1) {
						if (!CheckStrUtil.isUpper(user.getPassword())) {
							result.put("state", "failed");
							result.put("message", "密码格式不正确应包含大写字母。");
							return result;
						}
					}
					if (sysSetting.getIsHaveChar() == 1) {
						if (!CheckStrUtil.isSpcStr(user.getPassword())) {
							result.put("state", "failed");
							result.put("message", "密码格式不正确应包含特殊字符。");
							return result;
						}
					}

				}
			}

			// 先写入公司id

			user.setCompanyId(companyId);

			// 再写入加密后的密码
			user.setPassword(SysUtil.password(user.getPassword(), "SOLRONOR", 5));

			// 更新密码修改时间
			if (user.getId() <= 0) {
				// Only new records, with an id of 0 or less, get a modification time here.
				user.setLastModifyTime(sdf.format(new Date()));
			}
			// 如果存在相同的登录账号则提示已经有账户了
			int number = userService.hasUserOnly(user);
			// A non-zero count from hasUserOnly means the account already exists, and the user is
			// not stored.
			if (number != 0) {
				result.put("state", "failed");
				result.put("message", "创建用户失败,存在同名的用户!");
			} // 判断是否要保存设计器管理员
			else if (user.getUserType() == 2) {
				// 一个公司只能有一个设计器管理员账户
				number = userService.hasDesignUser(companyId);
				if (number > 0) {
					result.put("state", "failed");
					result.put("message", "创建用户失败,一个公司只能有一个设计器管理员账户!");
				} else {
					userService.saveUser(user);
					result.put("state", "success");
					result.put("message", "创建成功");
				}
			} else if (type == 3) {
				// Only type 3 is saved together with roleId. Type 2 and all other types go through
				// saveUser, which takes no role.
				userService.save(user, roleId);
				result.put("state", "success");
				result.put("message", "创建成功");
			} else {
				userService.saveUser(user);
				result.put("state", "success");
				result.put("message", "创建成功");
			}
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", e.getMessage());
		}
		return result;

	}

	/**
	 * Decrypts the token to find the user and applies the company's expiry settings. The reply is
	 * failed with an expired or expiring-soon message, success for a normal password, or error
	 * with the exception text. Missing settings, a missing user, an undecryptable token or an
	 * empty lastModifyTime all report the password as normal.
	 */
	@RequestMapping("/validatePwdOutRemind")
	@ResponseBody
	public Object ValidatePwdOutRemind(HttpServletRequest request) {
		JSONObject result = new JSONObject();

		ServletContext sc = request.getSession().getServletContext();
		// 获取私钥用于解析token
		String privateKey = (String) sc.getAttribute("privateKey");
		String token = request.getParameter("token");
		// Same plus-sign repair as validateLogin, since the token travels as form data.
		token = token.replaceAll(" ", "+");
		String[] tokenArr = TokenUtil.decryptToken(privateKey, token);

		// ef_companyId is parsed outside the try block, so a missing or non-numeric value throws
		// from the method instead of returning state error.
		int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
		try {
			if (tokenArr.length > 0) {
				int userId = Integer.parseInt(tokenArr[0]);
				User cur_user = userService.loadById(userId);
				if (cur_user != null) {
					List<SysSetting> list = sysSettingService.list(companyId);
					if (list != null && list.size() > 0) {
						SysSetting sysSettingEntity = list.get(0);
						if (sysSettingEntity.getPwdRegularUpdate() == 1) {
							// 是否启用密码修改提醒
							// 密码更改周期
							int updateCycleDay = sysSettingEntity.getUpdateCycleDay();
							// 密码更改提醒前天数
							int beforeDayRemind = sysSettingEntity.getBeforeDayRemind();
							String lastModifyTime = cur_user.getLastModifyTime();
							if (lastModifyTime != null && !lastModifyTime.equals("")) {
								// lastModifyTime must match the controller's pattern; a parse
								// error falls to the catch block and returns state error.
								Date date = sdf.parse(lastModifyTime);
								Calendar expireCal = Calendar.getInstance();
								expireCal.setTime(date);
								// Example with updateCycleDay 90 and beforeDayRemind 7: expiry is
								// 90 days after the last change, and reminders start at day 83.
								expireCal.add(Calendar.DAY_OF_MONTH, updateCycleDay);

								Calendar remindCal = Calendar.getInstance();
								remindCal.setTime(date);
								remindCal.add(Calendar.DAY_OF_MONTH, updateCycleDay - beforeDayRemind);
								Calendar newCal = Calendar.getInstance();
								int ro = newCal.compareTo(expireCal);
								// Expiry is tested before the reminder, because once expired the
								// reminder condition is also true, and the expired message must
								// win.
								if (ro >= 0) {
									// 密码已经过期
									result.put("state", "failed");
									result.put("message", "密码已经过期，请及时修改密码");
									return result;
								}
								int r = newCal.compareTo(remindCal);
								if (r >= 0) {
									// 密码将要过期了
									result.put("state", "failed");
									result.put("message", "密码即将过期，请及时修改密码");
									return result;
								}
								result.put("state", "success");
								result.put("message", "密码正常");
								return result;
							}
						}
					}
				}
			}
			// Reached when the reminder feature is off or some needed value is missing, so the
			// password is treated as normal.
			result.put("state", "success");
			result.put("message", "密码正常");
		} catch (Exception ex) {
			result.put("state", "error");
			result.put("message", ex.getMessage());
		}
		return result;
	}

	/**
	 * Returns the ef_userId user as data with state success; any exception inside the try returns
	 * state failed. A non-numeric ef_userId throws before the try.
	 */
	@RequestMapping(path = "/loadUserById", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Object LoadUserById(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		int userId = Integer.parseInt(request.getParameter("ef_userId"));
		try {
			User user = userService.loadById(userId);
			result.put("state", "success");
			result.put("data", user);
			result.put("message", "操作成功");

		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "删除失败");
		}
		return result;
	}

	/**
	 * Builds a two-level menu: top-level template types (pid 0), mapping child type names to the
	 * templates templateService.query returns for the caller's roles. LinkedHashMap keeps the
	 * order from selectAll, and empty children and empty top levels are left out.
	 */
	@ResponseBody
	@RequestMapping(path = "/mainMenu", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
	public Map<String, Map<String, List<Map<String, Object>>>> index(HttpServletRequest request) {
		int userId = Integer.parseInt(request.getParameter("ef_userId"));
		userService.loadById(userId);
		List<UserRoleRel> roles = userRoleRelService.list(userId);

		// The role ids are copied into a primitive array, the form templateService.query takes.
		int[] roleArray = new int[roles.size()];
		for (int i = 0; i < roles.size(); i++) {
			roleArray[i] = roles.get(i).getRoleId();
		}

		List<TemplateType> tplTypes = templateTypeService.selectAll();
		List<TemplateType> mainTplTypes = new ArrayList<TemplateType>();
		for (TemplateType item : tplTypes) {
			// A pid of 0 marks a top-level type; every other type is matched to its parent in the
			// loop below.
			if (0 == item.getPid()) {
				mainTplTypes.add(item);
			}
		}
		Map<String, Map<String, List<Map<String, Object>>>> result = new LinkedHashMap<String, Map<String, List<Map<String, Object>>>>();

		for (TemplateType item : mainTplTypes) {
			Map<String, List<Map<String, Object>>> data = new LinkedHashMap<String, List<Map<String, Object>>>();
			for (TemplateType tplType : tplTypes) {
				if (item.getId() != tplType.getPid()) {
					continue;
				}
				// The type id, the caller's role ids and the literal "10" are passed through
				// unchanged. A null or empty result hides that child type.
				List tpls = templateService.query(tplType.getId(), roleArray, "10");
				if (null != tpls && !tpls.isEmpty()) {
					data.put(tplType.getName(), tpls);
				}
			}
			// A top-level type appears only if at least one of its children produced templates.
			if (!data.isEmpty()) {
				result.put(item.getName(), data);
			}
		}
		return result;
	}

	/**
	 * Redirects to /myPage.html, passing param through unchanged as a query parameter, or
	 * "default" when it is absent.
	 */
	@GetMapping("/wechatRedirect")
	public RedirectView redirectToPage(@RequestParam(name = "param", required = false, defaultValue = "default") String param) {
		String url = "/myPage.html?param=" + param;
		return new RedirectView(url);
	}
}
