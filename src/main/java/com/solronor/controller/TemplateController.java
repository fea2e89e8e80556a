/*
 * Spring MVC controller under /template that manages report templates, each stored as a database
 * row plus a .cel file on disk. It covers paged listings, create, update and delete with audit log
 * entries, single and batch upload, download and zip export, disk-to-database sync, combined
 * reports, send rules, and the JSON menu trees for PC and mobile clients. Most handlers read the
 * caller from the ef_userId and ef_companyId request parameters, catch their own exceptions and
 * answer with a JSONObject whose state is success or failed. Most file work happens under the
 * cached celpath value in a <companyId>/<userId> folder, and uploads are staged in a temp or
 * tempCel folder by one call and moved by a later one. The tree builders share recursive helpers,
 * and hasPType returns its real answer through the topPTypeId field, which the caller must read
 * straight after the call.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Department;
import com.solronor.entity.Role;
import com.solronor.entity.RoleTemplateRel;
import com.solronor.entity.SysCombineTemplates;
import com.solronor.entity.SysLog;
import com.solronor.entity.SysMobileUserTempDir;
import com.solronor.entity.SysMobileUserdir;
import com.solronor.entity.SysSendRule;
import com.solronor.entity.SysSetting;
import com.solronor.entity.SysUserTempDir;
import com.solronor.entity.SysUserdir;
import com.solronor.entity.Template;
import com.solronor.entity.TemplateTreeData;
import com.solronor.entity.TemplateType;
import com.solronor.entity.TemplateWithCount;
import com.solronor.entity.User;
import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.RoleTemplateRelMapper;
import com.solronor.mapper.SysCombineTemplatesMapper;
import com.solronor.mapper.SysSendRuleMapper;
import com.solronor.service.IDepartmentService;
import com.solronor.service.IRoleService;
import com.solronor.service.ISysLogService;
import com.solronor.service.ISysMobileUserTempDirService;
import com.solronor.service.ISysMobileUserdirService;
import com.solronor.service.ISysSettingService;
import com.solronor.service.ISysTemplateCacheService;
import com.solronor.service.ISysUserTempDirService;
import com.solronor.service.ISysUserdirService;
import com.solronor.service.ITemplateService;
import com.solronor.service.ITemplateTypeService;
import com.solronor.service.IUserService;
import com.solronor.util.CacheManager;
import com.solronor.util.EFFileUtils;
import com.solronor.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(path = "/template")
public class TemplateController {

    /**
     * Shared formatter that stamps createTime and the log operationTime as yyyy-MM-dd HH:mm:ss.
     * The end-date handling in the list endpoints creates its own short-lived formatters instead
     * of using this one.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Autowired
    ISysLogService sysLogService;
    @Autowired
    ITemplateTypeService templateTypeService;
    @Autowired
    private ISysUserdirService sysUserdirService;
    @Autowired
    private ISysUserTempDirService sysUserTempDirService;
    @Autowired
    private ISysMobileUserdirService sysMobileUserdirService;
    @Autowired
    private ISysMobileUserTempDirService sysMobileUserTempDirService;
    @Autowired
    private ISysSettingService sysSettingService;
    @Autowired
    private ISysTemplateCacheService sysTemplateCacheService;
    @Autowired
    private IDepartmentService departmentService;
    
    /**
     * Mappers injected directly, so the send-rule and combined-report endpoints reach persistence
     * without a service layer in between.
     */
    @Autowired
    private SysSendRuleMapper sysSendRuleMapper;
    /**
     * Used by the combined-report create, update, delete and list endpoints, and by the combined
     * group in the menu tree.
     */
    @Autowired
    private SysCombineTemplatesMapper sysCombineTemplatesMapper;

    /**
     * Output slot of hasPType. When a call returns, it holds the id of the topmost type reached
     * while walking up the parent chain. The tree builders read it immediately after each call, so
     * no other hasPType call may come between that call and the read.
     */
    int topPTypeId;

    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IRoleService roleService;
    @Autowired
    private IUserService userService;
    @Autowired
    private RoleTemplateRelMapper roleTemplateRelMapper;

    /**
     * Paged template table for the whole company in ef_companyId. With no status parameter, only
     * name and companyId filter the rows. When status is present, even as an empty value, the
     * optional status, operator, start, end and name filters are added. Any exception, including a
     * missing or non-numeric id parameter, becomes a code 1 payload with count 0 rather than an
     * HTTP error.
     */
    @ResponseBody
    @RequestMapping(path = "/list", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object queryAll(String name, Integer page, Integer pageSize, HttpServletRequest request,
                           HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String status = request.getParameter("status");

            String operator = request.getParameter("operator");
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            String companyIdStr = request.getParameter("ef_companyId");
            String efUserIdStr = request.getParameter("ef_userId");
            // A missing or non-numeric value in either parameter throws NumberFormatException
            // here, and the outer catch turns it into the code 1 response.
            int companyId = Integer.parseInt(companyIdStr);
            int efUserId = Integer.parseInt(efUserIdStr);

            // 结束日期加1天
            if (end != null && !end.equals("")) {
                // The end date is pushed forward one day so that the filter takes in the whole of
                // the end day. An empty end string skips this block and stays empty.
                Calendar c = Calendar.getInstance();
                Date date = null;
                try {
                    // The yy pattern reads a four-digit year literally and maps a two-digit year
                    // into a century window around the current date. When parsing fails, only the
                    // stack trace is printed and date stays null. The following setTime call then
                    // throws, and the outer catch handles it.
                    date = new SimpleDateFormat("yy-MM-dd").parse(end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.setTime(date);
                int day = c.get(Calendar.DATE);
                // Raising day-of-month by one works at month ends because Calendar is lenient by
                // default. For example, day 31 set to 32 is carried over into day 1 of the next
                // month instead of being rejected.
                c.set(Calendar.DATE, day + 1);

                // Re-emitted with a four-digit year, so the service always receives end as
                // yyyy-MM-dd no matter how the client wrote it.
                end = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            }
            // Row offset of the page. For example, page 3 with pageSize 10 gives (3 - 1) * 10 =
            // 20. A missing page or pageSize is null, and unboxing it throws into the error
            // payload.
            int startNum = (page - 1) * pageSize;
            List<Template> data;
            int total;

            // Whether the status parameter is present, not its value, chooses between the
            // name-only filter and the full filter set.
            if (status == null) {
                // param carries the paging keys for the page query, while countParam carries only
                // the filters. As a result, total counts every matching row, not just the rows on
                // this page.
                Map param = new HashMap();
                param.put("startNum", startNum);
                param.put("limit", pageSize);
                param.put("name", name);
                param.put("companyId", companyId);

                Map countParam = new HashMap();
                countParam.put("name", name);
                countParam.put("companyId", companyId);

                total = templateService.countByParams(countParam);
                data = templateService.queryPageByParam(param);
            } else {
                Map params = new HashMap();
                Map countParam = new HashMap();
                // Status mapping: the value "0" adds no status filter, "1" filters on 1, and
                // anything else filters on 0. So "2" or an empty string both select status 0.
                if (!"0".equals(status)) {
                    if ("1".equals(status)) {
                        params.put("status", 1);
                        countParam.put("status", 1);
                    } else {
                        params.put("status", 0);
                        countParam.put("status", 0);
                    }
                }

                // The operator value 全部用户 means all users, so it leaves the operator filter off,
                // just as a missing operator does.
                if (operator != null && !"全部用户".equals(operator)) {
                    params.put("operator", operator);
                    countParam.put("operator", operator);
                }
                // These are null checks only. An empty start or end string is still put into both
                // maps, because the one-day bump above skips empty values and leaves them
                // unchanged.
                if (start != null) {
                    params.put("start", start);
                    countParam.put("start", start);
                }
                if (end != null) {
                    params.put("end", end);
                    countParam.put("end", end);
                }
                if (name != null) {
                    params.put("name", name);
                    countParam.put("name", name);
                }

                // Paging keys go only into params. companyId is added to both maps so that the
                // count and the page are always limited to the same company.
                params.put("startNum", startNum);
                params.put("limit", pageSize);
                params.put("companyId", companyId);

                countParam.put("companyId", companyId);

                total = templateService.countByParams(countParam);
                data = templateService.queryPageByParam(params);
            }

            result.put("state", "success");
            // Rows are copied one by one into a JSONArray for the data field. An empty list gives
            // an empty array, and the success path still reports count from the separate count
            // call.
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }
            result.put("data", dataArray);
            result.put("count", total);
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            result.put("code", 1);
            result.put("msg", "error");
            result.put("data", null);
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Paged table of the templates designed by the user in ef_userId, rather than all company
     * templates. With no status parameter, a name that parses as an integer is also sent as an id
     * filter. With status present, the date window and name filter are applied. The status value
     * itself is never put into a filter map; only its presence selects the branch.
     */
    @ResponseBody
    @RequestMapping(path = "/listTemplates", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object listTemplates(String name, Integer page, Integer limit, HttpServletRequest request,
                                HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String status = request.getParameter("status");
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            String efUserIdStr = request.getParameter("ef_userId");
            // Only ef_userId is needed here. A missing value throws NumberFormatException and
            // produces the error payload.
            int userId = Integer.parseInt(efUserIdStr);

            // 结束日期加1天
            if (end != null && !end.equals("")) {
                Calendar c = Calendar.getInstance();
                Date date = null;
                try {
                    date = new SimpleDateFormat("yy-MM-dd").parse(end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.setTime(date);
                int day = c.get(Calendar.DATE);
                c.set(Calendar.DATE, day + 1);

                end = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            }

            // Offset from the limit parameter. For example, page 2 with limit 15 gives (2 - 1) *
            // 15 = 15.
            int startNum = (page - 1) * limit;
            List<Template> data;
            int total;

            if (status == null) {
                Map param = new HashMap();
                param.put("startNum", startNum);
                param.put("limit", limit);
                param.put("name", name);
                // Checks whether name is numeric. For name "42", parseInt succeeds, flag becomes
                // true, and id 42 is added alongside name "42". For "sales" or a null name,
                // parseInt throws and only name is sent.
                boolean flag = false;
                try {
                    int id = Integer.parseInt(name);
                    flag = true;
                } catch (Exception e) {
                    flag = false;
                }
                if (flag)
                    param.put("id", Integer.parseInt(name));
                param.put("userId", userId);

                // The count map receives only name and userId, without the numeric id or the
                // paging keys.
                Map countParam = new HashMap();
                countParam.put("name", name);
                countParam.put("userId", userId);

                total = templateService.countByDesignerId(countParam);
                data = templateService.queryPageByDesignerId(param);
            } else {
                Map params = new HashMap();
                Map countParam = new HashMap();

                // In this branch, start and end go only into the page query's map, and countParam
                // holds name and userId.
                if (start != null) {
                    params.put("start", start);
                }
                if (end != null) {
                    params.put("end", end);
                }
                if (name != null) {
                    params.put("name", name);
                    countParam.put("name", name);
                }

                params.put("startNum", startNum);
                params.put("limit", limit);
                params.put("userId", userId);

                countParam.put("userId", userId);

                // Counting uses countByDesignerId, the same designer-scoped service call as in the
                // branch without status.
                total = templateService.countByDesignerId(countParam);
                data = templateService.queryPageByDesignerId(params);
            }

            result.put("state", "success");
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }
            result.put("data", dataArray);
            result.put("count", total);
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 1);
            result.put("msg", "error");
            result.put("data", null);
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Same request handling and filters as /listTemplates, but the rows come from
     * queryPageByDesignerIdWithCount as TemplateWithCount objects. total still comes from
     * countByDesignerId, so only the row type differs between the two endpoints.
     */
    @ResponseBody
    @RequestMapping(path = "/listTemplatesWC", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object listTemplatesWC(String name, Integer page, Integer limit, HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String status = request.getParameter("status");
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            String efUserIdStr = request.getParameter("ef_userId");
            int userId = Integer.parseInt(efUserIdStr);

            // 结束日期加1天
            if (end != null && !end.equals("")) {
                Calendar c = Calendar.getInstance();
                Date date = null;
                try {
                    date = new SimpleDateFormat("yy-MM-dd").parse(end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.setTime(date);
                int day = c.get(Calendar.DATE);
                c.set(Calendar.DATE, day + 1);
                end = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            }

            int startNum = (page - 1) * limit;
            // The JSON serialisation of TemplateWithCount decides which extra fields the client
            // receives for each row.
            List<TemplateWithCount> data;
            int total;

            if (status == null) {
                Map param = new HashMap();
                param.put("startNum", startNum);
                param.put("limit", limit);
                param.put("name", name);
                boolean flag = false;
                try {
                    // Same numeric-name check as in /listTemplates: a purely numeric search also
                    // becomes an id filter in the page query.
                    int id = Integer.parseInt(name);
                    flag = true;
                } catch (Exception e) {
                    flag = false;
                }
                if (flag)
                    param.put("id", Integer.parseInt(name));
                param.put("userId", userId);

                Map countParam = new HashMap();
                countParam.put("name", name);
                countParam.put("userId", userId);

                total = templateService.countByDesignerId(countParam);
                data = templateService.queryPageByDesignerIdWithCount(param);
            } else {
                Map params = new HashMap();
                Map countParam = new HashMap();

                if (start != null) {
                    params.put("start", start);
                }
                if (end != null) {
                    params.put("end", end);
                }
                if (name != null) {
                    params.put("name", name);
                    countParam.put("name", name);
                }

                params.put("startNum", startNum);
                params.put("limit", limit);
                params.put("userId", userId);

                countParam.put("userId", userId);

                total = templateService.countByDesignerId(countParam);
                data = templateService.queryPageByDesignerIdWithCount(params);
            }

            result.put("state", "success");
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }
            result.put("data", dataArray);
            result.put("count", total);
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 1);
            result.put("msg", "error");
            result.put("data", null);
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Lists the templates the viewing user in ef_userId may open, fixed to client type "01" and
     * status 1, under the key res. On any failure, only state failed is returned, with no message.
     */
    @ResponseBody
    @RequestMapping(path = "/listByViewUser", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object listByViewUser(HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String efUserIdStr = request.getParameter("ef_userId");
            int userId = Integer.parseInt(efUserIdStr);
            Map param = new HashMap();
            param.put("userId", userId);
            param.put("clientType", "01");
            param.put("status", 1);

            List<Template> templateList = templateService.getTemplateByViewUserId(param);

            result.put("state", "success");
            result.put("res", templateList);
        } catch (Exception e) {
            result.put("state", "failed");
        }

        return result;
    }

    /**
     * Creates a combined report from the JSON body. The owner is always replaced by the ef_userId
     * parameter. Any exception, including a bad ef_userId, returns failed with a fixed message and
     * no exception detail.
     */
    @ResponseBody
    @RequestMapping(path = "/saveCombine", method = { RequestMethod.GET,RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object saveCombine(@RequestBody SysCombineTemplates sysCombineTemplates, Integer page, Integer limit, HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String efUserIdStr = request.getParameter("ef_userId");
            int userId = Integer.parseInt(efUserIdStr);
            // Overwrites any userId the body carried before the insert, so the record always
            // belongs to the caller named in the request.
            sysCombineTemplates.setUserId(userId);
            sysCombineTemplatesMapper.save(sysCombineTemplates);

            result.put("state", "success");
            result.put("message", "保存成功");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "保存失败");
        }

        return result;
    }

    /**
     * Updates a combined report from the JSON body, again forcing userId to ef_userId. Which row
     * changes depends on the id in the body as the mapper reads it.
     */
    @ResponseBody
    @RequestMapping(path = "/updateCombine", method = { RequestMethod.GET,RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object updateCombine(@RequestBody SysCombineTemplates sysCombineTemplates, HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String efUserIdStr = request.getParameter("ef_userId");
            int userId = Integer.parseInt(efUserIdStr);
            sysCombineTemplates.setUserId(userId);
            sysCombineTemplatesMapper.update(sysCombineTemplates);

            result.put("state", "success");
            result.put("message", "保存成功");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "保存失败");
        }

        return result;
    }

    /**
     * Deletes one combined report by the combineId parameter. A missing or non-numeric value fails
     * parsing and returns failed without calling the mapper.
     */
    @ResponseBody
    @RequestMapping(path = "/delCombine", method = { RequestMethod.GET,RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object delCombine(HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            int id = Integer.parseInt(request.getParameter("combineId"));
            sysCombineTemplatesMapper.delete(id);

            result.put("state", "success");
            result.put("message", "删除成功");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "删除失败");
        }

        return result;
    }

    /**
     * Paged table of the caller's combined reports. The name search is passed under the key cname,
     * and the count call receives the same map as the list call, paging keys included.
     */
    @ResponseBody
    @RequestMapping(path = "/listCombine", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object listCombine(String name, Integer page, Integer limit, HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String efUserIdStr = request.getParameter("ef_userId");
            int userId = Integer.parseInt(efUserIdStr);

            // Offset as in the other list endpoints, for example page 1 with limit 10 gives 0. A
            // missing page or limit throws on unboxing and returns the error payload.
            int startNum = (page - 1) * limit;

            Map param = new HashMap();
            param.put("startNum", startNum);
            param.put("limit", limit);
            if (name != null) {
                param.put("cname", name);
            }
            param.put("userId", userId);

            int total = sysCombineTemplatesMapper.count(param);
            List<SysCombineTemplates> data = sysCombineTemplatesMapper.list(param);

            result.put("state", "success");
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }
            result.put("data", dataArray);
            result.put("count", total);
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", 1);
            result.put("msg", "error");
            result.put("data", null);
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Reconciles the database with the .cel files in <classpath>/cel/<companyId>/<userId>: rows
     * whose file is missing are deleted, and files without a row are inserted with default
     * settings. For example, files a.cel, c.cel and view_b.cel with rows a and d lead to deleting
     * d and inserting c, while view_b is neither inserted nor deleted.
     */
    @ResponseBody
    @RequestMapping(path = "/synTemplate", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object synTemplate(HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();

        try {
            String companyIdStr = request.getParameter("ef_companyId");
            String efUserIdStr = request.getParameter("ef_userId");
            int companyId = Integer.parseInt(companyIdStr);
            int userId = Integer.parseInt(efUserIdStr);

            // This endpoint builds its folder from the cached classpath root plus a cel folder,
            // not from the celpath value used by upload, delete and download.
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();

            String celPath = classDir + File.separator + "cel" + File.separator + companyId + File.separator + userId;

            List<Template> templates = templateService.listTemplateByDesignUserId(userId);

            Map<String, Template> templateMap = new HashMap<String, Template>();

            // Map from template name to row. Only its keys are consulted, so duplicate names
            // collapse into one entry without changing the outcome.
            for (int i = 0; i < templates.size(); i++) {
                Template template = templates.get(i);
                templateMap.put(template.getName(), template);
            }

            List<String> templateNames = new ArrayList<>();

            File celDir = new File(celPath);

            List<String> existTemplates = new ArrayList<>(); // 目录中存在但库中没有的模板
            List<Integer> notExistTemplateIds = new ArrayList<>(); // 文件不存在的模板id

            // If the folder does not exist, templateNames stays empty and the pass below marks
            // every one of this designer's rows for deletion.
            if (celDir.exists() && celDir.isDirectory()) {
                // listFiles returns null for a path that is not a directory or on an I/O error.
                // The condition above rules out the missing-folder and non-directory cases.
                File[] cels = celDir.listFiles();
                for (int i = 0; i < cels.length; i++) {
                    File cel = cels[i];
                    String celName = cel.getName();

                    // The template name is the text before the first dot, so report.v2.cel yields
                    // report, and a file without a dot keeps its whole name.
                    String[] celArr = celName.split("\\.");
                    String templateName = celArr[0];

                    // Every file name, view_ ones included, is recorded before the skips below.
                    // This way a view_ file still keeps a row of the same name from being deleted.
                    templateNames.add(templateName);

                    // Files whose name starts with view_ never become new rows.
                    if (templateName.startsWith("view_")) {
                        continue;
                    }

                    if (templateMap.containsKey(templateName)) {
                        continue;
                    }

                    existTemplates.add(templateName);
                }
            }

            // Reverse pass: a row survives only if some file produced exactly its name.
            for (int i = 0; i < templates.size(); i++) {
                Template template = templates.get(i);
                String templateName = template.getName();
                if (templateNames.contains(templateName)) {
                    continue;
                }

                notExistTemplateIds.add(template.getId());
            }

            // Deletion runs before the inserts, and each service call is made only when its list
            // is non-empty.
            if (notExistTemplateIds.size() > 0) {
                templateService.deleteBatchTemplate(notExistTemplateIds);
            }

            List<Template> updateTemplates = new ArrayList<>();

            for (int i = 0; i < existTemplates.size(); i++) {
                // New rows get these defaults: path is name + ".cel", client type "01", enabled,
                // isOpen N, type 0, and the current time as createTime.
                Template template = new Template();
                template.setName(existTemplates.get(i));
                template.setUserId(userId);
                template.setPath(existTemplates.get(i) + ".cel");
                template.setClientType("01");
                template.setStatus(true);
                template.setIsOpen("N");
                template.setTypeId(0);
                template.setCreateTime(sdf.format(new Date()));
                updateTemplates.add(template);
            }

            if (updateTemplates.size() > 0) {
                templateService.batchInsert(updateTemplates);
            }

            result.put("state", "success");
            result.put("message", "同步模板成功");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", "同步模板失败");
        }

        return result;
    }

    /**
     * Returns a two-level tree for choosing a template. It has one fixed root titled 选择模板 with id
     * 0, and every company template sits beneath it as a flat child with pId 0. An empty or null
     * list returns state nodata instead of an empty tree.
     */
    @ResponseBody
    @RequestMapping(path = "/getTempTreeByCompany", method = RequestMethod.GET)
    public Object GetTempTreeByCompany(HttpServletRequest request){
        JSONObject result = new JSONObject();
        try {
            String companyIdStr = request.getParameter("ef_companyId");
            String userIdStr = request.getParameter("ef_userId");
            // A missing or non-numeric ef_companyId or ef_userId throws here and gives state
            // failed with data null.
            int companyId = Integer.parseInt(companyIdStr);
            int userId = Integer.parseInt(userIdStr);

            Map<String, Object> param = new HashMap<>();
            param.put("companyId", companyId);
            
            List<Template> list = templateService.GetTempTreeByCompany(param);
            if (list != null && list.size() > 0) {
                JSONArray menuarray = new JSONArray();
                JSONObject rootObject = new JSONObject();
                rootObject.put("title", "选择模板");
                rootObject.put("id", 0);
                rootObject.put("pId", 0);
                rootObject.put("template_order", 0);
                rootObject.put("name", "选择模板");
                rootObject.put("icon", "fa fa-folder-o");
                rootObject.put("isParent", true);
                rootObject.put("isRoot", true);
                rootObject.put("type", "dir");
                JSONArray childrensAry = new JSONArray();
                // Each child keeps its template_order so the client can sort, and type temp marks
                // it as a template rather than the dir root.
                for(Template entity: list){
                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", entity.getTemplate_order());
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", "");
                    obj.put("target", "");
                    childrensAry.add(obj);
                }
                
                rootObject.put("children", childrensAry);
                menuarray.add(rootObject);

                result.put("state", "success");
                result.put("data", menuarray);
            } else {
                result.put("state", "nodata");
                result.put("message", "无数据");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("data", null);
            result.put("message", "有错误");
        }

        return result;
    }

    /**
     * Variant of /list that takes the page size from limit and adds the numeric-name id check in
     * the branch without status. In the status branch, start and end go only into params, and the
     * count call is given params itself. So the count query receives every key the page query
     * gets, including startNum and limit.
     */
    @ResponseBody
    @RequestMapping(path = "/list2", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object queryAll2(String name, Integer page, Integer limit, HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        try {
            String status = request.getParameter("status");
            String operator = request.getParameter("operator");
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            String companyIdStr = request.getParameter("ef_companyId");
            int companyId = Integer.parseInt(companyIdStr);
           
            // 结束日期加1天
            if (end != null && !end.equals("")) {
                Calendar c = Calendar.getInstance();
                Date date = null;
                try {
                    date = new SimpleDateFormat("yy-MM-dd").parse(end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c.setTime(date);
                int day = c.get(Calendar.DATE);
                c.set(Calendar.DATE, day + 1);

                end = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            }

            int startNum = (page - 1) * limit;
            List<Template> data;
            int total;

            if (status == null) {
                Map param = new HashMap();
                param.put("startNum", startNum);
                param.put("limit", limit);
                param.put("name", name);
                param.put("companyId", companyId);

                Map countParam = new HashMap();
                countParam.put("name", name);
                countParam.put("companyId", companyId);
                // Numeric check as in /listTemplates. For example, name "15" adds id 15 to param
                // only, after countParam has already been built.
                boolean flag = false;
                try {
                    int id = Integer.parseInt(name);
                    flag = true;
                } catch (Exception e) {
                    flag = false;
                }
                if (flag)
                    param.put("id", Integer.parseInt(name));

                total = templateService.countByParams(countParam);
                data = templateService.queryPageByParam(param);
            } else {
                Map params = new HashMap();
                Map countParam = new HashMap();
                if (!"0".equals(status)) {
                    if ("1".equals(status)) {
                        params.put("status", 1);
                        countParam.put("status", 1);
                    } else {
                        params.put("status", 0);
                        countParam.put("status", 0);
                    }
                }
                if (operator != null && !"全部用户".equals(operator)) {
                    params.put("operator", operator);
                    countParam.put("operator", operator);
                }
                if (start != null) {
                    params.put("start", start);
                }
                if (end != null) {
                    params.put("end", end);
                }
                if (name != null) {
                    params.put("name", name);
                    countParam.put("name", name);
                }
                params.put("startNum", startNum);
                params.put("limit", limit);
                params.put("companyId", companyId);
                countParam.put("companyId", companyId);

                total = templateService.countByParams(params);
                data = templateService.queryPageByParam(params);
            }

            result.put("state", "success");
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }
            result.put("data", dataArray);
            result.put("count", total);
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            result.put("code", 1);
            result.put("msg", "error");
            result.put("data", null);
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Returns the service's operator users for ef_companyId directly as a JSON array. There is no
     * try/catch, so a missing company id sends NumberFormatException to the framework instead of
     * returning a state field.
     */
    @ResponseBody
    @RequestMapping(path = "/getOperators", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public List<User> getOperators(HttpServletRequest request) {
        int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

        return templateService.getOperators(companyId);
    }

    /**
     * Returns one template plus the ids of the roles linked to it, in the order of the
     * role-template relation rows. Any exception becomes failed, with the exception text appended
     * to the message.
     */
    @ResponseBody
    @RequestMapping(path = "/get/{id}", method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
    public Object load(@PathVariable(value = "id") Integer id) {
        JSONObject result = new JSONObject();
        try {
            Template template = templateService.load(id);

            List<RoleTemplateRel> roles = roleTemplateRelMapper.loadByTemplateId(id);

            List<Integer> roleIds = new ArrayList<>();

            for (int i = 0; i < roles.size(); i++) {
                RoleTemplateRel role = roles.get(i);
                roleIds.add(role.getRoleId());
            }

            result.put("state", "success");
            result.put("template", template);
            result.put("roles", roleIds);
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "获取模板数据失败,失败原因:" + e.getMessage());
        }

        return result;
    }

    /**
     * Applies an edited template and its roles. The template arrives as a JSON string, and roleId
     * is a raw string handed to modify unchanged. The order is cache cleanup, then the audit log,
     * then modify, so a log row exists even when modify throws.
     */
    @ResponseBody
    @RequestMapping(path = "/update", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public JSONObject update(@RequestParam(name = "template", required = true) String template,
                             @RequestParam(name = "roleId", required = true) String roleIds, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            Template tpl = JSON.parseObject(template, Template.class);
            // Switching caching off (isCache N) first removes this template's cache rows. If the
            // JSON has no isCache, getIsCache returns null and equals throws, so the update fails
            // before anything is written.
            if (tpl.getIsCache().equals("N")){
                sysTemplateCacheService.deleteByTemplateId(tpl.getId());
            }
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            String account = request.getParameter("ef_account");
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            String company = request.getParameter("ef_companyName");

            // Audit entry built from the request's ef_ parameters. Its module text is 修改模板:
            // followed by the template name, with the current time from the shared formatter.
            SysLog sysLog = new SysLog();
            sysLog.setUserId(userId);

            sysLog.setCompanyId(companyId);
            sysLog.setUserName(account);
            sysLog.setCompany(company);
            sysLog.setModule("修改模板:" + tpl.getName());
            sysLog.setOperationTime(sdf.format(new Date()));
            sysLogService.saveLog(sysLog);

            templateService.modify(tpl, roleIds);

            result.put("state", "success");
            result.put("message", "修改成功");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "修改失败,失败原因:" + e.getMessage());
        }

        return result;
    }

    /**
     * Deletes one template unless scheduled tasks still reference it. On the delete path, the
     * database row goes first, then an audit log row, then the file in
     * celpath/<companyId>/<ef_userId>. The file is found by the name parameter exactly as sent. If
     * that name leaves the folder, inside throws and the response is failed, although the row and
     * log were already written.
     */
    @ResponseBody
    @RequestMapping(path = "/del", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public JSONObject doRemove(@RequestParam(name = "id") Integer id, @RequestParam(name = "name") String name,
                               HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // Refuses to delete a template used by scheduled tasks: any positive count returns
            // failed and leaves the row, the log and the file untouched.
            int count = templateService.countTaskByTemplateId(id);
            if (count > 0) {
                String text = "该模板存在定时任务,无法删除";
                result.put("state", "failed");
                result.put("message", text);
            } else {
                templateService.remove(id);
                int userId = Integer.parseInt(request.getParameter("ef_userId"));
                int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
                String account = request.getParameter("ef_account");
                String company = request.getParameter("ef_companyName");

                SysLog sysLog = new SysLog();
                sysLog.setUserId(userId);
                sysLog.setModule("删除模板:" + name);
                sysLog.setUserName(account);
                sysLog.setCompany(company);
                sysLog.setCompanyId(companyId);
                sysLog.setOperationTime(sdf.format(new Date()));
                sysLogService.saveLog(sysLog);

                // 删除文件
                String parent = CacheManager.getInstance().getCacheDataByKeyStr("celpath");

                // The folder is built from the caller's own ids, so only a file in the caller's
                // folder can be removed by this endpoint.
                parent += File.separator + companyId + File.separator + userId;

                File file = inside(parent, name);

                // A missing file is not an error; the response is success once the row and log are
                // handled.
                if (file.exists()) {
                    file.delete();
                }

                result.put("state", "success");
                result.put("message", "删除成功");

            }

        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "删除失败,失败原因:" + e.getMessage());
        }

        return result;
    }

    /**
     * Deletes every template id in the comma-separated id parameter, one at a time. For each id it
     * loads the row to get the name, removes the row, writes an audit entry, then deletes
     * <name>.cel from the caller's folder. Processing stops at the first exception, and ids after
     * it are not attempted.
     */
    @ResponseBody
    @RequestMapping(path = "/batchDelete", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public JSONObject batchDelete(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            String idStr = request.getParameter("id");
            // A missing id parameter throws on split. An empty element, as in "3,,4", throws when
            // parsed and stops the loop at that point.
            String[] ids = idStr.split(",");
            for (int i = 0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i]);
                Template template = templateService.load(id);
                String name = template.getName();
                templateService.remove(id);
                // The caller's ids are read again on every pass; they are the same request values
                // each time.
                int userId = Integer.parseInt(request.getParameter("ef_userId"));
                int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
                String account = request.getParameter("ef_account");
                String company = request.getParameter("ef_companyName");

                SysLog sysLog = new SysLog();
                sysLog.setUserId(userId);
                sysLog.setModule("删除模板:" + name);
                sysLog.setUserName(account);
                sysLog.setCompany(company);
                sysLog.setCompanyId(companyId);
                sysLog.setOperationTime(sdf.format(new Date()));
                sysLogService.saveLog(sysLog);

                // 删除文件
                String parent = CacheManager.getInstance().getCacheDataByKeyStr("celpath");

                parent += File.separator + companyId + File.separator + userId;

                File file = new File(parent, name + ".cel");

                if (file.exists()) {
                    file.delete();
                }
            }

            result.put("state", "success");
            result.put("message", "删除成功");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "删除失败,失败原因:" + e.getMessage());
        }

        return result;
    }

    /**
     * Streams a zip of the selected templates' .cel files. Each file is taken from
     * celpath/<companyId>/<owner userId of that template>. The zip itself is written to the
     * caller's folder under a millisecond timestamp name and deleted after sending. Every
     * exception is swallowed, leaving an empty or partial response with no error text.
     */
    @RequestMapping(path = "/batchDownload", method = RequestMethod.GET)
    public void batchDownload(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            String idStr = request.getParameter("id");
            String[] ids = idStr.split(",");

            String parent = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            parent += File.separator + companyId + File.separator + userId;

            List<String> pathList = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i]);
                Template template = templateService.load(id);
                String name = template.getName();

                // The owner comes from the template row, not from the request, so the path follows
                // whoever designed that template.
                String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath") + File.separator + companyId + File.separator + template.getUserId() + File.separator + name + ".cel";

                pathList.add(celPath);
            }

            // The millisecond timestamp gives each request its own zip name unless two requests by
            // the same user start in the same millisecond.
            String zipFilePath = parent + File.separator + System.currentTimeMillis() + ".zip";

            // 压缩文件
            ZipUtil.compress(pathList, zipFilePath, false);

            response.setContentType("application/octet-stream");
            // The bytes of the Chinese file name in the platform default charset are re-read as
            // ISO-8859-1, so each byte passes into the header unchanged. How those bytes are
            // displayed is left to the browser.
            response.setHeader("Content-Disposition", "attachment; filename=" + new String("下载模板".getBytes(), "ISO8859-1") + ".zip");
            String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String filePath = celPath + File.separator + companyId + File.separator + userId;

            File file = new File(zipFilePath);
            // If compression produced no file, nothing is streamed and the client receives only
            // the headers.
            if (file.exists()) {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                ServletOutputStream os = response.getOutputStream();
                IOUtils.copy(is, os);
                os.flush();

                os.close();
                is.close();

                // The temporary zip is removed only after a complete copy. An exception while
                // streaming jumps to the catch and leaves the zip on disk.
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends one template's .cel file as an attachment named after the template. The folder uses
     * the caller's ef_companyId together with the template owner's userId. Only
     * FileNotFoundException and IOException are caught and printed; a missing company id or an
     * unknown template raises a runtime exception to the framework.
     */
    @RequestMapping(path = "/down", method = RequestMethod.GET)
    public void doDownload(@RequestParam(name = "id") int id, HttpServletResponse resp, HttpServletRequest request) {
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            Template template = templateService.load(id);
            int userId = template.getUserId();
            resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment; filename=" + new String(template.getName().getBytes(), "ISO8859-1") + ".cel");
            String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String filePath = celPath + File.separator + companyId + File.separator + userId;
            File file = new File(filePath, template.getName() + ".cel");
            // When the file is absent, the response carries the headers but no body.
            if (file.exists()) {

                InputStream is = new BufferedInputStream(new FileInputStream(file));
                ServletOutputStream os = resp.getOutputStream();

                IOUtils.copy(is, os);
                os.flush();

                os.close();
                is.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a new ordering. The body is an array of templates whose order values are written in
     * one batch. state is success only when the service reports a positive number of updated rows.
     * Exceptions are not caught here because the method declares throws Exception.
     */
    @ResponseBody
    @RequestMapping(path = "/saveNewOrder", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object saveNewOrder(@RequestBody Template[] templates) throws Exception {
        List<Template> data = Arrays.asList(templates);

        int result = templateService.updateBatchTemplateOrder(data);

        JSONObject object = new JSONObject();
        if (result > 0) {
            object.put("state", "success");
        } else {
            object.put("state", "failed");
        }

        return object;
    }

    /**
     * Bulk-edits status, type and client type for each id in the comma-separated id list, and
     * pairs every template with every role in roleId. For example, id "3,4" and roleId "1,2" give
     * two template updates and four relations (1-3, 2-3, 1-4, 2-4), passed to the service
     * together.
     */
    @ResponseBody
    @RequestMapping(path = "/batchUpdate", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object batchUpdate(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            String id = request.getParameter("id");
            String status = request.getParameter("status");
            String typeId = request.getParameter("typeId");
            String roleId = request.getParameter("roleId");
            String clientType = request.getParameter("clientType");

            String[] ids = id.split(",");
            String[] roleIds = roleId.split(",");

            List<Template> updateTemplates = new ArrayList<>();
            List<RoleTemplateRel> updateRoles = new ArrayList<>();

            for (int i = 0; i < ids.length; i++) {
                Template template = new Template();
                String templateId = ids[i];
                template.setId(Integer.parseInt(templateId));
                // status "1" enables the template; any other value, including a missing one,
                // disables it.
                template.setStatus("1".equals(status));
                // typeId is required: parseInt on a missing value throws, and the whole batch
                // fails before the service is called.
                template.setTypeId(Integer.parseInt(typeId));
                template.setClientType(clientType);

                updateTemplates.add(template);

                for (int j = 0; j < roleIds.length; j++) {
                    RoleTemplateRel roleTemplateRel = new RoleTemplateRel();
                    roleTemplateRel.setRoleId(Integer.parseInt(roleIds[j]));
                    roleTemplateRel.setTplId(Integer.parseInt(templateId));

                    updateRoles.add(roleTemplateRel);
                }
            }

            templateService.updateBatch(updateTemplates, updateRoles);

            result.put("state", "success");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Like /batchUpdate, but ids come from tempIds and the fields changed are status, isOpen,
     * isCache, cacheTime and client type, stored as the raw strings sent. No type is set on these
     * objects. The same ids-by-roles cross product is sent to updateTemplateById.
     */
    @ResponseBody
    @RequestMapping(path = "/batchUpdateNew", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object batchUpdateNew(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            String id = request.getParameter("tempIds");
            String status = request.getParameter("status");
            String isOpen = request.getParameter("isOpen");
            String isCache = request.getParameter("isCache");
            String cacheTime = request.getParameter("cacheTime");
            String clientType = request.getParameter("clientType");
            String roleId = request.getParameter("roleId");

            String[] ids = id.split(",");
            String[] roleIds = roleId.split(",");

            List<Template> updateTemplates = new ArrayList<>();
            List<RoleTemplateRel> updateRoles = new ArrayList<>();

            for (int i = 0; i < ids.length; i++) {
                Template template = new Template();
                String templateId = ids[i];
                template.setId(Integer.parseInt(templateId));
                template.setStatus("1".equals(status));
                template.setClientType(clientType);
                template.setIsOpen(isOpen);
                template.setIsCache(isCache);
                template.setCacheTime(cacheTime);
                updateTemplates.add(template);

                for (int j = 0; j < roleIds.length; j++) {
                    RoleTemplateRel roleTemplateRel = new RoleTemplateRel();
                    roleTemplateRel.setRoleId(Integer.parseInt(roleIds[j]));
                    roleTemplateRel.setTplId(Integer.parseInt(templateId));

                    updateRoles.add(roleTemplateRel);
                }
            }

            templateService.updateTemplateById(updateTemplates, updateRoles);

            result.put("state", "success");
            result.put("message", "批量更新成功");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Sets or clears the display number of one template. An empty templateNum and a missing one
     * both end up as null, which clears the number. Any other text is stored exactly as sent.
     */
    @ResponseBody
    @RequestMapping(path = "/updateTemplateNumber", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public Object updateTemplateNumber(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            String id = request.getParameter("id");
            String templateNum = request.getParameter("templateNum");

            Template template = new Template();
            template.setId(Integer.parseInt(id));
            if ("".equals(templateNum)) {
                template.setTemplate_num(null);
            } else {
                template.setTemplate_num(templateNum);
            }

            templateService.updateTemplateNumber(template);

            result.put("state", "success");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Looks up a template name by its number. Any exception returns an empty string, the same kind
     * of response as a successful lookup.
     */
    @RequestMapping(value = "/getTempateNameByNum", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String getTemplateNameByNum(HttpServletRequest request) {
        String number = request.getParameter("num");
        try {
            return templateService.getTemplateNameByNumber(number);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stages several uploaded .cel files in celpath/temp/<ef_userId> for a later /batchUploadFile
     * call. Empty parts are skipped, and name ends up as the last non-empty file's original name,
     * echoed in message and fileName. An exception stops the loop, and files already written stay
     * in the staging folder.
     */
    @ResponseBody
    @RequestMapping(value = "/uploadCels")
    public JSONObject uploadCels(@RequestParam("file") MultipartFile[] files, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String name = null;
        try {

            for (MultipartFile multipartFile : files) {
                if (multipartFile.getSize() > 0) {
                    String filename = multipartFile.getOriginalFilename();
                    name = filename;
                    String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");

                    String tempPath = celPath + File.separator + "temp" + File.separator + request.getParameter("ef_userId");

                    File tempDir = new File(tempPath);
                    // mkdirs creates the whole staging path, including the temp folder, on first
                    // use.
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }

                    // inside rejects original names that point outside the staging folder or into
                    // a subfolder, such as ../x.cel, and that rejection becomes the failed
                    // response.
                    File file = inside(tempPath, filename);
                    // transferTo replaces a staged file that already has the same name.
                    multipartFile.transferTo(file);

                }
            }

            result.put("state", "success");
            result.put("message", name + "上传成功");
            result.put("fileName", name);
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", name + "上传失败");
        }

        return result;
    }

    /**
     * Single-file form of /uploadCels, with the same staging folder and name checks. A zero-length
     * file still reports success, with a null name in the message.
     */
    @ResponseBody
    @RequestMapping(value = "/uploadCel")
    public JSONObject uploadCel(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String name = null;
        try {
            if (file.getSize() > 0) {
                String filename = file.getOriginalFilename();
                name = filename;
                String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");

                String tempPath = celPath + File.separator + "temp" + File.separator + request.getParameter("ef_userId");

                File tempDir = new File(tempPath);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }

                File newFile = inside(tempPath, filename);
                file.transferTo(newFile);
            }

            result.put("state", "success");
            result.put("message", name + "上传成功");
            result.put("fileName", name);
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", name + "上传失败");
        }

        return result;
    }

    /**
     * Registers templates whose files were staged by /uploadTemplateCel. The owner is the designer
     * of the first template's type, and files are copied from <classpath>/tempCel/<ef_userId> into
     * celpath/<companyId>/<owner>. If any name already has a .cel file there, nothing is copied or
     * saved and the clashing names are returned in data.
     */
    @ResponseBody
    @RequestMapping(path = "/batchSave", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object batchSave(@RequestParam(name = "template", required = true) String tpls, @RequestParam(name = "roleId", required = true) String roleIds, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            List<Template> templates = JSON.parseArray(tpls, Template.class);

            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            int userId = Integer.parseInt(request.getParameter("ef_userId"));

            // An empty array fails here with an index exception and the failed response. All
            // templates in the batch go to the folder of this first type's owner.
            int typeId = templates.get(0).getTypeId();
            TemplateType templateType = templateTypeService.load(typeId);
            int designUserId = templateType.getUserId();

            String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String classPath = CacheManager.getInstance().getCacheDataByKeyStr("classpath");
            String dirPath = celPath + File.separator + companyId + File.separator + designUserId;
            File dir = new File(dirPath);
            // mkdirs ensures the folder exists, so listFiles below returns an array for a
            // brand-new designer folder.
            dir.mkdirs();

            File[] files = dir.listFiles();

            List<String> fileNames = new ArrayList<>();
            List<String> repeatNames = new ArrayList<>();

            for (int i = 0; i < files.length; i++) {
                fileNames.add(files[i].getName());
            }
            for (int i = 0; i < templates.size(); i++) {
                Template template = templates.get(i);
                // Disk names include the extension, so the template name sales is compared as
                // sales.cel.
                String name = template.getName();
                // 目录中的文件名带.cel后缀
                if (fileNames.contains(name + ".cel")) {
                    repeatNames.add(name);
                }
            }

            if (repeatNames.size() != 0) {
                result.put("state", "failed");
                result.put("message", "有同名的模板,上传失败");
                result.put("data", repeatNames);
            } else {
                for (int i = 0; i < templates.size(); i++) {
                    Template template = templates.get(i);
                    // The owner is overwritten for every template, so an ownership value in the
                    // JSON has no effect.
                    template.setUserId(designUserId);

                    String templateName = template.getName() + ".cel";

                    // Location where /uploadTemplateCel staged the file. If it was never uploaded,
                    // copyFile throws and the loop stops, after earlier iterations have already
                    // copied and called save.
                    String tempCelPath = classPath + File.separator + "tempCel" + File.separator + userId + File.separator + templateName;

                    File templateFile = new File(tempCelPath);

                    String path = template.getName() + ".cel";

                    template.setPath(path);
                    template.setCreateTime(sdf.format(new Date()));

                    // The file copy comes before save, and inside blocks names that would leave
                    // the target folder.
                    FileUtils.copyFile(templateFile, inside(dirPath, path));

                    templateService.save(template, roleIds);
                }

                result.put("state", "success");
                result.put("message", "上传成功");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "上传失败,失败原因:" + e.getMessage());
        }

        return result;
    }

    /**
     * Stages one file under <classpath>/tempCel/<ef_userId> for /batchSave. The folders are made
     * with mkdir one level at a time, tempCel and then the user folder, so the classpath root must
     * already exist.
     */
    @ResponseBody
    @RequestMapping(value = "/uploadTemplateCel")
    public JSONObject uploadTemplateCel(@RequestParam("file") MultipartFile file, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String name = null;
        try {
            // userId is parsed first, so a missing ef_userId fails before anything is written.
            int userId = Integer.parseInt(request.getParameter("ef_userId"));

            if (file.getSize() > 0) {
                String filename = file.getOriginalFilename();
                name = filename;

                String classPath = CacheManager.getInstance().getCacheDataByKeyStr("classpath");

                String tempCelPath = classPath + File.separator + "tempCel";

                File tempDir = new File(tempCelPath);
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                }

                File userDir = new File(tempCelPath + File.separator + userId);
                if (!userDir.exists()) {
                    userDir.mkdir();
                }

                File newFile = inside(userDir.getPath(), filename);
                file.transferTo(newFile);
            }

            result.put("state", "success");
            result.put("message", name + "上传成功");
            result.put("fileName", name);
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", name + "上传失败");
        }

        return result;
    }

    /**
     * Moves staged files from celpath/temp/<ef_userId> into celpath/<companyId>/<ef_userId>. It
     * creates a template row for each moved file with the requested status, type and client type,
     * links each new template to every role id, and finally empties and removes the staging
     * folder. The name parameter lists the full file names, extension included, that the client
     * wants kept.
     */
    @ResponseBody
    @RequestMapping(path = "/batchUploadFile", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object batchUploadFile(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();

        String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");

        try {
            String status = request.getParameter("status");
            String typeId = request.getParameter("typeId");
            String roleId = request.getParameter("roleId");
            String clientType = request.getParameter("clientType");
            String name = request.getParameter("name");

            String[] celNames = name.split(",");
            List<String> curTemplates = new ArrayList<>();
            for (int i = 0; i < celNames.length; i++) {
                curTemplates.add(celNames[i]);
            }

            // The user row supplies both the id and companyId, so the target folder follows the
            // stored company rather than an ef_companyId parameter.
            User user = userService.loadById(Integer.parseInt(request.getParameter("ef_userId")));

            String tempPath = celPath + File.separator + "temp" + File.separator + user.getId();

            File tempDir = new File(tempPath);

            File celDir = new File(celPath + File.separator + user.getCompanyId() + File.separator + user.getId());
            // mkdirs guarantees the target exists, so listFiles returns an array.
            celDir.mkdirs();

            File[] curCels = celDir.listFiles();

            List<String> curCelNames = new ArrayList<>();
            List<Template> templates = new ArrayList<>();

            for (int i = 0; i < curCels.length; i++) {
                File cel = curCels[i];
                String celName = cel.getName();
                curCelNames.add(celName);
            }

            if (tempDir.exists() && tempDir.isDirectory()) {
                File[] cels = tempDir.listFiles();
                for (int i = 0; i < cels.length; i++) {
                    File cel = cels[i];
                    String celName = cel.getName();
                    // A staged file is discarded when the target already holds a file with the
                    // same name, or when the client did not list it. For example, with staged
                    // a.cel, b.cel and c.cel, a target holding b.cel, and name "a.cel,b.cel", a is
                    // moved while b and c are deleted.
                    if (curCelNames.contains(celName) || !curTemplates.contains(celName)) {
                        cel.delete();
                        continue;
                    }

                    // The name is the part before the first dot, so sales.q1.cel becomes sales,
                    // while path keeps the full file name.
                    String[] names = celName.split("\\.");

                    Template template = new Template();
                    template.setStatus("1".equals(status));
                    template.setTypeId(Integer.parseInt(typeId));
                    template.setClientType(clientType);
                    template.setName(names[0]);
                    template.setPath(celName);
                    template.setUserId(user.getId());
                    template.setCreateTime(sdf.format(new Date()));
                    templates.add(template);

                    // The content is copied through EFFileUtils to the target path, and the staged
                    // file is then deleted.
                    InputStream inputStream = new FileInputStream(cel);
                    String des = celDir + File.separator + celName;
                    EFFileUtils.writeToLocal(des, inputStream);

                    cel.delete();
                }
            }

            String[] roleIds = roleId.split(",");

            // Rows are inserted only after all files have been moved. An exception here leaves the
            // moved files in the target folder without rows.
            templateService.insertTemplatesAndRoles(templates, roleIds);
            
            // Leftovers are removed so the next upload starts from an empty staging folder.
            // Deleting the folder itself only succeeds once it is empty.
            File[] tempFiles = tempDir.listFiles();
            for (int i = 0; i < tempFiles.length; i++) {
                File file = tempFiles[i];
                file.delete();
            }
            tempDir.delete();

            result.put("state", "success");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * Builds the PC side menu from template types. The user's rows, optionally filtered by
     * searchname, are reduced to those that have a template name. The top type of each row's
     * parent chain is found through hasPType. Each top type becomes a folder holding its direct
     * templates followed by its subtype tree from processSonType. The response carries fixed
     * homeInfo and logoInfo blocks and the tree under menuInfo[0].child; any exception is
     * swallowed and whatever was already put is returned.
     */
    @ResponseBody
    @RequestMapping(path = "/getTemplateTreeByUser", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object getTemplateTreeByUser(HttpServletRequest request) {
        // searchname is trimmed. An empty or missing value means no search and selects the
        // unfiltered branches below.
        String tname = "";

        if (request.getParameter("searchname") != null && !request.getParameter("searchname").equals("")) {
            tname = request.getParameter("searchname").trim();
        }

        JSONObject result = new JSONObject(); // 最终结果集合

        try {
            // 1.获取用户token
            String token = request.getParameter("token");

            // 2.初始化值
            // 头部
            JSONObject homeInfo = new JSONObject();
            homeInfo.put("title", "首页");
            homeInfo.put("href", "page/welcome-1.html?t=1");
            result.put("homeInfo", homeInfo);
            // logo
            JSONObject logoInfo = new JSONObject();
            logoInfo.put("title", "星河报表");
            logoInfo.put("image", "images/logo.ico");
            logoInfo.put("href", "");
            result.put("logoInfo", logoInfo);

            JSONArray menuArray = new JSONArray();

            JSONArray dataArray = new JSONArray();
            /**
             * ************模板管理树*********
             */

            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            List<TemplateTreeData> treeDatas = null;

            if (tname.equals("")) {
                treeDatas = templateService.listTemplateByUserId(userId);
            } else {
                Map<String, Object> param = new HashMap<>();
                param.put("userId", userId);
                // The service receives the search text wrapped in % signs. The tree code below
                // also checks each name with contains.
                param.put("name", "%" + tname + "%");
                treeDatas = templateService.listTemplateByUserIdAndName(param);
            }

            // 过滤treeDatas
            List<TemplateTreeData> filterData = new ArrayList<>();

            // Rows without a template name are dropped before any tree work, so only real
            // templates reach the tree.
            for (int i = 0; i < treeDatas.size(); i++) {
                TemplateTreeData data = treeDatas.get(i);
                if (data.getTemplateName() != null)
                    filterData.add(data);
            }

            // 加载pid=0的数据,既根目录的东西
            for (int i = 0; i < filterData.size(); i++) {
                TemplateTreeData templateTreeData = filterData.get(i);
                if (templateTreeData.getTemplatePTypeId() == 0) {
                    JSONObject template = new JSONObject();
                    template.put("id", templateTreeData.getTemplateId());
                    template.put("title", templateTreeData.getTemplateName());
                    dataArray.add(template);
                }
            }

            /**
             * 遍历所有数据, 找到所有顶层的typeId
             */
            List<Integer> allTopTypesId = new ArrayList<>();

            // Collects the distinct top types. For example, if a row's parent type 7 has parent 3
            // and 3 has parent 0, then hasPType(7) recurses to hasPType(3), stores 3 in topPTypeId
            // and returns false. So 3 is added once, however many rows share that chain. hasPType
            // only ever returns false, so every row with a non-zero parent type reaches the
            // contains check.
            for (int i = 0; i < filterData.size(); i++) {
                TemplateTreeData templateTreeData = filterData.get(i);
                int pTypeId = templateTreeData.getTemplatePTypeId();
                // Rows whose parent type is 0 contribute no top type.
                if (pTypeId == 0)
                    continue;
                if (!hasPType(pTypeId)) {
                    // topPTypeId is read right after hasPType set it; another hasPType call in
                    // between would change the value.
                    if (allTopTypesId.contains(topPTypeId)) {
                        continue;
                    }
                    allTopTypesId.add(topPTypeId);
                }
            }

            for (int i = 0; i < allTopTypesId.size(); i++) {
                int pTypeId = allTopTypesId.get(i);

                JSONObject rootObject = new JSONObject();

                // The top type is loaded by id only to label the folder node.
                TemplateType templateType = templateTypeService.load(pTypeId);

                rootObject.put("title", templateType.getName());
                rootObject.put("id", templateType.getId());
                rootObject.put("name", templateType.getName());
                rootObject.put("icon", "fa fa-folder-o");
                rootObject.put("isParent", true);

                JSONArray rootTemplateArray = new JSONArray();
                for (int j = 0; j < filterData.size(); j++) {
                    TemplateTreeData templateTreeData = filterData.get(j);
                    // Direct templates are those whose own type is the top type itself. Deeper
                    // templates are added by processSonType.
                    int pId = templateTreeData.getTemplateTypeId();
                    if (pId == pTypeId) {
                        // In search mode each name is checked again with contains, which is
                        // case-sensitive.
                        if (!tname.equals("")) {
                            if (templateTreeData.getTemplateName().contains(tname)) {
                                // The link opens the report page with the template id and the raw
                                // name in the query string.
                                String openUrl = "/page/report/report.html?id=" + templateTreeData.getTemplateId() +
                                        "&templateName=" + templateTreeData.getTemplateName() + "";

                                JSONObject obj = new JSONObject();
                                obj.put("title", templateTreeData.getTemplateName());
                                obj.put("name", templateTreeData.getTemplateName());
                                obj.put("id", templateTreeData.getTemplateId());
                                obj.put("icon", "fa fa-file-o");
                                obj.put("href", openUrl);
                                obj.put("target", "_self");

                                rootTemplateArray.add(obj);
                            }
                        } else {
                            String openUrl = "/page/report/report.html?id=" + templateTreeData.getTemplateId() +
                                    "&templateName=" + templateTreeData.getTemplateName() + "";

                            JSONObject obj = new JSONObject();
                            obj.put("title", templateTreeData.getTemplateName());
                            obj.put("name", templateTreeData.getTemplateName());
                            obj.put("id", templateTreeData.getTemplateId());
                            obj.put("icon", "fa fa-file-o");
                            obj.put("href", openUrl);
                            obj.put("target", "_self");

                            rootTemplateArray.add(obj);
                        }
                    }
                }

                // 寻找此pId其下子节点
                processSonType(pTypeId, filterData, rootTemplateArray, token, tname);

                // 该分类下无数据则不返回
                if (rootTemplateArray.size() != 0) {
                    // child is set only when something was found, and in search mode an empty top
                    // type is left out of the menu.
                    rootObject.put("child", rootTemplateArray);

                    if (!tname.equals("")) {
                        menuArray.add(rootObject);
                    }
                }

                // Without a search, every top type is added; empty ones have no child key.
                if (tname.equals("")) {
                    menuArray.add(rootObject);
                }

            }

            // 3.拼装第三层树结构数据
            JSONObject menuInfo1 = new JSONObject();
            // Wrapper node with empty title and icon. The menu itself is its child array, and
            // menuInfo is an array holding just this wrapper.
            menuInfo1.put("title", "");
            menuInfo1.put("icon", "");
            menuInfo1.put("href", "");
            menuInfo1.put("target", "_self");

            menuInfo1.put("child", menuArray);

            JSONArray jsonArrayMenuInfos = new JSONArray();
            jsonArrayMenuInfos.add(menuInfo1);

            result.put("menuInfo", jsonArrayMenuInfos);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Builds the PC template menu from the user's own directory structure instead of template
     * types. Templates are those visible to the user for the client type (default "01") with
     * status 1, optionally filtered by searchname. When the user has directories,
     * processSonTempAry nests them from pid 0, and templates not mapped to any directory are added
     * at root level. Without directories, all templates sit flat under the root.
     */
    @ResponseBody
    @RequestMapping(path = "/getTemplateNewTreeByUser", method = { RequestMethod.GET, RequestMethod.POST },
            produces = "application/json;charset=UTF-8")
    public Object getTemplateNewTreeByUser(HttpServletRequest request) {
        String tname = "";
        if (request.getParameter("searchname") != null && !request.getParameter("searchname").equals("")) {
            tname = request.getParameter("searchname").trim();
        }

        String clientType = "01";
        // clientType is trimmed when given; otherwise "01" selects PC templates.
        if (request.getParameter("clientType") != null && !request.getParameter("clientType").equals("")) {
            clientType = request.getParameter("clientType").trim();
        }

        JSONObject result = new JSONObject();
        try {
            String token = request.getParameter("token");

            JSONObject homeInfo = new JSONObject();
            homeInfo.put("title", "首页");
            homeInfo.put("href", "page/welcome-1.html?t=1");
            result.put("homeInfo", homeInfo);

            JSONObject logoInfo = new JSONObject();
            logoInfo.put("title", "星河报表");
            logoInfo.put("image", "images/logo.ico");
            logoInfo.put("href", "");
            result.put("logoInfo", logoInfo);

            JSONArray menuArray = new JSONArray();
            JSONArray menuArrays = new JSONArray();
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            // 获取当前用户的所有模板信息
            List<Template> templateList = null;
            if (tname.equals("")) {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("clientType", clientType);
                param.put("status", 1);
                templateList = templateService.getTemplateByViewUserId(param);
            } else {
                Map<String, Object> param = new HashMap<>();
                param.put("userId", userId);
                param.put("name", "%" + tname + "%");
                param.put("clientType", clientType);
                param.put("status", 1);
                templateList = templateService.getTemplateByViewUserIdAndName(param);
            }

            // 获取目录
            List<SysSetting> sysSettingLists = sysSettingService.list(companyId);
            String viewUserRootDirName = "";
            if (sysSettingLists != null && sysSettingLists.size() > 0) {
                // Only the first settings row is consulted. A null name becomes "" so that the
                // fallback title 我的模板 is used below.
                viewUserRootDirName = sysSettingLists.get(0).getViewUserRootDirName() == null ? "" : sysSettingLists.get(0).getViewUserRootDirName();
            }

            JSONObject rootObject = new JSONObject();
            rootObject.put("title", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("id", 0);
            rootObject.put("pId", 0);
            rootObject.put("template_order", 0);
            rootObject.put("name", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("icon", "fa fa-folder-o");
            rootObject.put("isParent", true);
            rootObject.put("isRoot", true);
            rootObject.put("type", "dir");

            // 列出当前用户的所有目录信息
            List<SysUserdir> sysUserdirList = new ArrayList<>();
            if (tname.equals("")) {
                // Without a search every directory is listed. With a search, the directory query
                // receives the %-wrapped name under the key tempname.
                sysUserdirList = sysUserdirService.getListByUserId(userId);
            } else {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("tempname", "%" + tname + "%");
                sysUserdirList = sysUserdirService.getListByUserIdAndTempName(param);
            }
            if (sysUserdirList != null && sysUserdirList.size() > 0) {
                // 使用目录
                JSONArray rootTemplateArray = new JSONArray();
                // 列出用户模板目录表
                List<SysUserTempDir> sysUserTempDirList = new ArrayList<>();
                if (tname.equals("")) {
                    sysUserTempDirList = sysUserTempDirService.getListByUserId(userId);
                } else {
                    Map param = new HashMap();
                    param.put("userId", userId);
                    param.put("name", "%" + tname + "%");
                    sysUserTempDirList = sysUserTempDirService.getListByUserIdAndName(param);
                }

                JSONArray rArray = new JSONArray();

                // rArray is filled in place and returned, so rootTemplateArray and rArray are the
                // same array. Directory nodes come first, in the order of sysUserdirList.
                rootTemplateArray = processSonTempAry(0, sysUserdirList, sysUserTempDirList, templateList, rArray);

                // 加载没有目录的模板数据
                List<Template> noHaveDirTreeData = new ArrayList<>();

                // A template counts as placed when any relation row carries its id; the rest
                // become root-level leaves with pId 0. For example, templates 5, 6 and 7 with
                // relations for 5 and 7 leave only 6 at the root.
                for (Template templateEntity : templateList) {
                    boolean haveFlag = false;
                    for (SysUserTempDir userTempDir : sysUserTempDirList) {
                        if (userTempDir.getTempId() == templateEntity.getId()) {
                            haveFlag = true;
                        }
                    }

                    if (haveFlag == false) {
                        noHaveDirTreeData.add(templateEntity);
                    }
                }
                for (Template entity : noHaveDirTreeData) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName=" + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", entity.getTemplate_order());
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");

                    rootTemplateArray.add(obj);
                }

                // child and children hold the same array object, so either key yields the
                // identical subtree.
                rootObject.put("child", rootTemplateArray);
                rootObject.put("children", rootTemplateArray);

                menuArray.add(rootObject);

                JSONObject menuInfo1 = new JSONObject();
                menuInfo1.put("title", "");
                menuInfo1.put("icon", "");
                menuInfo1.put("href", "");
                menuInfo1.put("target", "_self");

                menuInfo1.put("child", menuArray);

                JSONArray jsonArrayMenuInfos = new JSONArray();
                jsonArrayMenuInfos.add(menuInfo1);

                result.put("menuInfo", jsonArrayMenuInfos);
            } else {
                JSONArray rootTemplateArray = new JSONArray();
                // 未使用目录则添加当前数据
                for (Template entity : templateList) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName=" + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", entity.getTemplate_order());
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");
                    rootTemplateArray.add(obj);
                }

                rootObject.put("child", rootTemplateArray);
                rootObject.put("children", rootTemplateArray);

                menuArray.add(rootObject);

                JSONObject menuInfo1 = new JSONObject();
                menuInfo1.put("title", "");
                menuInfo1.put("icon", "");
                menuInfo1.put("href", "");
                menuInfo1.put("target", "_self");
                menuInfo1.put("child", menuArray);
                JSONArray jsonArrayMenuInfos = new JSONArray();
                jsonArrayMenuInfos.add(menuInfo1);
                result.put("menuInfo", jsonArrayMenuInfos);
            }
        } catch (Exception e) {
            // A failure prints the stack trace and returns the result built so far, which may lack
            // menuInfo.
            e.printStackTrace();
        }
        // The whole response is printed to standard output on every call.
        System.out.println(result.toString());
        return result;
    }

    /**
     * Same directory-based menu as /getTemplateNewTreeByUser, followed in both branches by a
     * second top-level folder listing the caller's combined reports. That folder is not filtered
     * by searchname. Each combined entry links to the combined report page with its template ids,
     * ratio, row number, the request token and its stored parameters.
     */
    @ResponseBody
    @RequestMapping(path = "/getTemplateNewTreeByUserWithCombine", method = { RequestMethod.GET, RequestMethod.POST },
            produces = "application/json;charset=UTF-8")
    public Object getTemplateNewTreeByUserWithCombine(HttpServletRequest request) {
        String tname = "";
        if (request.getParameter("searchname") != null && !request.getParameter("searchname").equals("")) {
            tname = request.getParameter("searchname").trim();
        }

        String clientType = "01";
        if (request.getParameter("clientType") != null && !request.getParameter("clientType").equals("")) {
            clientType = request.getParameter("clientType").trim();
        }

        JSONObject result = new JSONObject();
        try {
            // 1.获取用户token
            String token = request.getParameter("token");

            // 2.初始化值
            // 头部
            JSONObject homeInfo = new JSONObject();
            homeInfo.put("title", "首页");
            homeInfo.put("href", "page/welcome-1.html?t=1");
            result.put("homeInfo", homeInfo);

            // logo
            JSONObject logoInfo = new JSONObject();
            logoInfo.put("title", "星河报表");
            logoInfo.put("image", "images/logo.ico");
            logoInfo.put("href", "");
            result.put("logoInfo", logoInfo);

            JSONArray menuArray = new JSONArray();
            JSONArray menuArrays = new JSONArray();
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            // 获取当前用户的所有模板信息

            List<Template> templateList = null;

            if (tname.equals("")) {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("clientType", clientType);
                param.put("status", 1);
                templateList = templateService.getTemplateByViewUserId(param);
            } else {
                Map<String, Object> param = new HashMap<>();
                param.put("userId", userId);
                param.put("name", "%" + tname + "%");
                param.put("clientType", clientType);
                param.put("status", 1);
                templateList = templateService.getTemplateByViewUserIdAndName(param);
            }

            // 获取目录
            List<SysSetting> sysSettingLists = sysSettingService.list(companyId);

            String viewUserRootDirName = "";

            if (sysSettingLists != null && sysSettingLists.size() > 0) {
                viewUserRootDirName = sysSettingLists.get(0).getViewUserRootDirName() == null ? "" : sysSettingLists.get(0).getViewUserRootDirName();
            }

            JSONObject rootObject = new JSONObject();
            rootObject.put("title", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("id", 0);
            rootObject.put("pId", 0);
            rootObject.put("template_order", 0);
            rootObject.put("name", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("icon", "fa fa-folder-o");
            rootObject.put("isParent", true);
            rootObject.put("isRoot", true);
            rootObject.put("type", "dir");

            // 列出当前用户的所有目录信息
            List<SysUserdir> sysUserdirList = new ArrayList<>();
            if (tname.equals("")) {
                sysUserdirList = sysUserdirService.getListByUserId(userId);
            } else {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("tempname", "%" + tname + "%");
                sysUserdirList = sysUserdirService.getListByUserIdAndTempName(param);
            }

            if (sysUserdirList != null && sysUserdirList.size() > 0) {
                // 使用目录

                // 列出用户模板目录表
                JSONArray rootTemplateArray = new JSONArray();
                List<SysUserTempDir> sysUserTempDirList = new ArrayList<>();
                if (tname.equals("")) {
                    sysUserTempDirList = sysUserTempDirService.getListByUserId(userId);
                } else {
                    Map param = new HashMap();
                    param.put("userId", userId);
                    param.put("name", "%" + tname + "%");
                    sysUserTempDirList = sysUserTempDirService.getListByUserIdAndName(param);
                }

                JSONArray rArray = new JSONArray();

                rootTemplateArray = processSonTempAry(0, sysUserdirList, sysUserTempDirList, templateList, rArray);

                // 加载没有目录的模板数据
                List<Template> noHaveDirTreeData = new ArrayList<>();

                for (Template templateEntity : templateList) {
                    boolean haveFlag = false;
                    for (SysUserTempDir userTempDir : sysUserTempDirList) {
                        if (userTempDir.getTempId() == templateEntity.getId()) {
                            haveFlag = true;
                        }
                    }

                    if (haveFlag == false) {
                        noHaveDirTreeData.add(templateEntity);
                    }
                }
                for (Template entity : noHaveDirTreeData) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName=" + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", entity.getTemplate_order());
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");

                    rootTemplateArray.add(obj);
                }

                rootObject.put("child", rootTemplateArray);
                rootObject.put("children", rootTemplateArray);

                menuArray.add(rootObject);

                // 添加组合模板;
                JSONObject combineMenu = new JSONObject();
                // The combined folder uses the fixed id 100000 and template_order 100000, and its
                // entries point to it with pId 100000.
                combineMenu.put("isParent", true);
                combineMenu.put("name", "组合报表");
                combineMenu.put("icon", "fa fa-folder-o");
                combineMenu.put("pId", "0");
                combineMenu.put("id", "100000");

                combineMenu.put("href", "");
                combineMenu.put("title", "组合报表");
                combineMenu.put("type", "dir");
                combineMenu.put("template_order", "100000");
                combineMenu.put("target", "_self");

                JSONArray combineArray = new JSONArray();

                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                // Only userId is passed, so the mapper receives no paging or name keys here.
                List<SysCombineTemplates> sysCombineTemplates = sysCombineTemplatesMapper.list(params);
                for (int i = 0; i < sysCombineTemplates.size(); i++) {
                    SysCombineTemplates combineTemplate = sysCombineTemplates.get(i);
                    JSONObject temp = new JSONObject();
                    temp.put("name", combineTemplate.getCname());
                    temp.put("pId", 100000);
                    // Ids are positional: the third combined report (index 2) gets id 100002 and
                    // template_order 2, so an entry's id follows its position in the list.
                    temp.put("id", 100000 + i);
                    temp.put("title", combineTemplate.getCname());
                    temp.put("type", "temp");
                    temp.put("template_order", i);
                    temp.put("target", "_self");
                    // The request token is embedded in each link; the other values come from the
                    // stored combined report unchanged.
                    String href = "/page/report/reportCombine.html?id=" + combineTemplate.getTemplateIds() + "&ratio=" +
                            combineTemplate.getRatio() + "&rowNum=" + combineTemplate.getRowNumber() + "&token=" + token +
                            "&tempParams=" + combineTemplate.getParams();

                    temp.put("href", href);
                    combineArray.add(temp);
                }
                combineMenu.put("child", combineArray);
                menuArray.add(combineMenu);

                JSONObject menuInfo1 = new JSONObject();
                menuInfo1.put("title", "");
                menuInfo1.put("icon", "");
                menuInfo1.put("href", "");
                menuInfo1.put("target", "_self");

                menuInfo1.put("child", menuArray);

                JSONArray jsonArrayMenuInfos = new JSONArray();
                jsonArrayMenuInfos.add(menuInfo1);

                result.put("menuInfo", jsonArrayMenuInfos);
            } else {
                JSONArray rootTemplateArray = new JSONArray();
                // 未使用目录则添加当前数据
                for (Template entity : templateList) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName=" + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", entity.getTemplate_order());
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");

                    rootTemplateArray.add(obj);
                }

                rootObject.put("child", rootTemplateArray);
                rootObject.put("children", rootTemplateArray);

                menuArray.add(rootObject);

                // 添加组合模板;
                JSONObject combineMenu = new JSONObject();
                combineMenu.put("isParent", true);
                combineMenu.put("name", "组合报表");
                combineMenu.put("icon", "fa fa-folder-o");
                combineMenu.put("pId", "0");
                combineMenu.put("id", "100000");

                combineMenu.put("href", "");
                combineMenu.put("title", "组合报表");
                combineMenu.put("type", "dir");
                combineMenu.put("template_order", "100000");
                combineMenu.put("target", "_self");

                JSONArray combineArray = new JSONArray();

                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                List<SysCombineTemplates> sysCombineTemplates = sysCombineTemplatesMapper.list(params);
                for (int i = 0; i < sysCombineTemplates.size(); i++) {
                    SysCombineTemplates combineTemplate = sysCombineTemplates.get(i);
                    JSONObject temp = new JSONObject();
                    temp.put("name", combineTemplate.getCname());
                    temp.put("pId", 100000);
                    temp.put("id", 100000 + i);
                    temp.put("title", combineTemplate.getCname());
                    temp.put("type", "temp");
                    temp.put("template_order", i);
                    temp.put("target", "_self");
                    String href = "/page/report/reportCombine.html?id=" + combineTemplate.getTemplateIds() + "&ratio=" +
                            combineTemplate.getRatio() + "&rowNum=" + combineTemplate.getRowNumber() + "&token=" + token +
                            "&tempParams=" + combineTemplate.getParams();

                    temp.put("href", href);
                    combineArray.add(temp);
                }
                combineMenu.put("child", combineArray);
                menuArray.add(combineMenu);

                JSONObject menuInfo1 = new JSONObject();
                menuInfo1.put("title", "");
                menuInfo1.put("icon", "");
                menuInfo1.put("href", "");
                menuInfo1.put("target", "_self");

                menuInfo1.put("child", menuArray);

                JSONArray jsonArrayMenuInfos = new JSONArray();
                jsonArrayMenuInfos.add(menuInfo1);

                result.put("menuInfo", jsonArrayMenuInfos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 用来处理模板数据与模板分类的数据树
     *
     * @param pid
     * @param sysUserdirList
     * @param sysUserTempDirList
     * @param templateTreeData
     * @param results
     * @return
     */
    private JSONArray processSonTempAry(int pid, List<SysUserdir> sysUserdirList, List<SysUserTempDir> sysUserTempDirList, List<Template> templateTreeData, JSONArray results) {
        // Depth-first build of the directory nodes whose pid equals the given pid, appended to
        // results, which is also returned. In each directory's list, its own templates come before
        // its subdirectories. For example, dirs A (id 1, pid 0) and B (id 2, pid 1) with template
        // 9 mapped to dir 2 give [A{children:[B{children:[9]}]}]. Directory pids must form a tree;
        // a cycle recurses until a StackOverflowError, which the Exception catch does not stop.
        try {
            // 看看有没有pid为此的子
            for (SysUserdir sysUserdir : sysUserdirList) {
                if (sysUserdir.getPid() == pid) { // 有子
                    JSONObject obj = new JSONObject();
                    obj.put("title", sysUserdir.getTempDirName());
                    obj.put("name", sysUserdir.getTempDirName());
                    obj.put("id", sysUserdir.getId());
                    obj.put("pId", sysUserdir.getPid());
                    // Directory nodes use their own id as template_order.
                    obj.put("template_order", sysUserdir.getId());
                    obj.put("isParent", true);
                    obj.put("type", "dir");
                    obj.put("icon", "fa fa-folder-o");
                    obj.put("href", "");
                    obj.put("target", "_self");

                    JSONArray childrenAry = new JSONArray();
                    // 有子,就继续 看看有没有模板
                    for (SysUserTempDir sysUserTempDir : sysUserTempDirList) {
                        // Relations that point to templates missing from templateTreeData, for
                        // example ones filtered out by client type, status or search, produce no
                        // node.
                        if (sysUserTempDir.getTempdirId() == sysUserdir.getId()) {

                            Template templateEntity = null;
                            for (Template template : templateTreeData) {
                                // The first template with a matching id is used, because of the
                                // break.
                                if (template.getId() == sysUserTempDir.getTempId()) {
                                    templateEntity = template;
                                    break;
                                }

                            }

                            if (templateEntity != null) {

                                JSONObject childobj = new JSONObject();
                                String openUrl = "/page/report/report.html?id=" + templateEntity.getId() + "&templateName=" + templateEntity.getName() + "";
                                childobj.put("title", templateEntity.getName());
                                childobj.put("name", templateEntity.getName());
                                childobj.put("id", templateEntity.getId());
                                childobj.put("pId", sysUserdir.getId());
                                childobj.put("template_order", templateEntity.getTemplate_order());

                                // Each attached template is also printed to standard output.
                                System.out.println("sysUserdir.getId()-->" + sysUserdir.getId());
                                System.out.println("templateEneity.getId()-->" + templateEntity.getId());
                                System.out.println("templateEneity.getName()-->" + templateEntity.getName());
                                System.out.println("templateEneity.getTemplate_order()-->" + templateEntity.getTemplate_order());

                                childobj.put("type", "temp");
                                childobj.put("icon", "fa fa-file-o");
                                childobj.put("href", openUrl);
                                childobj.put("target", "_self");

                                childrenAry.add(childobj);
                            }
                        }
                    }

                    // The recursion appends subdirectories into the same childrenAry, after the
                    // templates.
                    processSonTempAry(sysUserdir.getId(), sysUserdirList, sysUserTempDirList, templateTreeData, childrenAry);

                    obj.put("child", childrenAry);

                    obj.put("children", childrenAry);

                    results.add(obj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return results;
    }

    /**
     * 用来处理获取手机端模板要使用的数据结构
     *
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/getMobileTempTree", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object getMobileTempTree(HttpServletRequest request) {
        // Builds the mobile template tree by collecting flat nodes and letting convertToTree nest
        // them. Directories carry their pid, and templates (isTemp true) carry the directory from
        // their relation or 0. The result is one root object with id 0 and pid 10000 whose
        // children are the top-level nodes. Templates are those for client type "10" with no
        // status filter, and with no try/catch any exception goes to the framework.
        JSONObject result = new JSONObject();
        int userId = Integer.parseInt(request.getParameter("ef_userId"));
        int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

        //存储已经有目录的模板id
        List<Integer> hasDirTemplateIds = new ArrayList<>();
        //存储已经有目录的模板id与目录id
        Map<Integer, Integer> dirIdByTemplateId = new HashMap<>();

        //模板目录树
        JSONArray nodeArray = new JSONArray();
        //目录列表
        List<SysMobileUserdir> dirs = sysMobileUserdirService.getListByUserId(userId);
        //根目录的名称
        List<SysSetting> sysSettingLists = sysSettingService.list(companyId);
        //模板目录关系
        List<SysMobileUserTempDir> sysMobileUserTempDirs = sysMobileUserTempDirService.getListByUserId(userId);

        String rootName = "我的模板";

        if (sysSettingLists != null && !sysSettingLists.isEmpty()) {
            // When settings exist, the stored root name replaces the default, and a null stored
            // name gives an empty label rather than 我的模板.
            rootName = sysSettingLists.get(0).getViewUserRootDirName() == null ? "" : sysSettingLists.get(0).getViewUserRootDirName();
        }

        JSONObject rootObj = new JSONObject();
        rootObj.put("label", rootName);
        rootObj.put("id", 0);
        rootObj.put("pid", 10000);
        rootObj.put("isTemp", false);

        //目录树生成
        for (SysMobileUserdir dir : dirs) {
            // Directory nodes carry no isTemp key, which convertToTree reads as false, so they are
            // registered as possible parents.
            JSONObject object = new JSONObject();
            object.put("id", dir.getId());
            object.put("label", dir.getTempDirName());
            object.put("pid", dir.getPid());
            nodeArray.add(object);
        }
        //模板目录关系
        for (SysMobileUserTempDir sysMobileUserTempdir : sysMobileUserTempDirs) {
            // If a template has several relations, the map keeps the last directory id read.
            int tempId = sysMobileUserTempdir.getTempId();
            hasDirTemplateIds.add(tempId);
            dirIdByTemplateId.put(tempId, sysMobileUserTempdir.getTempdirId());
        }
        //用户拥有的手机端模板
        Map param = new HashMap();
        param.put("userId", userId);
        param.put("clientType", "10");
        List<Template> templates = templateService.getTemplateByViewUserId(param);
        for (int i = 0; i < templates.size(); i++) {
            Template template = templates.get(i);

            int id = template.getId();
            if (!hasDirTemplateIds.contains(id)) {
                // 没有目录的模板挂在根目录下
                JSONObject rootNode = new JSONObject();
                rootNode.put("label", template.getName());
                rootNode.put("isTemp", true);
                rootNode.put("id", id);
                rootNode.put("pid", 0);

                nodeArray.add(rootNode);
            } else {
                JSONObject rootNode = new JSONObject();
                rootNode.put("label", template.getName());
                rootNode.put("isTemp", true);
                rootNode.put("id", id);
                // pid is the directory from the relation. If that directory is not in dirs,
                // convertToTree cannot find the parent and the template is left out.
                rootNode.put("pid", dirIdByTemplateId.get(id));

                nodeArray.add(rootNode);
            }
        }
        // Nesting happens in place on these JSONObjects, so the children arrays are added to the
        // directory nodes themselves.
        List<JSONObject> treeNode = convertToTree(nodeArray);

        JSONArray data = new JSONArray();

        rootObj.put("children", treeNode);
        data.add(rootObj);

        result.put("data", data);
        return result;
    }

    /**
     * Returns a flat mobile list in which each node names its parent in parentid, for the client
     * to nest. With a searchname, it returns early with only the matching templates, each marked
     * as root with parentid set to the string "null". Otherwise it returns a root node (id 0),
     * then every mobile directory, then every template with parentid set to its relation's
     * directory or 0. The default client type is "10".
     */
    @ResponseBody
    @RequestMapping(path = "/getMobileTemplateTreeByUser", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object getMobileTemplateTreeByUser(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String tname = "";
        if (request.getParameter("searchname") != null && !request.getParameter("searchname").equals("")) {
            tname = request.getParameter("searchname").trim();
        }
        String clientType = "10";
        if (request.getParameter("clientType") != null && !request.getParameter("clientType").equals("")) {
            clientType = request.getParameter("clientType").trim();
        }
        try {
            String token = request.getParameter("token");

            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            // memuArray
            JSONArray menuArrays = new JSONArray();
            // 获取当前用户的所有模板信息
            List<Template> templateList = null;

            if (tname.equals("")) {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("clientType", clientType);
                templateList = templateService.getTemplateByViewUserId(param);
            } else {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("name", "%" + tname + "%");
                param.put("clientType", clientType);
                templateList = templateService.getTemplateByViewUserIdAndName(param);
                // Search results are flat: no directories are included, and each item is marked
                // isParent and isRoot.
                for (Template entity : templateList) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName="
                            + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("parentid", "null");
                    obj.put("isParent", true);
                    obj.put("isRoot", true);
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");
                    menuArrays.add(obj);
                }
                result.put("state", "success");
                result.put("data", menuArrays);
                return result;
            }

            // 获取目录
            List<SysSetting> sysSettingLists = sysSettingService.list(companyId);
            String viewUserRootDirName = "";
            if (sysSettingLists != null && sysSettingLists.size() > 0) {
                viewUserRootDirName = sysSettingLists.get(0).getViewUserRootDirName() == null ? ""
                        : sysSettingLists.get(0).getViewUserRootDirName();
            }
            JSONObject rootObject = new JSONObject();
            rootObject.put("title", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("id", 0);
            rootObject.put("parentid", "null");
            rootObject.put("name", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("icon", "fa fa-folder-o");
            rootObject.put("isParent", true);
            rootObject.put("isRoot", true);
            rootObject.put("type", "dir");

            menuArrays.add(rootObject);
            // 列出当前用户的所有目录信息
            List<SysMobileUserdir> sysMobileUserdirList = sysMobileUserdirService.getListByUserId(userId);

            if (sysMobileUserdirList != null && sysMobileUserdirList.size() > 0) {
                // 使用目录
                // 列出用户模板目录表
                for (SysMobileUserdir sysUserdir : sysMobileUserdirList) {
                    JSONObject obj = new JSONObject();
                    obj.put("title", sysUserdir.getTempDirName());
                    obj.put("name", sysUserdir.getTempDirName());
                    obj.put("id", sysUserdir.getId());
                    obj.put("parentid", sysUserdir.getPid());
                    obj.put("isParent", true);
                    obj.put("type", "dir");
                    obj.put("icon", "fa fa-folder-o");
                    obj.put("href", "");
                    obj.put("target", "_self");

                    menuArrays.add(obj);
                }
                List<SysMobileUserTempDir> sysMobileUserTempDirList = new ArrayList<>();
                if (tname.equals("")) {
                    sysMobileUserTempDirList = sysMobileUserTempDirService.getListByUserId(userId);
                } else {
                    Map param = new HashMap();
                    param.put("userId", userId);
                    param.put("name", "%" + tname + "%");
                    sysMobileUserTempDirList = sysMobileUserTempDirService.getListByUserIdAndName(param);
                }

                for (Template templateEntity : templateList) {
                    // typeId is reused to hold the directory id on these loaded objects. It is
                    // reset to 0, then set from each matching relation, so the last matching
                    // relation wins.
                    templateEntity.setTypeId(0);
                    for (SysMobileUserTempDir sysMobileUserTempDir : sysMobileUserTempDirList) {
                        if (templateEntity.getId() == sysMobileUserTempDir.getTempId()) {
                            templateEntity.setTypeId(sysMobileUserTempDir.getTempdirId());
                        }
                    }
                }

                for (Template entity : templateList) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName="
                            + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    // parentid is the directory id stored in typeId above; 0 means the root node.
                    obj.put("parentid", entity.getTypeId());
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");

                    menuArrays.add(obj);
                }
            } else {
                // 未使用目录则添加当前数据
                for (Template entity : templateList) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName="
                            + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    // Without directories, every template hangs off the root with parentid 0 and
                    // template_order 0.
                    obj.put("parentid", 0);
                    obj.put("template_order", 0);
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");
                    menuArrays.add(obj);
                }
            }

            result.put("state", "success");
            result.put("data", menuArrays);
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("data", "");
        }

        return result;
    }

    /**
     * Mobile counterpart of /getTemplateNewTreeByUser, with the same root, nesting and handling of
     * unmapped templates, but over the mobile directory tables. It uses default client type "10",
     * no status filter, only a children key, and template_order 0 for templates. Exceptions are
     * swallowed silently and the partial result is returned.
     */
    @ResponseBody
    @RequestMapping(path = "/getMobileTemplateNewTreeByUser", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object getMobileTemplateNewTreeByUser(HttpServletRequest request) {
        String tname = "";

        if (request.getParameter("searchname") != null && !request.getParameter("searchname").equals("")) {
            tname = request.getParameter("searchname").trim();
        }

        String clientType = "10";
        if (request.getParameter("clientType") != null && !request.getParameter("clientType").equals("")) {
            clientType = request.getParameter("clientType").trim();
        }

        JSONObject result = new JSONObject();
        try {
            String token = request.getParameter("token");

            JSONObject homeInfo = new JSONObject();
            homeInfo.put("title", "首页");
            homeInfo.put("href", "page/welcome-1.html?t=1");
            result.put("homeInfo", homeInfo);

            JSONObject logoInfo = new JSONObject();
            logoInfo.put("title", "星河报表");
            logoInfo.put("image", "images/logo.ico");
            logoInfo.put("href", "");
            result.put("logoInfo", logoInfo);

            JSONArray menuArray = new JSONArray();
            JSONArray menuArrays = new JSONArray();
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            // 获取当前用户的所有模板信息
            List<Template> templateList = null;
            if (tname.equals("")) {
                Map param = new HashMap();
                param.put("userId", userId);
                param.put("clientType", clientType);
                templateList = templateService.getTemplateByViewUserId(param);
            } else {
                Map<String, Object> param = new HashMap<>();
                param.put("userId", userId);
                param.put("name", "%" + tname + "%");
                param.put("clientType", clientType);
                templateList = templateService.getTemplateByViewUserIdAndName(param);
            }

            // 获取目录
            List<SysSetting> sysSettingLists = sysSettingService.list(companyId);
            String viewUserRootDirName = "";
            if (sysSettingLists != null && sysSettingLists.size() > 0) {
                viewUserRootDirName = sysSettingLists.get(0).getViewUserRootDirName() == null ? "" : sysSettingLists.get(0).getViewUserRootDirName();
            }

            JSONObject rootObject = new JSONObject();
            rootObject.put("title", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("id", 0);
            rootObject.put("pId", 0);
            rootObject.put("template_order", 0);
            rootObject.put("name", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("icon", "fa fa-folder-o");
            rootObject.put("isParent", true);
            rootObject.put("isRoot", true);
            rootObject.put("type", "dir");

            // 列出当前用户的所有目录信息
            List<SysMobileUserdir> sysMobileUserdirList = sysMobileUserdirService.getListByUserId(userId);

            if (sysMobileUserdirList != null && sysMobileUserdirList.size() > 0) {
                // 使用目录

                // 列出用户模板目录表
                JSONArray rootTemplateArray = new JSONArray();
                List<SysMobileUserTempDir> sysMobileUserTempDirList = new ArrayList<>();
                if (tname.equals("")) {
                    sysMobileUserTempDirList = sysMobileUserTempDirService.getListByUserId(userId);
                } else {
                    Map param = new HashMap();
                    param.put("userId", userId);
                    param.put("name", "%" + tname + "%");
                    sysMobileUserTempDirList = sysMobileUserTempDirService.getListByUserIdAndName(param);
                }

                JSONArray rArray = new JSONArray();

                // processSonMobileTempAry fills rArray in place and returns it, so both names
                // refer to one array.
                rootTemplateArray = processSonMobileTempAry(0, sysMobileUserdirList, sysMobileUserTempDirList, templateList, rArray);

                // 加载没有目录的模板数据
                List<Template> noHaveDirTreeData = new ArrayList<>();
                for (Template templateEntity : templateList) {
                    boolean haveFlag = false;
                    for (SysMobileUserTempDir userTempDir : sysMobileUserTempDirList) {

                        if (userTempDir.getTempId() == templateEntity.getId()) {
                            haveFlag = true;
                        }
                    }
                    if (haveFlag == false) {
                        noHaveDirTreeData.add(templateEntity);
                    }
                }

                for (Template entity : noHaveDirTreeData) {

                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName=" + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", 0);
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");

                    rootTemplateArray.add(obj);
                }

                rootObject.put("children", rootTemplateArray);

                menuArray.add(rootObject);

                JSONObject menuInfo1 = new JSONObject();
                menuInfo1.put("title", "");
                menuInfo1.put("icon", "");
                menuInfo1.put("href", "");
                menuInfo1.put("target", "_self");
                menuInfo1.put("child", menuArray);

                JSONArray jsonArrayMenuInfos = new JSONArray();
                jsonArrayMenuInfos.add(menuInfo1);

                result.put("menuInfo", jsonArrayMenuInfos);
            } else {
                // 未使用目录则添加当前数据
                JSONArray rootTemplateArray = new JSONArray();
                for (Template entity : templateList) {
                    String openUrl = "/page/report/report.html?id=" + entity.getId() + "&templateName=" + entity.getName() + "";

                    JSONObject obj = new JSONObject();
                    obj.put("title", entity.getName());
                    obj.put("name", entity.getName());
                    obj.put("id", entity.getId());
                    obj.put("pId", 0);
                    obj.put("template_order", 0);
                    obj.put("type", "temp");
                    obj.put("icon", "fa fa-file-o");
                    obj.put("href", openUrl);
                    obj.put("target", "_self");

                    rootTemplateArray.add(obj);
                }

                rootObject.put("children", rootTemplateArray);


                menuArray.add(rootObject);

                JSONObject menuInfo1 = new JSONObject();
                menuInfo1.put("title", "");
                menuInfo1.put("icon", "");
                menuInfo1.put("href", "");
                menuInfo1.put("target", "_self");

                menuInfo1.put("child", menuArray);

                JSONArray jsonArrayMenuInfos = new JSONArray();
                jsonArrayMenuInfos.add(menuInfo1);

                result.put("menuInfo", jsonArrayMenuInfos);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Mobile version of processSonTempAry, with the same depth-first walk from pid and the same
     * order of templates before subdirectories. Only the children key is set, and templates get
     * template_order 0. The template lookup has no break, so the last template with a matching id
     * is used. A pid cycle recurses until a StackOverflowError.
     */
    private JSONArray processSonMobileTempAry(int pid, List<SysMobileUserdir> sysMobileUserdirList, List<SysMobileUserTempDir> sysMobileUserTempDirList, List<Template> templateTreeData, JSONArray results) {
        try {
            // 看看有没有pid为此的子
            for (SysMobileUserdir sysUserdir : sysMobileUserdirList) {

                if (sysUserdir.getPid() == pid) {
                    JSONObject obj = new JSONObject();
                    obj.put("title", sysUserdir.getTempDirName());
                    obj.put("name", sysUserdir.getTempDirName());
                    obj.put("id", sysUserdir.getId());
                    obj.put("pId", sysUserdir.getPid());
                    obj.put("isParent", true);
                    obj.put("template_order", sysUserdir.getId());
                    obj.put("type", "dir");
                    obj.put("icon", "fa fa-folder-o");
                    obj.put("href", "");
                    obj.put("target", "_self");

                    JSONArray childrenAry = new JSONArray();
                    // 有子,就继续 看看有没有模板
                    for (SysMobileUserTempDir sysMobileUserTempDir : sysMobileUserTempDirList) {
                        // Relations are matched by directory id; those pointing to templates not
                        // in templateTreeData add nothing.
                        if (sysMobileUserTempDir.getTempdirId() == sysUserdir.getId()) {

                            Template templateEntity = null;
                            for (Template template : templateTreeData) {
                                if (template.getId() == sysMobileUserTempDir.getTempId()) {
                                    templateEntity = template;
                                }
                            }

                            if (templateEntity != null) {

                                JSONObject childobj = new JSONObject();
                                String openUrl = "/page/report/report.html?id=" + templateEntity.getId() + "&templateName=" + templateEntity.getName() + "";
                                childobj.put("title", templateEntity.getName());
                                childobj.put("name", templateEntity.getName());
                                childobj.put("id", templateEntity.getId());
                                childobj.put("pId", sysUserdir.getId());
                                childobj.put("template_order", 0);
                                childobj.put("type", "temp");
                                childobj.put("icon", "fa fa-file-o");
                                childobj.put("href", openUrl);
                                childobj.put("target", "_self");

                                childrenAry.add(childobj);
                            }
                        }
                    }

                    processSonMobileTempAry(sysUserdir.getId(), sysMobileUserdirList, sysMobileUserTempDirList, templateTreeData, childrenAry);

                    obj.put("children", childrenAry); // 目录下的东西

                    results.add(obj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return results;
    }

    /***
     *
     * 判断这个typeId有没有父级类
     */

    public boolean hasPType(int typeId) {
        // Walks up the type chain with one service lookup per level. While the parent is non-zero
        // it recurses on the parent; at the first type whose parent is 0, it stores that type in
        // topPTypeId and returns false. Every call therefore ends with false, and the useful
        // answer is in the field. A parent cycle never reaches 0 and recurses until a
        // StackOverflowError.
        int pTypeId = templateTypeService.getPtypeId(typeId);

        if (pTypeId == 0) {
            topPTypeId = typeId;
            return false;
        }

        return hasPType(pTypeId);
    }

    /**
     * 获取此分类下的所有子节点
     *
     * @return
     */
    public JSONArray processSonType(int pTypeId, List<TemplateTreeData> filterData, JSONArray results, String token, String tname) {
        // Recursively appends the subtree of type pTypeId to results and returns that same array.
        // A type with subtypes contributes only folder nodes, one per subtype; templates are
        // attached only at types without subtypes. For example, with top 3 → 5 → 8 and template T1
        // of type 8, processSonType(3) adds folder 5, whose child is folder 8 holding T1. Each
        // visited type costs one getSonTypes call.
        String projectUrl = "/page/report";
        // 子分类
        List<TemplateType> sons = templateTypeService.getSonTypes(pTypeId);
        if (sons.size() != 0) {
            // 每一个子分类都是一个节点
            for (int i = 0; i < sons.size(); i++) {
                TemplateType son = sons.get(i);

                JSONObject sonObject = new JSONObject();
                sonObject.put("id", son.getId());
                sonObject.put("title", son.getName());
                sonObject.put("name", son.getName());
                sonObject.put("icon", "fa fa-folder-o");
                sonObject.put("isParent", true);

                JSONArray child = new JSONArray();
                // child is filled by the recursive call and returned as sonArray, so both names
                // refer to one array.
                JSONArray sonArray = processSonType(son.getId(), filterData, child, token, tname);

                // 如果分类下有数据则返回
                if (sonArray.size() > 0) {
                    // In search mode a subtype folder is kept only when something below it
                    // matched. Without a search every folder is kept, and empty ones have no child
                    // key.
                    sonObject.put("child", child);
                    if (!tname.equals("")) {
                        results.add(sonObject);
                    }
                }

                if (tname.equals("")) {
                    results.add(sonObject);
                }
            }
        } else {
            // 无子分类了,那就加载模板
            // 模板数组
            for (int j = 0; j < filterData.size(); j++) {
                TemplateTreeData templateTreeData = filterData.get(j);
                int pId = templateTreeData.getTemplateTypeId();
                if (pId == pTypeId) {
                    if (!tname.equals("")) {
                        // Search mode keeps only templates whose name contains tname; otherwise
                        // every template of this type is listed.
                        if (templateTreeData.getTemplateName().contains(tname)) {

                            String openUrl = projectUrl + "/report.html?id=" + templateTreeData.getTemplateId() + "&templateName=" + templateTreeData.getTemplateName() + "";

                            JSONObject template = new JSONObject();
                            template.put("title", templateTreeData.getTemplateName());
                            template.put("name", templateTreeData.getTemplateName());
                            template.put("id", templateTreeData.getTemplateId());
                            template.put("icon", "fa fa-file-o");
                            template.put("href", openUrl);
                            template.put("target", "_self");

                            results.add(template);
                        }
                    } else {
                        String openUrl = projectUrl + "/report.html?id=" + templateTreeData.getTemplateId() + "&templateName=" + templateTreeData.getTemplateName() + "";

                        JSONObject template = new JSONObject();
                        template.put("title", templateTreeData.getTemplateName());
                        template.put("name", templateTreeData.getTemplateName());
                        template.put("id", templateTreeData.getTemplateId());
                        template.put("icon", "fa fa-file-o");
                        template.put("href", openUrl);
                        template.put("target", "_self");

                        results.add(template);
                    }

                }
            }
        }

        return results;
    }

    /**
     * Builds a two-level menu from processMenuTree. Top types become folders: the top type's own
     * templates sit directly inside, and each subtype becomes a nested folder. Display names put
     * the template number in brackets in front, searchname filters on that display name, and empty
     * groups are skipped. Any exception, such as a PATH without .cel, is swallowed and the result
     * lacks menuInfo.
     */
    @ResponseBody
    @RequestMapping(path = "/getTemplateTreeByUser2", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object getTemplateTreeByUser2(HttpServletRequest request) {

        /**
         * projectUrl:访问的项目地址
         */

        String projectUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();

        String tname = "";

        if (request.getParameter("searchname") != null && !request.getParameter("searchname").equals("")) {
            tname = request.getParameter("searchname").trim();
        }

        // default
        projectUrl = "/page/report";

        // 1.获取用户token
        String token = request.getParameter("token");

        // 2.初始化值
        JSONObject result = new JSONObject();
        // 头部
        JSONObject homeInfo = new JSONObject();
        homeInfo.put("title", "首页");
        homeInfo.put("href", "page/welcome-1.html?t=1");
        result.put("homeInfo", homeInfo);
        // logo
        JSONObject logoInfo = new JSONObject();
        logoInfo.put("title", "星河报表");
        logoInfo.put("image", "images/logo.ico");
        logoInfo.put("href", "");
        result.put("logoInfo", logoInfo);

        // 3.拼装第三层树结构数据
        JSONObject menuInfo1 = new JSONObject();
        menuInfo1.put("title", "");
        menuInfo1.put("icon", "");
        menuInfo1.put("href", "");
        menuInfo1.put("target", "_self");

        JSONArray menuInfo = new JSONArray();

        try {
            // 获取菜单树结构
            Map<String, Map<String, List<Map<String, String>>>> menus = processMenuTree(request);

            JSONArray firstChildAry = new JSONArray();

            for (Map.Entry<String, Map<String, List<Map<String, String>>>> data : menus.entrySet()) {

                // Top types with no template groups are skipped. processMenuTree already leaves
                // such entries out, so this is a second guard.
                if (data.getValue().isEmpty()) {
                    continue;
                }

                JSONObject one_child_obj = new JSONObject();
                one_child_obj.put("title", data.getKey());
                one_child_obj.put("icon", "fa fa-address-book");
                one_child_obj.put("href", "");
                one_child_obj.put("target", "_self");

                JSONArray secondChildAry = new JSONArray();
                for (Map.Entry<String, List<Map<String, String>>> entry : data.getValue().entrySet()) {

                    if (entry.getValue().isEmpty()) {
                        continue;
                    }

                    // A group keyed by the top type's own name holds that type's direct templates,
                    // which go straight into the top folder instead of a nested one. A subtype
                    // named exactly like its top type also ends up here.
                    if (entry.getKey().equals(data.getKey())) {
                        for (Map<String, String> menu : entry.getValue()) {
                            JSONObject templateItem = new JSONObject();
                            String path = menu.get("PATH");
                            // Every PATH must contain .cel. Otherwise lastIndexOf gives -1,
                            // substring throws, and the whole menu ends in the catch.
                            path = path.substring(0, path.lastIndexOf(".cel"));

                            String id = menu.get("ID");
                            String modelId = menu.get("MODELID");
                            String templateNum = menu.get("TEMPLATE_NUM");
                            // For example, TEMPLATE_NUM A01 and NAME Sales give [A01]Sales, so a
                            // search for A01 also matches it.
                            String showName;
                            if (templateNum == null) {
                                showName = menu.get("NAME");
                            } else {
                                showName = "[" + templateNum + "]" + menu.get("NAME");
                            }

                            if (!tname.equals("")) {
                                if (showName.contains(tname)) {
                                    String openUrl = projectUrl + "/report.html?id=" + id + "&templateName=" + showName + "";
                                    templateItem.put("title", showName);
                                    templateItem.put("icon", "fa fa-address-book");
                                    templateItem.put("href", openUrl);
                                    templateItem.put("target", "_self");

                                    secondChildAry.add(templateItem);
                                }
                            } else {
                                String openUrl = projectUrl + "/report.html?id=" + id + "&templateName=" + showName + "";
                                templateItem.put("title", showName);
                                templateItem.put("icon", "fa fa-address-book");
                                templateItem.put("href", openUrl);
                                templateItem.put("target", "_self");

                                secondChildAry.add(templateItem);
                            }

                        }
                    } else {

                        JSONObject two_child_obj = new JSONObject();
                        two_child_obj.put("title", entry.getKey());
                        two_child_obj.put("icon", "fa fa-address-book");
                        two_child_obj.put("href", "");
                        two_child_obj.put("target", "_self");
                        JSONArray child_json_ary = new JSONArray();
                        for (Map<String, String> menu : entry.getValue()) {
                            JSONObject templateItem = new JSONObject();
                            String path = menu.get("PATH");
                            path = path.substring(0, path.lastIndexOf(".cel"));

                            String id = menu.get("ID");
                            String modelId = menu.get("MODELID");
                            String templateNum = menu.get("TEMPLATE_NUM");
                            String showName;
                            if (templateNum == null) {
                                showName = menu.get("NAME");
                            } else {
                                showName = "[" + templateNum + "]" + menu.get("NAME");
                            }

                            if (!tname.equals("")) {
                                if (showName.contains(tname)) {
                                    // Nested items append the request token to the link, while the
                                    // direct items above do not.
                                    String openUrl = projectUrl + "/report.html?id=" + id + "&templateName=" + showName
                                            + "&token=" + token;
                                    templateItem.put("title", showName);
                                    templateItem.put("icon", "fa fa-address-book");
                                    templateItem.put("href", openUrl);
                                    templateItem.put("target", "_self");
                                    child_json_ary.add(templateItem);
                                }
                            } else {
                                String openUrl = projectUrl + "/report.html?id=" + id + "&templateName=" + showName
                                        + "&token=" + token;
                                templateItem.put("title", showName);
                                templateItem.put("icon", "fa fa-address-book");
                                templateItem.put("href", openUrl);
                                templateItem.put("target", "_self");
                                child_json_ary.add(templateItem);
                            }

                        }
                        two_child_obj.put("child", child_json_ary);
                        secondChildAry.add(two_child_obj);
                    }
                }

                one_child_obj.put("child", secondChildAry);
                firstChildAry.add(one_child_obj);
            }

            menuInfo1.put("child", firstChildAry);
            menuInfo.add(menuInfo1);

            result.put("menuInfo", menuInfo);
        } catch (Exception e) {
        }

        return result;

    }

    /**
     * Groups the templates available to the user's roles as top type name → (type name → template
     * rows), keeping type order through LinkedHashMap. Only two levels are read: each type with
     * pid 0, and the types whose pid is that top type's id. Empty lists and empty groups are left
     * out. Keys are names, so two types with the same name under one top type keep only the later
     * list.
     */
    private Map<String, Map<String, List<Map<String, String>>>> processMenuTree(HttpServletRequest request) {
        Map<String, Map<String, List<Map<String, String>>>> result;
        // 1.获取当前用户的角色集合
        int userId = Integer.parseInt(request.getParameter("ef_userId"));

        List<UserRoleRel> roleslist = roleService.listRoleByUserId(userId);
        // 2.加载用户
        User user = userService.loadById(userId);

        // 3.收集角色id
        int[] roleArray = new int[roleslist.size()];

        // Role ids are copied into an int array for the service query; a user with no roles gives
        // an empty array.
        for (int i = 0; i < roleslist.size(); i++) {
            UserRoleRel urr = roleslist.get(i);
            roleArray[i] = urr.getRoleId();
        }
        // 获取所有的模板分类
        List<TemplateType> tplTypes = this.templateTypeService.queryAll(userId);

        List<TemplateType> mainTplTypes = new ArrayList<>(); // 主模板分类
        for (TemplateType item : tplTypes) {
            if (0 != item.getPid()) {
                continue;
            }
            // 主模板分类(子分类的父节点)
            mainTplTypes.add(item);
        }

        result = new LinkedHashMap<String, Map<String, List<Map<String, String>>>>();

        for (TemplateType item : mainTplTypes) {
            Map<String, List<Map<String, String>>> data = new LinkedHashMap<String, List<Map<String, String>>>();
            // Rows for the top type itself, for client type "01".
            List<Map<String, String>> tpl = templateService.query(item.getId(), roleArray, "01");

            if (null != tpl && !tpl.isEmpty()) {
                data.put(item.getName(), tpl); // 主模板分类下的模板
            }

            for (TemplateType tplType : tplTypes) {
                // Only direct children of this top type are considered; types further down the
                // chain are not visited.
                if (item.getId() != tplType.getPid()) {
                    continue;
                }

                // 根据角色与模板分类查询模板
                List<Map<String, String>> tpls = templateService.query(tplType.getId(), roleArray, "01");

                if (null != tpls && !tpls.isEmpty())
                    data.put(tplType.getName(), tpls);
            }
            if (!data.isEmpty()) {
                result.put(item.getName(), data);
            }

        }

        return result;
    }

    /**
     * 递归查找模板分类
     *
     * @param pid
     * @param templateTypes
     * @param templateTreeDataList
     * @return
     */
    private JSONArray sortTemplateTypes(int pid, List<TemplateType> templateTypes,
                                        List<TemplateTreeData> templateTreeDataList) {
        // Recursively turns types into nodes marked ctype temptype, with template nodes (ctype
        // temp) under types that have no child types. At a non-zero pid, only types whose pid
        // matches are built. isParent becomes true when child types exist or once any template is
        // attached. The "" placeholder for children is then replaced by the template array.
        JSONArray result = new JSONArray();
        for (TemplateType tt : templateTypes) {
            if (pid == 0) { // 最顶级分类
                JSONObject obj = new JSONObject();
                obj.put("id", tt.getId());
                obj.put("name", tt.getName());
                obj.put("title", tt.getName());
                obj.put("pid", tt.getPid());
                obj.put("ctype", "temptype");
                JSONArray childrenArray = this.sortTemplateTypes(tt.getId(), templateTypes, templateTreeDataList);
                if (childrenArray.size() > 0) {
                    obj.put("isParent", true);
                    obj.put("children", childrenArray);
                } else {
                    obj.put("isParent", false);

                    obj.put("children", "");
                    JSONArray templateChildrenArray = new JSONArray();
                    for (TemplateTreeData ttdata : templateTreeDataList) {
                        // Templates are matched on templatePTypeId, the parent-type field of the
                        // tree row, compared with this type's id.
                        if (ttdata.getTemplatePTypeId() == tt.getId()) {
                            obj.put("isParent", true);
                            JSONObject objTemplate = new JSONObject();
                            objTemplate.put("id", ttdata.getTemplateId());
                            objTemplate.put("ctype", "temp");
                            objTemplate.put("name", ttdata.getTemplateName());
                            objTemplate.put("title", ttdata.getTemplateName());
                            objTemplate.put("pid", ttdata.getTemplatePTypeId());
                            objTemplate.put("isParent", false);
                            objTemplate.put("children", "");
                            templateChildrenArray.add(objTemplate);
                        }
                    }

                    obj.put("children", templateChildrenArray);
                }
                result.add(obj);

            } else { // 二级或者三级分类
                if (pid == tt.getPid()) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", tt.getId());
                    obj.put("name", tt.getName());
                    obj.put("title", tt.getName());
                    obj.put("pid", tt.getPid());
                    obj.put("ctype", "temptype");
                    JSONArray childrenArray = this.sortTemplateTypes(tt.getId(), templateTypes, templateTreeDataList);
                    if (childrenArray.size() > 0) {
                        obj.put("isParent", true);
                        obj.put("children", childrenArray);
                    } else {
                        obj.put("isParent", false);
                        obj.put("children", "");

                        JSONArray templateChildrenArray = new JSONArray();
                        for (TemplateTreeData ttdata : templateTreeDataList) {
                            if (ttdata.getTemplatePTypeId() == tt.getId()) {
                                obj.put("isParent", true);
                                JSONObject objTemplate = new JSONObject();
                                objTemplate.put("id", ttdata.getTemplateId());
                                objTemplate.put("ctype", "temp");
                                objTemplate.put("name", ttdata.getTemplateName());
                                objTemplate.put("title", ttdata.getTemplateName());
                                objTemplate.put("pid", ttdata.getTemplatePTypeId());
                                objTemplate.put("isParent", false);
                                objTemplate.put("children", "");

                                templateChildrenArray.add(objTemplate);
                            }
                        }

                        obj.put("children", templateChildrenArray);
                    }

                    result.add(obj);
                }
            }

        }
        return result;
    }

    /**
     * 获取用户的模板分类树,分类节点不可勾选
     *
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/getTemplateTreeByUserTwo", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")

    public Object getTemplateTreeByUserTwo(HttpServletRequest request) {
        // Builds a checkbox tree of the user's templates by type. Type nodes carry nocheck true so
        // they cannot be ticked, and use name and path as labels. Top types come from the same
        // hasPType walk, each holding its direct templates followed by the processSonTypeTwo
        // subtree. Returns a bare JSONArray; any exception is swallowed and the array built so far
        // is returned.
        JSONArray menuArray = new JSONArray();
        try {
            String token = request.getParameter("token");

            JSONArray dataArray = new JSONArray();
            /**
             * ************模板管理树*********
             */
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            List<TemplateTreeData> treeDatas = templateService.listTemplateByUserId(userId);

            // 过滤treeDatas
            List<TemplateTreeData> filterData = new ArrayList<>();

            for (int i = 0; i < treeDatas.size(); i++) {
                TemplateTreeData data = treeDatas.get(i);
                if (data.getTemplateName() != null)
                    filterData.add(data);
            }

            // 加载pid=0的数据,既根目录的东西
            for (int i = 0; i < filterData.size(); i++) {
                TemplateTreeData templateTreeData = filterData.get(i);
                if (templateTreeData.getTemplatePTypeId() == 0) {
                    JSONObject template = new JSONObject();
                    template.put("id", templateTreeData.getTemplateId());
                    template.put("name", templateTreeData.getTemplateName());
                    template.put("path", templateTreeData.getTemplateName());
                    dataArray.add(template);
                }
            }

            /**
             * 加载pid!=0的数据
             **/
            List<Integer> allTopTypesId = new ArrayList<>();

            for (int i = 0; i < filterData.size(); i++) {
                TemplateTreeData templateTreeData = filterData.get(i);
                int pTypeId = templateTreeData.getTemplatePTypeId();
                if (pTypeId == 0)
                    continue;
                // Same top-type discovery as in getTemplateTreeByUser, reading topPTypeId right
                // after each hasPType call.
                if (!hasPType(pTypeId)) {
                    if (allTopTypesId.contains(topPTypeId)) {
                        continue;
                    }
                    allTopTypesId.add(topPTypeId);
                }
            }

            for (int i = 0; i < allTopTypesId.size(); i++) {
                int pTypeId = allTopTypesId.get(i);

                JSONObject rootObject = new JSONObject();

                TemplateType templateType = templateTypeService.load(pTypeId);

                rootObject.put("id", templateType.getId());
                rootObject.put("name", templateType.getName());
                rootObject.put("path", templateType.getName());
                rootObject.put("nocheck", true);

                JSONArray rootTemplateArray = new JSONArray();
                for (int j = 0; j < filterData.size(); j++) {
                    TemplateTreeData templateTreeData = filterData.get(j);
                    int pId = templateTreeData.getTemplateTypeId();
                    if (pId == pTypeId) {
                        JSONObject obj = new JSONObject();
                        obj.put("path", templateTreeData.getTemplateName());
                        obj.put("name", templateTreeData.getTemplateName());
                        obj.put("id", templateTreeData.getTemplateId());
                        rootTemplateArray.add(obj);
                    }
                }

                // 寻找此pId其下子节点
                processSonTypeTwo(pTypeId, filterData, rootTemplateArray, token);

                // 该分类下无数据则不返回子节点
                if (rootTemplateArray.size() != 0) {
                    // Empty types are still returned, only without a children key.
                    rootObject.put("children", rootTemplateArray);
                }

                menuArray.add(rootObject);
            }
        } catch (Exception e) {
        }

        return menuArray;
    }

    /**
     * Checkbox-tree version of processSonType with no search. Every subtype becomes an uncheckable
     * folder node, added even when empty, and templates are attached only at types without
     * subtypes. Returns results, which it fills in place.
     */
    public JSONArray processSonTypeTwo(int pTypeId, List<TemplateTreeData> filterData, JSONArray results, String token) {
        // 子分类
        List<TemplateType> sons = templateTypeService.getSonTypes(pTypeId);
        if (sons.size() != 0) {
            // 每一个子分类都是一个节点
            for (int i = 0; i < sons.size(); i++) {
                TemplateType son = sons.get(i);

                JSONObject sonObject = new JSONObject();
                sonObject.put("id", son.getId());
                sonObject.put("path", son.getName());
                sonObject.put("name", son.getName());
                sonObject.put("nocheck", true);

                JSONArray child = new JSONArray();
                JSONArray sonArray = processSonTypeTwo(son.getId(), filterData, child, token);

                // 如果分类下有数据则返回
                if (sonArray.size() > 0) {
                    sonObject.put("children", child);
                }

                results.add(sonObject);
            }
        } else {
            // 模板数组
            for (int j = 0; j < filterData.size(); j++) {
                TemplateTreeData templateTreeData = filterData.get(j);
                int pId = templateTreeData.getTemplateTypeId();
                if (pId == pTypeId) {
                    JSONObject template = new JSONObject();
                    template.put("path", templateTreeData.getTemplateName());
                    template.put("name", templateTreeData.getTemplateName());
                    template.put("id", templateTreeData.getTemplateId());
                    results.add(template);
                }
            }
        }

        return results;
    }

    /**
     * 获取定时任务相关信息
     *
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/getSendRules", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object getSendRules(HttpServletRequest request) {
        // Supplies the pick lists for a scheduled-sending rule. It returns all company roles as
        // name/value pairs, and a user list made of view users (userType 3) without a department,
        // followed by the department tree holding the other view users. ef_userId and templateId
        // must still be valid integers, or parsing fails and only state failed is returned.
        JSONObject result = new JSONObject();
        try {
            String userIdStr = request.getParameter("ef_userId");
            String companyIdStr = request.getParameter("ef_companyId");
            String templateIdStr = request.getParameter("templateId");

            int userId = Integer.parseInt(userIdStr);
            int companyId = Integer.parseInt(companyIdStr);
            int templateId = Integer.parseInt(templateIdStr);
            // 角色
            List<Role> roles = roleService.queryAll(companyId);
            // 部门
            List<Department> departments = departmentService.listDepartments(companyId);
            // 人员
            List<User> users = userService.queryAll(companyId);
            // 只保留userType为3的用户
            List<User> viewUsers = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                int userType = user.getUserType();
                // Only userType 3 is kept; all other user types are left out of both the flat list
                // and the department tree.
                if (userType == 3) {
                    viewUsers.add(user);
                }
            }

            JSONArray roleArray = new JSONArray();
            for (Role role : roles) {
                JSONObject object = new JSONObject();
                object.put("name", role.getName());
                object.put("value", role.getId());

                roleArray.add(object);
            }

            JSONArray userArray = new JSONArray();
            for (User user : viewUsers) {
                // 用户没有部门id,直接加入
                if (user.getDepartmentId() == 0) {
                    // departmentId 0 means no department; these users appear at the top level,
                    // before any department.
                    JSONObject noDepartmentUser = new JSONObject();
                    noDepartmentUser.put("name", user.getName());
                    noDepartmentUser.put("value", user.getId());
                    userArray.add(noDepartmentUser);
                }
            }

            // Departments are nested under their roots, and each user is attached to the
            // department that matches their departmentId.
            JSONArray levelDepartments = processDepartment(departments, viewUsers);

            userArray.addAll(levelDepartments);

            result.put("state", "success");
            result.put("role", roleArray);
            result.put("users", userArray);
        } catch (Exception e) {
            result.put("state", "failed");
        }

        return result;
    }

    /**
     * Stores one rule parsed from the rule JSON by wrapping it in a single-element list for
     * insertBatch. Any parse or insert error returns only state failed.
     */
    @ResponseBody
    @RequestMapping(path = "/saveRules", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object saveRules(HttpServletRequest request, @RequestParam(name = "rule", required = true) String rule) {
        JSONObject result = new JSONObject();
        try {
            SysSendRule sysRule = JSON.parseObject(rule, SysSendRule.class);
            List<SysSendRule> list = new ArrayList<>();
            list.add(sysRule);
            this.sysSendRuleMapper.insertBatch(list);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
        }

        return result;
    }

    /**
     * Updates one rule from the rule JSON. Which row changes depends on the fields the mapper
     * reads from the parsed object.
     */
    @ResponseBody
    @RequestMapping(path = "/updateRules", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object updateRules(HttpServletRequest request, @RequestParam(name = "rule", required = true) String rule) {
        JSONObject result = new JSONObject();
        try {
            SysSendRule sysRule = JSON.parseObject(rule, SysSendRule.class);
            sysSendRuleMapper.updateRule(sysRule);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
        }

        return result;
    }

    /**
     * Returns every rule of templateId in the table shape code/msg/count/data, with count equal to
     * the list size. On failure only state failed is set, without code.
     */
    @ResponseBody
    @RequestMapping(path = "/listRules", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object listRules(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            String templateIdStr = request.getParameter("templateId");
            int templateId = Integer.parseInt(templateIdStr);
            List<SysSendRule> rules = sysSendRuleMapper.listById(templateId);

            result.put("data", rules);
            result.put("count", rules.size());
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            result.put("state", "failed");
        }

        return result;
    }

    /**
     * Deletes one rule by id. A missing or non-numeric id returns failed before the mapper is
     * called.
     */
    @ResponseBody
    @RequestMapping(path = "/delRule", method = { RequestMethod.GET,
            RequestMethod.POST }, produces = "application/json;charset=UTF-8")
    public Object delRule(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int id = Integer.parseInt(request.getParameter("id"));
            sysSendRuleMapper.delById(id);

            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
        }

        return result;
    }

    /**
     * Builds the department tree for the send-rule user picker. Each department with pId 0 becomes
     * a root whose children are its own users first, then its subdepartments from
     * processChildrenDepart. Departments are nodes with the department id as value, and users are
     * leaves with the user id as value. Users in a department not reachable from any root do not
     * appear.
     */
    public JSONArray processDepartment(List<Department> departments, List<User> users) {
        JSONArray jsonArray = new JSONArray();
        List<Department> rootDepartment = new ArrayList<Department>();
        for (int i = 0; i < departments.size(); i++) {
            Department department = departments.get(i);
            if (department.getpId() == 0) {
                rootDepartment.add(department);
            }
        }

        for (int i = 0; i < rootDepartment.size(); i++) {
            Department root = rootDepartment.get(i);

            JSONObject rootObj = new JSONObject();
            rootObj.put("name", root.getDepartmentName());
            rootObj.put("value", root.getId());
            JSONArray userArray = new JSONArray();

            // 加入直属用户
            for (int j = 0; j < users.size(); j++) {
                User user = users.get(j);
                if (user.getDepartmentId() == root.getId()) {
                    JSONObject userObj = new JSONObject();
                    userObj.put("name", user.getName());
                    userObj.put("value", user.getId());
                    userArray.add(userObj);
                }
            }

            // 获取递归子部门
            userArray.addAll(processChildrenDepart(root, departments, users));

            rootObj.put("children", userArray);

            jsonArray.add(rootObj);
        }

        return jsonArray;
    }

    /**
     * Returns the subdepartment nodes of department, each with its users first and its own
     * subdepartments after. For example, with root 1, department 2 under 1, department 3 under 2,
     * user u in 2 and v in 3, processChildrenDepart(1) gives [{2, children:[u, {3,
     * children:[v]}]}]. A cycle among departments recurses until a StackOverflowError.
     */
    public JSONArray processChildrenDepart(Department department, List<Department> departments, List<User> users) {
        JSONArray res = new JSONArray();

        // 如果没有下级部门
        if (!hasSonDepartment(department, departments)) {
            // A department without subdepartments adds an empty array, so the result stays empty.
            JSONArray userArray = new JSONArray();
            res.addAll(userArray);
        } else {
            for (int i = 0; i < departments.size(); i++) {
                Department childDepartment = departments.get(i);

                if (childDepartment.getpId() == department.getId()) {
                    JSONArray departRes = new JSONArray();
                    // 添加此部门下的人员
                    for (int j = 0; j < users.size(); j++) {
                        User user = users.get(j);
                        if (user.getDepartmentId() == childDepartment.getId()) {
                            JSONObject userObj = new JSONObject();
                            userObj.put("name", user.getName());
                            userObj.put("value", user.getId());
                            departRes.add(userObj);
                        }
                    }
                    // 添加本部门
                    JSONObject deptObj = new JSONObject();
                    deptObj.put("name", childDepartment.getDepartmentName());
                    deptObj.put("value", childDepartment.getId());
                    // 添加下级部门
                    departRes.addAll(processChildrenDepart(childDepartment, departments, users));

                    deptObj.put("children", departRes);
                    res.add(deptObj);
                }
            }
        }

        return res;
    }

    /**
     * True as soon as any department lists this one as its pId; a linear scan over the whole list.
     */
    public boolean hasSonDepartment(Department department, List<Department> departments) {
        int id = department.getId();
        for (int i = 0; i < departments.size(); i++) {
            Department cur = departments.get(i);
            if (cur.getpId() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * 把jsonarray转为json层级结构
     * @param jsonArray
     * @return
     */
    public static List<JSONObject> convertToTree(JSONArray jsonArray) {
        // Map to hold all nodes
        Map<Integer, JSONObject> nodeMap = new HashMap<Integer, JSONObject>();
        // Works in two passes. First every non-template node is indexed by id; then each node is
        // attached to its parent's children array, or collected as a root when pid is 0. Because
        // the index is complete before attaching, a child listed before its parent still finds it.
        // Nodes whose pid is neither 0 nor a known directory are dropped, and a missing pid makes
        // getInteger return null so the unboxing throws.
        List<JSONObject> rootNodes = new ArrayList<>();

        // Populate the map with the directory nodes (a template's id may equal a directory's)
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject node = jsonArray.getJSONObject(i);
            // For example, when directory id 4 and template id 4 both appear, only the directory
            // enters the map, so a template with pid 4 attaches under the directory.
            if (!node.getBooleanValue("isTemp")) {
                nodeMap.put(node.getInteger("id"), node);
            }
        }

        // Build the tree
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject node = jsonArray.getJSONObject(i);
            int pid = node.getInteger("pid");
            if (pid == 0) {
                // Root node
                rootNodes.add(node);
            } else {
                // Child node
                JSONObject parentNode = nodeMap.get(pid);
                if (parentNode != null) {
                    // children is created only when needed, so a directory without children has no
                    // children key.
                    if (!parentNode.containsKey("children")) {
                        parentNode.put("children", new JSONArray());
                    }
                    parentNode.getJSONArray("children").add(node);
                }
            }
        }

        return rootNodes;
    }


    /**
     * Creates an empty template for the caller. Only users whose userType is 2 or 4 may create
     * one, and a name the same user already has is refused. The empty .cel JSON is written to
     * <class-loader root>/cel/<companyId>/<userId>/<name>.cel, then a row is saved and its new id
     * is returned in message. The file is written before the row, so a failing save leaves the
     * file on disk.
     */
    @RequestMapping("/newTemplate")
    @ResponseBody
    public Object newTemplate(HttpServletRequest request){
        JSONObject result = new JSONObject();
        try {
            // JSON content written into every newly created .cel file.
            String emptyTemplateContent = "{\"FileType\":\"EFReport.cel\",\"Version\":\"8.1\",\"SEV\":false,\"SheetArray\":[{\"SheetName\":\"sheet1\",\"SheetType\":1,\"Columns\":[{\"I\":1,\"W\":80},{\"I\":2,\"W\":80},{\"I\":3,\"W\":80},{\"I\":4,\"W\":80},{\"I\":5,\"W\":80},{\"I\":6,\"W\":80},{\"I\":7,\"W\":80},{\"I\":8,\"W\":80}],\"ColumnCount\":9,\"Rows\":[{\"I\":1,\"H\":27},{\"I\":2,\"H\":27},{\"I\":3,\"H\":27},{\"I\":4,\"H\":27},{\"I\":5,\"H\":27},{\"I\":6,\"H\":27},{\"I\":7,\"H\":27},{\"I\":8,\"H\":27},{\"I\":9,\"H\":27},{\"I\":10,\"H\":27},{\"I\":11,\"H\":27},{\"I\":12,\"H\":27},{\"I\":13,\"H\":27},{\"I\":14,\"H\":27},{\"I\":15,\"H\":27},{\"I\":16,\"H\":27},{\"I\":17,\"H\":27},{\"I\":18,\"H\":27},{\"I\":19,\"H\":27},{\"I\":20,\"H\":27},{\"I\":21,\"H\":27},{\"I\":22,\"H\":27},{\"I\":23,\"H\":27},{\"I\":24,\"H\":27},{\"I\":25,\"H\":27},{\"I\":26,\"H\":27},{\"I\":27,\"H\":27},{\"I\":28,\"H\":27},{\"I\":29,\"H\":27},{\"I\":30,\"H\":27}],\"RowCount\":31,\"Cells\":[],\"PageSetupInfo\":{\"PrintHidedData\":false,\"PrintCellLine\":true,\"PaperType\":7,\"PaperWidth\":210.0,\"PaperHeight\":297.0,\"PaperWidth\":210.0,\"LeftMargin\":20,\"RightMargin\":20,\"TopMargin\":20,\"BottomMargin\":20,\"Ori\":0,\"CenterH\":false,\"CenterV\":false},\"UploadInfos\":[],\"DataCheckInfos\":[],\"CustomUploadInfos\":[],\"CustomDataCheckInfos\":[]}],\"FontList\":[],\"ColorList\":[],\"CellMarginList\":[],\"CellTypeInfoList\":[],\"ExprErrorStr\":\"\",\"SheetBKColor\":-1,\"WebCellPercent\":false,\"KeepHVRatio\":false,\"RepaintInterval\":0,\"ShowParamToolBar\":true,\"ShowToolBar\":true,\"ShowSheetNameTag\":true,\"ModelJS\":\"\",\"AddRecordBtnShowJS\":\"\",\"AddRecordBtnHyperlink\":\"\",\"AlertReport\":false,\"ChartTheme\":\"\",\"IsShowCenter\":false,\"ParamInterval\":4,\"IsSearchByDefaultParam\":false,\"ShowInfiniteStr\":\"∞\",\"ShowSceneBorder\":true,\"SceneBorderW\":1024,\"SceneBorderH\":768}";
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            String templateName = request.getParameter("templateName");
            String templateType = request.getParameter("typeId");
            User user = userService.loadById(userId);
            int userType = user.getUserType();
            // Any other user type gets failed with a permission message, and nothing is created.
            if (userType != 2 && userType != 4){
                result.put("state", "failed");
                result.put("message","当前用户无创建模板权限");
            }else {
                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("templateName",templateName);
                // The duplicate check is per user and by exact name, done through the service.
                int count = templateService.countByUserIdAndTemplateName(params);
                if (count > 0){
                    result.put("state", "failed");
                    result.put("message","创建失败，存在同名的模板");
                }else {
                    // The company comes from the stored user, not from the request.
                    int companyId = user.getCompanyId();
                    // Resource paths are URL-encoded, so the class-loader root is decoded as UTF-8
                    // before building file paths, turning %20 back into a space, for example.
                    String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
                    String celPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId;
                    // inside rejects names such as ../x that would leave the user's folder. The
                    // check still works for a folder that does not exist yet, because canonical
                    // paths do not require the path to exist.
                    File file = inside(celPath, templateName + ".cel");
                    // commons-io creates any missing parent folders, and this overload writes with
                    // the platform default charset.
                    FileUtils.writeStringToFile(file, emptyTemplateContent);
                    Template newTemplate = new Template();
                    newTemplate.setPath(templateName + ".cel");
                    newTemplate.setName(templateName);
                    newTemplate.setUserId(userId);
                    newTemplate.setCreateTime(sdf.format(new Date()));
                    // A missing typeId puts the template under type 0. A non-numeric one throws
                    // here, after the file has already been written.
                    newTemplate.setTypeId(templateType == null ? 0 : Integer.parseInt(templateType));

                    // saveTemp returns the new id, which is sent back as message.
                    int newId = templateService.saveTemp(newTemplate);
                    result.put("state", "success");
                    result.put("message",newId);
                }
            }
        }catch (Exception e){
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 目录dir中名为name的文件, name带有目录(如../)而使文件不在dir中时抛出异常
     */
    private static File inside(String dir, String name) throws IOException {
        // Compares the canonical parent of dir/name with the canonical dir. For example, with dir
        // base/1/2, a.cel passes; ../x.cel has parent base/1 and throws; sub/a.cel has parent
        // base/1/2/sub and also throws, so names may not contain folders at all. The returned File
        // is dir/name as given, not its canonical form.
        File file = new File(dir, name);
        if (!file.getCanonicalFile().getParentFile().equals(new File(dir).getCanonicalFile())) {
            throw new IOException("文件名不合法:" + name);
        }
        return file;
    }
}
