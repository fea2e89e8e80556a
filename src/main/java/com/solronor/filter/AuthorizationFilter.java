/*
 * Checks each request by testing its path against an ordered chain of rules and then passes it on,
 * rejects it with a fixed text body, redirects it, or passes it on with extra parameters. Public
 * paths and static files go straight to the chain. Other paths need an RSA-encrypted token
 * parameter, an open template, a known referer page or a session holding a "User" attribute.
 * Tokens come in a bare-timestamp form, a timestamp/company/user form read by
 * TokenUtil.decryptThirdToken, and a multi-field form read by decryptToken, and their timestamps
 * are checked against the context's timeOut seconds or a fixed 100000000 ms window. Accepted
 * identities are added as ef_* parameters through ParameterRequestWrapper, while keys, timeOut,
 * SysSetting and userLoginInfos are read from the shared ServletContext and the services come from
 * the Spring context in init, which must run before doFilter.
 */
package com.solronor.filter;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysPrivateKey;
import com.solronor.entity.SysSetting;
import com.solronor.entity.Template;
import com.solronor.entity.User;
import com.solronor.service.ICompanyService;
import com.solronor.service.ISysPrivateService;
import com.solronor.service.ITemplateService;
import com.solronor.service.IUserService;
import com.solronor.util.RsaUtils;
import com.solronor.util.TokenUtil;
import com.solronor.wrapper.ParameterRequestWrapper;

import java.io.IOException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 权限处理filter
 */
@WebFilter(urlPatterns = "/*",filterName = "AuthorizationFilter")
public class AuthorizationFilter implements Filter
{

	/**
	 * Spring services copied from the web application context in init; they stay null if no
	 * context is found, and any branch that uses them then throws into the catch block of
	 * doFilter.
	 */
	public ITemplateService templateService;
	public IUserService userService;
	public ICompanyService companyService;

	/**
	 * Read only by the catch block of doFilter, which lists the stored private keys to retry
	 * tokens for some thirdSys paths.
	 */
	public ISysPrivateService sysPrivateService;
	/**
	 * Default constructor.
	 */
	public AuthorizationFilter()
	{
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy()
	{
	}

	/**
	 * Shared across requests and used only to stamp the token reissued for the design page.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Runs before any doFilter call; the templateService==null test makes the lookup happen only
	 * while the fields are still empty, so a second init on the same instance keeps the first
	 * beans.
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		ServletContext sc=filterConfig.getServletContext();
		WebApplicationContext cxt = WebApplicationContextUtils.getWebApplicationContext(sc);

		   if(cxt!=null&&(cxt.getBean(ITemplateService.class)!=null)&&templateService==null){
			   templateService = cxt.getBean(ITemplateService.class);
			   userService = cxt.getBean(IUserService.class);
			   companyService = cxt.getBean(ICompanyService.class);
			   sysPrivateService =  cxt.getBean(ISysPrivateService.class);
		   }

	}

	/**
	 * Tests the path against the branches in order, and the first match wins, so reordering
	 * changes the check a path receives; for example, /design/design.html must stay above the
	 * generic .html rule or it would pass without a token reissue. Each branch calls the chain,
	 * sends the error body or redirects. Exceptions other than IOException and ServletException,
	 * including runtime ones from further down the chain, go to the fallback in the catch block.
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		// Path without the query string, so endsWith tests such as .pdf see only the path; for
		// example, context /app, servlet path /report.html and no path info give /app/report.html.
		String uri = request.getServletContext().getContextPath() + request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		// Null when the client sends no Referer header; only the data-request branch reads it, and
		// a null there throws into the catch block.
		String refer = request.getHeader("referer");
		try
		{
			ServletContext sc=null;

			// Token lifetime in seconds, multiplied by 1000 in the comparisons. The unboxing
			// throws if the attribute is absent, and the catch block reads it again, so every
			// request, /login included, then ends with the error body.
			int timeOut = (Integer)request.getServletContext().getAttribute("timeOut");

			// Substring match, so any path containing /login anywhere passes without checks.
			if(uri.contains("/login") )
			{
				filterChain.doFilter(request, response);
				return;
			}else if (uri.endsWith("/ws-chat")){
				filterChain.doFilter(request, response);
				return;
			}else if (uri.endsWith("/addTask") || uri.endsWith("/listTasks") || uri.endsWith("/task/list") || uri.endsWith("/cancelTask") || uri.endsWith("/task/downloadFile")){
				// Expects a token that RSA-decrypts to a bare millisecond timestamp; a missing
				// token throws at replaceAll, and the catch block decides the request.
				String token = request.getParameter("token");
				// getSession() creates a session if none exists; only the context is needed from
				// it, which holds the same attributes as request.getServletContext().
				sc = request.getSession().getServletContext();
				String privateKeyStr = (String) sc.getAttribute("privateKey");
				// Form decoding turns a literal '+' in a query parameter into a space, so spaces
				// are mapped back to '+' before decryption; the same step comes before every
				// decryption in this filter.
				token = token.replaceAll(" ", "+");
				PrivateKey privateKey = com.solronor.util.RsaUtils.getPrivateKey(privateKeyStr);
				String timeStamp = com.solronor.util.RsaUtils.decrypt(token, privateKey);
				// A decrypted value that is not a number makes parseLong throw, which moves the
				// request to the catch block.
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();
				// Example: timeOut 1800 allows 1800000 ms, so a token stamped at 1000000 and
				// checked at 2900000 is 1900000 ms old and gets the error body. timeOut*1000 is
				// computed in int before it is compared with the long difference.
				if((currentTime-encryptTime)>(timeOut*1000))
				{
					// No return follows, but this branch ends the if-chain, so nothing else runs
					// for the request.
					sendErrorMessage(response);
				}else
				{
					filterChain.doFilter(request, response);
					return;
				}
			}
			else if (uri.endsWith("/py/execute")){
				filterChain.doFilter(request, response);
				return;
			}
			else if (uri.endsWith("/py/deepseek")){
				filterChain.doFilter(request, response);
				return;
			}
			else if (uri.endsWith("exportExcelById"))
			{
				filterChain.doFilter(request, response);
				return;
			}

			else if(uri.endsWith("weChat/getToken"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("dingTalk/getToken"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/preview.html"))
			{
				// Failures here are handled locally: any exception, including a missing token or
				// one thrown further down the chain, produces the error body instead of reaching
				// the outer catch.
				try
				{
					String privateKeyStr = (String) servletRequest.getServletContext().getAttribute("privateKey");
					// Parses the key and discards the result, so a malformed key string throws
					// into the local catch before the token is read.
					RsaUtils.getPrivateKey(privateKeyStr);
					String token = request.getParameter("token");
					token = token.replaceAll(" ", "+");

					// The third-party token is read as three parts in this order: timestamp in
					// milliseconds, company id, user id.
					String[] rs = TokenUtil.decryptThirdToken(privateKeyStr, token);

					String timeStamp = rs[0];
					String companyId = rs[1];
					String userId = rs[2];

					//校验有效期
					long currentTime = System.currentTimeMillis();
					if((currentTime-Long.parseLong(timeStamp))>(timeOut*1000))
					{
						sendErrorMessage(response);
					}else
					{
						filterChain.doFilter(request, response);
					}

				} catch (Exception e)
				{
					sendErrorMessage(response);
				}
				return;
			}else if(uri.endsWith(".pdf"))
			{
				// Paths ending in these file extensions pass without checks; uri holds no query
				// string, so a query such as ?f=a.pdf does not match.
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith(".xlsx"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith(".xml"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith(".txt"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/thirdSys/generateFile"))
			{
				// These generation and design-export paths, like the thirdSys utility paths
				// further below, pass with no token check at this layer.
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/thirdSys/exportDesignPdf")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/thirdSys/exportDesignExcel")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/thirdSys/exportDesignWord")){
				filterChain.doFilter(request, response);
				return;
			}else  if(uri.contains("/template/newTemplate")||uri.contains("/templateType/newType")
					||uri.contains("/templateType/deleteType")||uri.contains("/templateType/update"))
			{
				// Template and template-type management needs a third-party token within timeOut;
				// its user and company ids are then added to the request.
				String privateKeyStr = (String) request.getServletContext().getAttribute("privateKey");
				String token = request.getParameter("token");

				token = token.replaceAll(" ", "+");
				String[] rs = TokenUtil.decryptThirdToken(privateKeyStr,token);

				String timeStamp = rs[0];
				String companyId = rs[1];
				String userId = rs[2];
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();

				if((currentTime-encryptTime)>(timeOut*1000))
				{
					sendErrorMessage(response);
				}else {
					// The wrapper, not the original request, goes down the chain after
					// addAllParameters, so handlers read ef_userId and ef_companyId through it.
					ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
					Map<String,Object> rMap = new HashMap<String,Object>();
					// Both ids are added as the strings decrypted from the token, with no user
					// lookup.
					rMap.put("ef_userId", userId);
					rMap.put("ef_companyId", companyId);

					requestWrapper.addAllParameters(rMap);
					filterChain.doFilter(requestWrapper, response);
				}
			}else  
			if(uri.contains("/validatelogin" ))
			{
				filterChain.doFilter(request,response);
				return;
			}
			else if(uri.endsWith("/designSys/getJsonData")){
				filterChain.doFilter(request, response);
				return;
			}
			else if(uri.endsWith("/thirdSys/encrypt") )
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/encryptStream"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/decryptStream"))
			{
				filterChain.doFilter(request, response);
				return;
			}
			else if(uri.endsWith("/thirdSys/decrypt") )
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/generateKey") )
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/testHttp")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/exportExcel"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/getHttpData"))
			{
				filterChain.doFilter(request, response);
				return;
			}
			else if(uri.endsWith("/thirdSys/genePic"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/plugin/uploadFile")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/clearFozenNumber")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/company/alllist"))
			{
				filterChain.doFilter(request, response);
				return;
			}
			else if(uri.contains("/thirdSys/getPublic") )
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("commonData/geneData")  || uri.endsWith("commonData/geneProvinceData"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/thirdSys/efLog")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/thirdSys/getCompanies"))
			{

				// Same bare-timestamp check as the task branch; on expiry the error body is sent
				// and the if-chain ends.
				String token = request.getParameter("token");
				sc = request.getSession().getServletContext();
				String privateKeyStr = (String) sc.getAttribute("privateKey");
				token = token.replaceAll(" ", "+");
				PrivateKey privateKey = com.solronor.util.RsaUtils.getPrivateKey(privateKeyStr);
				String timeStamp = com.solronor.util.RsaUtils.decrypt(token, privateKey);
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();
				if((currentTime-encryptTime)>(timeOut*1000))
				{
					sendErrorMessage(response);
				}else
				{

					filterChain.doFilter(request, response);
					return;
				}
			}
			else if(uri.contains("/thirdSys/getUsers") || uri.contains("/thirdSys/getTemplates") ||
					uri.contains("/thirdSys/delTemplate") || uri.contains("/thirdSys/newTemplate") ||
					uri.contains("/thirdSys/renameTemplate") || uri.contains("/thirdSys/cloneTemplate"))
			{
				// These company-scoped operations use the bare-timestamp check too; if decryption
				// or parsing throws, the catch block tries the token against the stored keys
				// before it rejects.
				String token = request.getParameter("token");
				sc = request.getSession().getServletContext();
				String privateKeyStr = (String) sc.getAttribute("privateKey");
				token = token.replaceAll(" ", "+");
				PrivateKey privateKey = com.solronor.util.RsaUtils.getPrivateKey(privateKeyStr);
				String timeStamp = com.solronor.util.RsaUtils.decrypt(token, privateKey);
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();
				if((currentTime-encryptTime)>(timeOut*1000))
				{
					sendErrorMessage(response);
				}else
				{
					filterChain.doFilter(request, response);
					return;
				}
			}
			else if(uri.contains("/oem/get"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains(".js") || uri.contains(".css") || uri.contains(".png")
					|| uri.contains(".gif") || uri.contains(".jpg") || uri.contains(".ico"))
			{
				// Uses contains, not endsWith, so a path with .js, .css and the rest anywhere in
				// it passes; for example, a path containing .json matches the .js test.
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/design/design.html"))
			{
				// A design request without a token passes unchanged. With a token, the third-party
				// token is checked against a fixed window and the client is redirected with a
				// reissued token.
				String token = request.getParameter("token");
				if (token==null){
					filterChain.doFilter(request, response);
					return;
				}

				sc = request.getSession().getServletContext();
				String privateKey = (String) sc.getAttribute("privateKey");

				token = token.replaceAll(" ", "+");
				String[] rs = TokenUtil.decryptThirdToken(privateKey, token);
				String timeStamp = rs[0];
				String companyId = rs[1];
				String userId = rs[2];
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();
				// Window in milliseconds, independent of the timeOut attribute; 100000000 ms is
				// about 27.8 hours.
				long expTime = 100000000L;
			    if((currentTime-encryptTime)>expTime)
				{
					sendErrorMessage(response);
				}else {
					// 换发新的token并重定向
					User user = userService.loadById(Integer.parseInt(userId));
					// The new token's identity comes from the stored user record, so its company
					// id is the user's own and not the one in the incoming token.
					int realUserId = user.getId();
					int realCompanyId = user.getCompanyId();
					timeStamp = sdf.format(new Date());
					// Six underscore-joined fields in the order userId, account, companyId,
					// companyName, userType, timestamp, which matches the order in which the
					// login-token branches read rs[0] to rs[4].
					String data = realUserId + "_" + user.getAccount() + "_" + realCompanyId + "_"
							+ user.getCompanyName() + "_" + user.getUserType() + "_" + timeStamp;
					String publicKeyStr = (String) request.getSession().getServletContext().getAttribute("publicKey");
					token = com.solronor.util.RsaUtils.encrypt(data, com.solronor.util.RsaUtils.getPublicKey(publicKeyStr));
					// The token is appended without URL encoding, and the original query
					// parameters are dropped because uri holds no query string. A '+' in the token
					// arrives as a space on the next request, and the replaceAll calls turn it
					// back.
					String url = uri.toString() + "?token=" + token;
					response.sendRedirect(url);
					return;
				}
			}else if(uri.contains("/font") ){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains(".wasm") ){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/help.htm") ){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/sheetName.html") ){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/pluginResource") || uri.contains("/plugin")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith(".html")&&!uri.contains("report.html")&&!uri.contains("reportTab.html")
					|| uri.endsWith("webBKImage"))
			{
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/getJSList") || uri.contains("/getThemeList") || uri.contains("/getFontList") || uri.contains("/getSheetName")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/wasm")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.contains("/plugin/getThemes")){
				filterChain.doFilter(request, response);
				return;
			}else if(uri.endsWith("/thirdSys/expExcel") ||uri.endsWith("/thirdSys/expPdf") ||uri.endsWith("/thirdSys/expWord")
					|| uri.endsWith("/thirdSys/print"))
			{
				// An open template (isOpen "Y") needs no token. Otherwise a three-part token
				// within the fixed 100000000 ms window is required, and its ids become ef_userId
				// and ef_companyId with no user lookup. A missing or non-numeric templateId
				// throws, and these paths are among those the catch block retries against the
				// stored keys.
				String templateId = request.getParameter("templateId");
				Template t = templateService.load(Integer.parseInt(templateId));
				String isOpen = t.getIsOpen();
				if("Y".equals(isOpen))
				{
					filterChain.doFilter(request, response);
					return;
				}

				String privateKey = (String) request.getServletContext().getAttribute("privateKey");
				String token = request.getParameter("token");
				token = token.replaceAll(" ", "+");
				String[] rs = TokenUtil.decryptThirdToken(privateKey, token);
				String timeStamp = rs[0];
				String companyId = rs[1];
				String userId = rs[2];
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();
				if((currentTime-encryptTime)>100000000L)
				{
					sendErrorMessage(response);
				}else {
					ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
					Map<String,Object> rMap = new HashMap<String,Object>();

					rMap.put("ef_userId", userId);
					rMap.put("ef_companyId", companyId);

					requestWrapper.addAllParameters(rMap);
					filterChain.doFilter(requestWrapper, response);
				}
				return;

			}
			else if(uri.endsWith("/thirdSys/expExcels") ||uri.endsWith("/thirdSys/expPdfs") ||uri.endsWith("/thirdSys/expWords"))
			{
				// Same as the single exports but with no open-template shortcut, so a token is
				// always required.
				String privateKey = (String) request.getServletContext().getAttribute("privateKey");
				String token = request.getParameter("token");
				token = token.replaceAll(" ", "+");
				String[] rs = TokenUtil.decryptThirdToken(privateKey, token);
				String timeStamp = rs[0];
				String companyId = rs[1];
				String userId = rs[2];
				long encryptTime = Long.parseLong(timeStamp);
				long currentTime = System.currentTimeMillis();
				if((currentTime-encryptTime)>100000000L)
				{
					sendErrorMessage(response);
				}else {
					ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
					Map<String,Object> rMap = new HashMap<String,Object>();

					rMap.put("ef_userId", userId);
					rMap.put("ef_companyId", companyId);

					requestWrapper.addAllParameters(rMap);
					filterChain.doFilter(requestWrapper, response);
				}
				return;

			}
			else if(uri.contains("customUpdateData") || uri.contains("/report/updateData") || uri.contains("/report/generate") || uri.contains("/report/expXLS")
					 || uri.contains("/report/expPDF")
					|| uri.contains("/report/print")
					|| uri.contains("/report/expXLSBySheet")
					|| uri.contains("/report/expWord")
					|| uri.contains("/report/printR")
					|| uri.contains("/report/expPDFR")
					|| uri.contains("/report/expExcelR")
					|| uri.contains("/report/expWordR")
					|| uri.contains("/report/expBySheetR")
			)
			{
				// The template id comes from id on /report/generate and from templateId elsewhere;
				// a missing or non-numeric value throws into the catch block.
				String id = null;
				if(uri.contains("/report/generate"))
				{
					id = request.getParameter("id");
				}else
				{
					id = request.getParameter("templateId");
				}

				Template t = templateService.load(Integer.parseInt(id));


				String isOpen = t.getIsOpen();
				if("Y".equals(isOpen))
				{
					// For open templates no token is read; the ef_* parameters describe the
					// template's owner, loaded through the template's user id.
					ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
					int userId = t.getUserId();
					User user =  userService.loadById(userId);
					String account = user.getAccount();
					String companyName = user.getCompanyName();
					Map<String,Object> rMap = new HashMap<String,Object>();
					rMap.put("ef_userId", t.getUserId());
					rMap.put("ef_account", account);
					rMap.put("ef_companyId", user.getCompanyId());
					rMap.put("ef_companyName", companyName);
					rMap.put("ef_userType", user.getUserType());

					requestWrapper.addAllParameters(rMap);
					filterChain.doFilter(requestWrapper, response);
				}else
				{
					String privateKey = (String) request.getServletContext().getAttribute("privateKey");
					String token = request.getParameter("token");
					token = token.replaceAll(" ", "+");
					// A result of zero or one part means the token is not a login token, and
					// decryptThirdToken is tried next. With two or more parts, rs[0] to rs[4] are
					// read, so a result with fewer than five parts throws into the catch block.
					String[] rs = TokenUtil.decryptToken(privateKey, token);
					if(rs.length!=1&&rs.length!=0) {
						ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
						Map<String, Object> rMap = new HashMap<String, Object>();
						rMap.put("ef_userId", rs[0]);
						rMap.put("ef_account", rs[1]);
						rMap.put("ef_companyId", rs[2]);
						rMap.put("ef_companyName", rs[3]);
						rMap.put("ef_userType", rs[4]);
						requestWrapper.addAllParameters(rMap);
						filterChain.doFilter(requestWrapper, response);
					}else {
							rs = TokenUtil.decryptThirdToken(privateKey, token);
							// Rejects an empty result or a timestamp older than timeOut seconds;
							// short-circuit evaluation keeps parseLong from running on an empty
							// array.
							if(rs.length==0 || (System.currentTimeMillis()-Long.parseLong(rs[0]))>(timeOut*1000))
							{
								sendErrorMessage(response);
							}else {
								String timeStamp = rs[0];
								String companyId = rs[1];
								String userId = rs[2];
								// Account, company name and user type come from the stored user,
								// while ef_userId and ef_companyId are copied from the token as
								// strings.
								User user =  userService.loadById(Integer.parseInt(userId));
								String account = user.getAccount();
								String companyName = user.getCompanyName();
								int userType = user.getUserType();

								ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
								Map<String, Object> rMap = new HashMap<String, Object>();
								rMap.put("ef_userId", userId);
								rMap.put("ef_account", account);
								rMap.put("ef_companyId", companyId);
								rMap.put("ef_companyName", companyName);
								rMap.put("ef_userType", userType);
								requestWrapper.addAllParameters(rMap);
								filterChain.doFilter(requestWrapper, response);
							}
					}
				}
				return;

			}
			else if(uri.contains("/export/") || uri.contains("/report/linkage") || uri.contains("/report/query") || uri.contains("/report/queryBySheet")
					|| uri.contains("/report/loadJSON") || uri.contains("/report/loadLinkJSON") ||uri.contains("/report/print") ||uri.contains("/report/expPDF")
					|| uri.contains("/report/expXLSBySheet") ||uri.contains("/report/expXLSBySheet") || uri.contains("/report/expXLS")
					)
			{
				// 数据请求按来源页面(referer)校验
				if(refer.contains("/bkImage.html") || refer.contains("/report.html") || refer.contains("/reportMobile.html") || refer.contains("/submit.html"))
				{
					// Paths containing /export/ pass with no token once the referer is one of
					// these pages.
					if(uri.contains("/export/"))
					{
						filterChain.doFilter(request, response);
						return;
					}

					// The literal string "undefined" is treated like a missing token.
					if(request.getParameter("token") != null && !request.getParameter("token").equals("undefined"))
					{
						ServletContext sce = request.getSession().getServletContext();
						String privateKey = (String) sce.getAttribute("privateKey");
						String token = request.getParameter("token");

						token = token.replaceAll(" ", "+");

						SysSetting sysSettingEntity = null;
						if (sce.getAttribute("SysSetting") !=null ) {
							sysSettingEntity = (SysSetting)sce.getAttribute("SysSetting");
						}

						// Single-login checking runs only when SysSetting is present and its flag
						// is 1; a missing SysSetting gives -1 and skips it.
						int isOnlyLogin = sysSettingEntity!=null ?  sysSettingEntity.getIsonlylogin() : -1;
						/*
						如果配置文件允许单点登录，那么此处需要检验上报token合法性
						 */
						if (isOnlyLogin==1) {

							// The token must match a stored entry in userLoginInfos by the same
							// integer in part 0 and an equal part 5. A missing map or no matching
							// entry gets the error body, and a token that decrypts to fewer than
							// six parts throws at curTokenArr[5] into the catch block.
							Map<Integer, String> loginInfoMap = null;
							if (sce.getAttribute("userLoginInfos") != null) {
								loginInfoMap = (Map<Integer, String>) sce.getAttribute("userLoginInfos");
								boolean isHaveTokenFlag = false;
								Set<Integer> keys = loginInfoMap.keySet();
								Iterator<Integer> its = keys.iterator();
								while (its.hasNext()) {
									Integer key = its.next();
									String storedToken = loginInfoMap.get(key);
									// The current token is decrypted again on every pass, so N
									// stored entries cost up to 2N decryptions.
									String[] curTokenArr = TokenUtil.decryptToken(privateKey, token);
									String[] storedTokenArr = TokenUtil.decryptToken(privateKey, storedToken);
									if (Integer.parseInt(curTokenArr[0]) == Integer.parseInt(storedTokenArr[0]) && curTokenArr[5].equals(storedTokenArr[5])) {
										isHaveTokenFlag = true;
										break;
									}
								}

								if (!isHaveTokenFlag) {
									sendErrorMessage(response);
									return;
								}
							} else {
								sendErrorMessage(response);
								return;
							}
						}
						// Same two-format handling as the other token branches, after the
						// single-login check has passed.
						String[] rs = TokenUtil.decryptToken(privateKey, token);

						if(rs.length==1||rs.length==0) {
							rs = TokenUtil.decryptThirdToken(privateKey, token);
							if(rs.length==0 || (System.currentTimeMillis()-Long.parseLong(rs[0]))>(timeOut*1000)) {
								sendErrorMessage(response);
							}else {
								String timeStamp = rs[0];
								String companyId = rs[1];
								String userId = rs[2];
								User user = userService.loadById(Integer.parseInt(userId));
								String account = user.getAccount();
								String companyName = user.getCompanyName();
								int userType = user.getUserType();
								ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
								Map<String, Object> rMap = new HashMap<String, Object>();
								rMap.put("ef_userId", userId);
								rMap.put("ef_account", account);
								rMap.put("ef_companyId", companyId);
								rMap.put("ef_companyName", companyName);
								rMap.put("ef_userType", userType);

								requestWrapper.addAllParameters(rMap);
								filterChain.doFilter(requestWrapper, response);
							}
						}else {
							ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
							Map<String, Object> rMap = new HashMap<String, Object>();
							rMap.put("ef_userId", rs[0]);
							rMap.put("ef_account", rs[1]);
							rMap.put("ef_companyId", rs[2]);
							rMap.put("ef_companyName", rs[3]);
							rMap.put("ef_userType", rs[4]);
							requestWrapper.addAllParameters(rMap);
							filterChain.doFilter(requestWrapper, response);
						}

					}else
					{
						// 无token时取模板id，缺省从referer的查询串中解析
						String id = request.getParameter("templateId");
						// Without a templateId parameter, the id comes from the referer: the text
						// after the first '?' is split on '=' and the second piece is used. For
						// report.html?id=42 this gives 42, but report.html?id=42&token=t gives
						// 42&token, parseInt throws, and the catch block sends the error body. A
						// referer with no '?' throws at urls[1].
						if(id == null)
						{
							String[] urls = refer.split("\\?");
							String params = urls[1];
							String[] kv = params.split("=");
							id = kv[1];
						}
						Template t = templateService.load(Integer.parseInt(id));
						String isOpen = t.getIsOpen();
						if("Y".equals(isOpen))
						{
							filterChain.doFilter(request, response);
						}else
						{
							sendErrorMessage(response);
						}
					}
				}else if(refer.contains("/reportTab.html"))
				{
					if(uri.contains("/export/"))
					{
						filterChain.doFilter(request, response);
						return;
					}

					// Tab-page requests need templateId and pass freely only for open templates;
					// otherwise a third-party token must name the template owner's company.
					String idStr = request.getParameter("templateId");
					int id = Integer.parseInt(idStr);
					Template t  = templateService.load(id);
					String isOpen = t.getIsOpen();
					if("Y".equals(isOpen))
					{
						filterChain.doFilter(request, response);
					}else
					{
						ServletContext  sce = request.getSession().getServletContext();
						String privateKey = (String)sce.getAttribute("privateKey");
						String publicKey = (String)sce.getAttribute("publicKey");
						String token = request.getParameter("token");
						token = token.replaceAll(" ", "+");
						String[] rs = TokenUtil.decryptToken(privateKey, token);
						// Only a decryptToken result of exactly one part leads to the third-party
						// check; login tokens and an empty result are rejected.
						if(rs.length==1)
						{
							rs = TokenUtil.decryptThirdToken(privateKey, token);
							String timeStamp = rs[0];
							int userId = t.getUserId();
							User user =  userService.loadById(userId);
							String account = user.getAccount();
							String companyName = user.getCompanyName();
							int companyId = user.getCompanyId();
							int userType = user.getUserType();
							// Three conditions are checked: age within timeOut, the token's
							// company equal to the owner's company, and the stored company of the
							// user in rs[2] equal to it as well.
							if((System.currentTimeMillis()-Long.parseLong(timeStamp))>(timeOut*1000) || Integer.parseInt(rs[1])!=companyId
									|| userService.loadById(Integer.parseInt(rs[2])).getCompanyId()!=companyId)
							{
								sendErrorMessage(response);
								return;
							}
							ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
							Map<String,Object> rMap = new HashMap<String,Object>();
							// These ef_* values describe the template owner, not the user named in
							// the token.
							rMap.put("ef_userId", userId);
							rMap.put("ef_account", account);
							rMap.put("ef_companyId", companyId);
							rMap.put("ef_companyName", companyName);
							rMap.put("ef_userType", userType);

							// A new token timestamp@companyId@userId, keeping the incoming
							// timestamp, is encrypted with the public key and added as the token
							// parameter for the handler.
							String data = timeStamp + "@" +companyId + "@" + userId;
							String encryptData = com.solronor.util.RsaUtils.encrypt(data, com.solronor.util.RsaUtils.getPublicKey(publicKey));
							rMap.put("token", encryptData);

							requestWrapper.addAllParameters(rMap);
							filterChain.doFilter(requestWrapper, response);
						}else {
							sendErrorMessage(response);
						}
					}
				}else
				{
					sendErrorMessage(response);
				}
				return;

			}
			else {
				 // Pages not matched above: report.html and reportTab.html are checked by template
				 // id, and anything else by session or token.
				 if(uri.contains("/report.html"))
				{
					// A missing id parameter throws at idStr.equals, and the catch block sends the
					// error body.
					String idStr = request.getParameter("id");

				// Id "0" always needs a token and loads no template; other ids use the template's
				// isOpen flag.
				if(idStr.equals("0"))
					 {
						 ServletContext  sce = request.getSession().getServletContext();
						 String privateKey = (String)sce.getAttribute("privateKey");
							String token = request.getParameter("token");
							token = token.replaceAll(" ", "+");

						 SysSetting sysSettingEntity=null;
						 if (sce.getAttribute("SysSetting") !=null ) {
							 sysSettingEntity = (SysSetting)sce.getAttribute("SysSetting");
						 }

					 	int isOnlyLogin = sysSettingEntity!=null ?  sysSettingEntity.getIsonlylogin() : -1;
					 /*
					 如果配置文件允许单点登录，那么此处需要检验上报token合法性
					  */
					 if (isOnlyLogin==1) {

						 Map<Integer, String> loginInfoMap = null;
						 if (sce.getAttribute("userLoginInfos") != null) {
							 loginInfoMap = (Map<Integer, String>) sce.getAttribute("userLoginInfos");
							 boolean isHaveTokenFlag = false;
							 Set<Integer> keys = loginInfoMap.keySet();
							 Iterator<Integer> its = keys.iterator();
							 while (its.hasNext()) {
								 Integer key = its.next();
								 String storedToken = loginInfoMap.get(key);
								 String[] curTokenArr = TokenUtil.decryptToken(privateKey, token);
								 String[] storedTokenArr = TokenUtil.decryptToken(privateKey, storedToken);
								 if (Integer.parseInt(curTokenArr[0]) == Integer.parseInt(storedTokenArr[0]) && curTokenArr[5].equals(storedTokenArr[5])) {
									 isHaveTokenFlag = true;
									 break;
								 }
							 }

							 if (!isHaveTokenFlag) {
								 sendErrorMessage(response);
								 return;
							 }
						 } else {
							 sendErrorMessage(response);
							 return;
						 }
					 }
						String[] rs = TokenUtil.decryptToken(privateKey, token);
						if(rs.length==1||rs.length==0)
						{
							rs = TokenUtil.decryptThirdToken(privateKey, token);
							if(rs.length==0 || (System.currentTimeMillis()-Long.parseLong(rs[0]))>(timeOut*1000))
							{
								sendErrorMessage(response);
							}else
							{

								String timeStamp = rs[0];
								String companyId = rs[1];
								String userId = rs[2];

								User user = userService.loadById(Integer.parseInt(userId));
								String account = user.getAccount();
								String companyName = user.getCompanyName();
								int userType = user.getUserType();
								ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
								Map<String,Object> rMap = new HashMap<String,Object>();
								rMap.put("ef_userId", userId);
								rMap.put("ef_account", account);
								rMap.put("ef_companyId", companyId);
								rMap.put("ef_companyName", companyName);
								rMap.put("ef_userType", userType);
								requestWrapper.addAllParameters(rMap);
								filterChain.doFilter(requestWrapper, response);
							}
						}else {
							ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
							Map<String, Object> rMap = new HashMap<String, Object>();
							rMap.put("ef_userId", rs[0]);
							rMap.put("ef_account", rs[1]);
							rMap.put("ef_companyId", rs[2]);
							rMap.put("ef_companyName", rs[3]);
							rMap.put("ef_userType", rs[4]);
							requestWrapper.addAllParameters(rMap);
							filterChain.doFilter(requestWrapper, response);
						}
					 }else
					 {
						 // A non-numeric id throws into the catch block.
						 int id = Integer.parseInt(idStr);
						 Template t  = templateService.load(id);
						 String isOpen = t.getIsOpen();
						 if("Y".equals(isOpen))
						 {
							 filterChain.doFilter(request, response);
						 }else
						 {

							 ServletContext  sce = request.getSession().getServletContext();
							 String privateKey = (String)sce.getAttribute("privateKey");
								String token = request.getParameter("token");
								token = token.replaceAll(" ", "+");

						 SysSetting sysSettingEntity=null;
						 if (sce.getAttribute("SysSetting") !=null ) {
							 sysSettingEntity = (SysSetting)sce.getAttribute("SysSetting");
						 }

						// Same single-login check as for id "0", run only when the template is not
						// open.
						int isOnlyLogin = sysSettingEntity!=null ?  sysSettingEntity.getIsonlylogin() : -1;
						 /*
						 如果配置文件允许单点登录，那么此处需要检验上报token合法性
						  */
						 if (isOnlyLogin==1) {

							 Map<Integer, String> loginInfoMap = null;
							 if (sce.getAttribute("userLoginInfos") != null) {
								 loginInfoMap = (Map<Integer, String>) sce.getAttribute("userLoginInfos");
								 boolean isHaveTokenFlag = false;
								 Set<Integer> keys = loginInfoMap.keySet();
								 Iterator<Integer> its = keys.iterator();
								 while (its.hasNext()) {
									 Integer key = its.next();
									 String storedToken = loginInfoMap.get(key);
									 String[] curTokenArr = TokenUtil.decryptToken(privateKey, token);
									 String[] storedTokenArr = TokenUtil.decryptToken(privateKey, storedToken);
									 if (Integer.parseInt(curTokenArr[0]) == Integer.parseInt(storedTokenArr[0]) && curTokenArr[5].equals(storedTokenArr[5])) {
										 isHaveTokenFlag = true;
										 break;
									 }
								 }

								 if (!isHaveTokenFlag) {
									 sendErrorMessage(response);
									 return;
								 }
							 } else {
								 sendErrorMessage(response);
								 return;
							 }
						 }

							String[] rs = TokenUtil.decryptToken(privateKey, token);
							if(rs.length==1||rs.length==0)
							{
								rs = TokenUtil.decryptThirdToken(privateKey, token);
								if(rs.length==0 || (System.currentTimeMillis()-Long.parseLong(rs[0]))>(timeOut*1000))
								{
									sendErrorMessage(response);
								}else
								{

									String timeStamp = rs[0];
									String companyId = rs[1];
									String userId = rs[2];

									User user = userService.loadById(Integer.parseInt(userId));
									String account = user.getAccount();
									String companyName = user.getCompanyName();
									int userType = user.getUserType();
									ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
									Map<String,Object> rMap = new HashMap<String,Object>();
									rMap.put("ef_userId", userId);
									rMap.put("ef_account", account);
									rMap.put("ef_companyId", companyId);
									rMap.put("ef_companyName", companyName);
									rMap.put("ef_userType", userType);
									requestWrapper.addAllParameters(rMap);
									filterChain.doFilter(requestWrapper, response);
								}
							}else {
								ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
								Map<String, Object> rMap = new HashMap<String, Object>();
								rMap.put("ef_userId", rs[0]);
								rMap.put("ef_account", rs[1]);
								rMap.put("ef_companyId", rs[2]);
								rMap.put("ef_companyName", rs[3]);
								rMap.put("ef_userType", rs[4]);
								requestWrapper.addAllParameters(rMap);
								filterChain.doFilter(requestWrapper, response);
							}
						 }

					 }

				}else if(uri.contains("/reportTab.html")){
					// Same company-matching check as the tab-page data requests, but no reissued
					// token is added.
					String idStr = request.getParameter("id");
					int id = Integer.parseInt(idStr);
					Template t  = templateService.load(id);
					String isOpen = t.getIsOpen();
					if("Y".equals(isOpen))
					{
						filterChain.doFilter(request, response);
					}else
					{
						ServletContext  sce = request.getSession().getServletContext();
						String privateKey = (String)sce.getAttribute("privateKey");
						String publicKey = (String)sce.getAttribute("publicKey");
						String token = request.getParameter("token");
						token = token.replaceAll(" ", "+");
						String[] rs = TokenUtil.decryptToken(privateKey, token);
						if(rs.length==1)
						{
							rs = TokenUtil.decryptThirdToken(privateKey, token);
							String timeStamp = rs[0];
							int userId = t.getUserId();
							User user =  userService.loadById(userId);
							String account = user.getAccount();
							String companyName = user.getCompanyName();
							int companyId = user.getCompanyId();
							int userType = user.getUserType();
							if((System.currentTimeMillis()-Long.parseLong(timeStamp))>(timeOut*1000) || Integer.parseInt(rs[1])!=companyId
									|| userService.loadById(Integer.parseInt(rs[2])).getCompanyId()!=companyId)
							{
								sendErrorMessage(response);
								return;
							}
							ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
							Map<String,Object> rMap = new HashMap<String,Object>();
							rMap.put("ef_userId", userId);
							rMap.put("ef_account", account);
							rMap.put("ef_companyId", companyId);
							rMap.put("ef_companyName", companyName);
							rMap.put("ef_userType", userType);

							requestWrapper.addAllParameters(rMap);
							filterChain.doFilter(requestWrapper, response);
						}else {
							sendErrorMessage(response);
						}

					}

				}else {
					// 已登录会话直接放行，否则校验token
					HttpSession session = request.getSession();
					// Any non-null User session attribute passes without a token; its content is
					// not inspected.
					if(session.getAttribute("User") != null)
					{
						filterChain.doFilter(request, response);
					}else
					{
						ServletContext sce = session.getServletContext();
						String privateKey = (String)sce.getAttribute("privateKey");
						String token = request.getParameter("token");
						// A null token gets the error body directly here rather than throwing at
						// replaceAll.
						if(token == null)
						{
							sendErrorMessage(response);
						}else
						{
							token = token.replaceAll(" ", "+");

							SysSetting sysSettingEntity=null;
							if (sce.getAttribute("SysSetting") !=null ) {
								sysSettingEntity = (SysSetting)sce.getAttribute("SysSetting");
							}

							int isOnlyLogin = sysSettingEntity!=null ?  sysSettingEntity.getIsonlylogin() : -1;
							/*
							如果配置文件允许单点登录，那么此处需要检验上报token合法性
							 */
							if (isOnlyLogin==1) {

								Map<Integer, String> loginInfoMap = null;
								if (sce.getAttribute("userLoginInfos") != null) {
									loginInfoMap = (Map<Integer, String>) sce.getAttribute("userLoginInfos");
									boolean isHaveTokenFlag = false;
									Set<Integer> keys = loginInfoMap.keySet();
									Iterator<Integer> its = keys.iterator();
									while (its.hasNext()) {
										Integer key = its.next();
										String storedToken = loginInfoMap.get(key);
										String[] curTokenArr = TokenUtil.decryptToken(privateKey, token);
										String[] storedTokenArr = TokenUtil.decryptToken(privateKey, storedToken);
										if (Integer.parseInt(curTokenArr[0]) == Integer.parseInt(storedTokenArr[0]) && curTokenArr[5].equals(storedTokenArr[5])) {
											isHaveTokenFlag = true;
											break;
										}
									}

									if (!isHaveTokenFlag) {
										sendErrorMessage(response);
										return;
									}
								} else {
									sendErrorMessage(response);
									return;
								}
							}

							// Same two-format decoding as the report page; a login token of two to
							// four parts throws at the missing index into the catch block.
							String[] rs = TokenUtil.decryptToken(privateKey, token);
							if(rs.length==1||rs.length==0)
							{
								rs = TokenUtil.decryptThirdToken(privateKey, token);
								if(rs.length==0 || (System.currentTimeMillis()-Long.parseLong(rs[0]))>(timeOut*1000))
								{
									sendErrorMessage(response);
								}else
								{

									String timeStamp = rs[0];
									String companyId = rs[1];
									String userId = rs[2];

									User user = userService.loadById(Integer.parseInt(userId));
									String account = user.getAccount();
									String companyName = user.getCompanyName();
									int userType = user.getUserType();
									ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
									Map<String,Object> rMap = new HashMap<String,Object>();
									rMap.put("ef_userId", userId);
									rMap.put("ef_account", account);
									rMap.put("ef_companyId", companyId);
									rMap.put("ef_companyName", companyName);
									rMap.put("ef_userType", userType);
									requestWrapper.addAllParameters(rMap);
									filterChain.doFilter(requestWrapper, response);
								}
							}else {
								ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
								Map<String, Object> rMap = new HashMap<String, Object>();
								rMap.put("ef_userId", rs[0]);
								rMap.put("ef_account", rs[1]);
								rMap.put("ef_companyId", rs[2]);
								rMap.put("ef_companyName", rs[3]);
								rMap.put("ef_userType", rs[4]);
								requestWrapper.addAllParameters(rMap);
								filterChain.doFilter(requestWrapper, response);
							}
						}
					}
				}
			}


		} catch (Exception e)
		{
			// IO and servlet exceptions, including those from further down the chain, are rethrown
			// unchanged; every other exception is printed, and the path decides whether a retry
			// follows.
			if(e instanceof IOException)
				throw (IOException)e;
			if(e instanceof ServletException)
				throw (ServletException)e;
			e.printStackTrace();
			try
			{
				// Read again because the variable from the try block is out of scope; if the
				// attribute is absent, this throws and the inner catch sends the error body.
				int timeOut = (Integer)request.getServletContext().getAttribute("timeOut");
				// For company-scoped operations the token is decrypted with each stored key in
				// list order, and it passes if a key yields one part holding a timestamp within
				// timeOut. A decryption that throws stops the loop, and the inner catch sends the
				// error body.
				if(uri.endsWith("thirdSys/getCompanies") || uri.endsWith("thirdSys/getUsers") ||
						uri.endsWith("thirdSys/getTemplates") || uri.endsWith("thirdSys/delTemplate") ||
						uri.endsWith("thirdSys/newTemplate") || uri.endsWith("thirdSys/renameTemplate") ||
						uri.endsWith("thirdSys/cloneTemplate"))
				{

					List<SysPrivateKey> list = sysPrivateService.list();
					boolean flag = false;
					// flag is never reset, so one matching key is enough; an empty list leaves it
					// false and the request is rejected.
					for(int i=0;i<list.size();i++) {
						SysPrivateKey sysPrivateKey = list.get(i);
						String token = request.getParameter("token");
						String privateKeyStr = sysPrivateKey.getPrivateKey();
						token = token.replaceAll(" ", "+");
						String[] rs = TokenUtil.decryptToken(privateKeyStr,token);
						if(rs.length==1) {
							long timestamp = Long.parseLong(rs[0]);
							long currentTime = System.currentTimeMillis();
							if(currentTime-timestamp <= (timeOut*1000))
								flag = true;
						}
					}
					if(flag) {
						filterChain.doFilter(request, response);
						return;
					}else {
						sendErrorMessage(response);
					}
				}else if((uri.endsWith("thirdSys/getDataByTemplet")) || (uri.endsWith("thirdSys/expExcel") ||uri.endsWith("thirdSys/expExcels")
						||uri.endsWith("thirdSys/expWord")||uri.endsWith("thirdSys/expWords")||uri.endsWith("thirdSys/expPdf")||uri.endsWith("thirdSys/expPdfs")
				|| uri.endsWith("thirdSys/print")))
				{
					// getDataByTemplet matches no earlier branch, so it first meets the
					// session-or-token check at the end of the chain. The loop does not stop at a
					// match, so the ids from the last key that yields a fresh three-part token are
					// used, and the rest of the identity is loaded from that user.
					List<SysPrivateKey> list = sysPrivateService.list();
					boolean flag = false;
					int companyId = 0;
					int userId = 0;
					for(int i=0;i<list.size();i++) {
						SysPrivateKey sysPrivateKey = list.get(i);
						String token = request.getParameter("token");
						String privateKeyStr = sysPrivateKey.getPrivateKey();
						token = token.replaceAll(" ", "+");
						String[] rs = TokenUtil.decryptThirdToken(privateKeyStr,token);
						if(rs.length==3) {
							long timestamp = Long.parseLong(rs[0]);
							long currentTime = System.currentTimeMillis();
							if(currentTime-timestamp <= (timeOut*1000)){
								flag = true;
								companyId = Integer.parseInt(rs[1]);
								userId = Integer.parseInt(rs[2]);
							}
						}
					}
					if(flag) {
						User user = userService.loadById(userId);
						ParameterRequestWrapper requestWrapper = new ParameterRequestWrapper(request);
						Map<String, Object> rMap = new HashMap<String, Object>();
						rMap.put("ef_userId", userId);
						rMap.put("ef_account", user.getAccount());
						rMap.put("ef_companyId", companyId);
						rMap.put("ef_companyName", user.getCompanyName());
						rMap.put("ef_userType", user.getUserType());
						requestWrapper.addAllParameters(rMap);
						filterChain.doFilter(requestWrapper, response);
					}else {
						sendErrorMessage(response);
					}
				}else
				{
					// Any other path that threw gets the error body.
					sendErrorMessage(response);
				}
			} catch (Exception ex)
			{
				// Failures during the retry itself, such as a missing token or an absent timeOut,
				// end in the error body.
				sendErrorMessage(response);
			}
		}
	}

	/**
	 * Returns true once the current time is past the login time plus loginOutTime minutes; an
	 * unparsable string also returns true. Example: with loginOutTime 30, a login 31 minutes ago
	 * gives true, while a comparison that finds the instants equal gives false.
	 */
	private boolean isLoginOutTime(String loginTimeStr,int loginOutTime)
	{
		try
		{
			// Local formatter with the same pattern as the field, so it parses strings in the form
			// used for reissued design tokens.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date loginDate = sdf.parse(loginTimeStr);
			Calendar cal = Calendar.getInstance();
			cal.setTime(loginDate);

			cal.add(Calendar.MINUTE, loginOutTime);

			Calendar cur_cal = Calendar.getInstance();

			int r = cur_cal.compareTo(cal);
			if(r<=0)
				return false;
			else
				return true;
		} catch (Exception ex)
		{
			return true;
		}
	}


	/**
	 * Writes the UTF-8 bytes of the fixed message as a text/html body and leaves the status code
	 * unchanged. Failures, such as calling getOutputStream after a writer was obtained, are
	 * printed and swallowed, so callers cannot tell whether the body was written.
	 */
	public void sendErrorMessage(HttpServletResponse response)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("state", "failed");
			jsonObject.put("message", "无权限访问");
			// The header is set before any bytes are written, so it is sent before the response is
			// committed.
			response.setHeader("content-type", "text/html;charset=UTF-8");
			ServletOutputStream outputStream = response.getOutputStream();
			outputStream.write("无权限访问".getBytes("UTF-8"));
			outputStream.flush();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
