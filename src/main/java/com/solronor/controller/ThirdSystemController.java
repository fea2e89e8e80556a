/*
 * Gives outside systems HTTP endpoints under /thirdSys to manage report templates, record and
 * query SQL logs, export reports as Excel, PDF or Word (singly, zipped in bulk, or merged into one
 * PDF), and compress or uncompress template text. Template files sit on disk as
 * cel/<companyId>/<userId>/<name>.cel while their rows go through the template service, so create,
 * rename, clone and delete touch both. Each report call goes to the shared engine, which returns
 * an integer pathId naming an output directory under the cached exportpath root. Batch PDF
 * endpoints run in two steps: a POST builds a file under classes/temp and returns a UUID, and a
 * GET streams it once and deletes it.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.core.ReportEngineLibrary;
import com.solronor.entity.Company;
import com.solronor.entity.RoleTemplateRel;
import com.solronor.entity.SqlLog;
import com.solronor.entity.Template;
import com.solronor.entity.User;
import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.RoleTemplateRelMapper;
import com.solronor.mapper.SqlLogMapper;
import com.solronor.service.ICompanyService;
import com.solronor.service.IRoleService;
import com.solronor.service.ITemplateService;
import com.solronor.service.IUserService;
import com.solronor.util.CacheManager;
import com.solronor.util.PdfUtils;
import com.solronor.util.WebUtil;
import com.solronor.util.ZipUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
* @description: the interactive connection between third party systems and SolroNor Server
* @package com.solronor.controller
*/
@RequestMapping("/thirdSys")
@Controller("thirdSystemController")
public class ThirdSystemController extends BaseController {
    /**
     * Shared by every handler and by the worker threads of the batch PDF endpoints. Each Er_ call
     * used here returns an int pathId, and the handler then reads the engine's output from
     * <exportpath>/<pathId>/. For example, pathId 57 from Er_ExportReportPDF is followed by a read
     * of <exportpath>/57/exportReport.pdf, and 57 from Er_GetDataByTemplet by a read of
     * <exportpath>/57/cellsInfo.json.
     */
    private static final ReportEngineLibrary engine = ReportEngineLibrary.instance;
    @Autowired
    IUserService userService;
    @Autowired
    ITemplateService templateService;
    @Autowired
    IRoleService roleService;
    /**
     * Used only by getTemplates, to turn a role id into the template ids linked to that role.
     */
    @Autowired
    RoleTemplateRelMapper roleTemplateRelMapper;
    @Autowired
    ICompanyService companyService;
    /**
     * Stores the rows that efLog writes; listSqlLogs counts and pages them and clearSqlLogs
     * deletes them per user.
     */
    @Autowired
    SqlLogMapper sqlLogMapper;
    /**
     * Formats the createTime of new templates and SQL logs as year-month-day
     * hours:minutes:seconds. FastDateFormat can be held as one static instance and used by
     * concurrent request threads, which a shared SimpleDateFormat cannot.
     */
    private static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * get third system public key
     * @param request
     * @return
     */
    @RequestMapping("/getPublic")
    @ResponseBody
    public String getPublicKey(HttpServletRequest request) {
        try {
            // Returns whatever the servlet context holds under "publicKey", or null when nothing
            // is stored there. Any exception, such as a ClassCastException when the stored value
            // is not a String, makes the method return a fixed failure text instead of a key.
            ServletContext sc = request.getSession().getServletContext();
            return (String) sc.getAttribute("publicKey");
        } catch (Exception e) {
            return "获取公钥失败";
        }
    }

    /**
     * get the templates available to a user by userId
     * @param request
     * @return
     */
    @RequestMapping("/getTemplates")
    @ResponseBody
    public Object getTemplates(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // A missing or non-numeric userId makes parseInt throw NumberFormatException, and the
            // catch below turns that into state "failed" with no templates key. If loadById yields
            // null, reading the user type throws as well and ends the same way.
            int userId = Integer.parseInt(request.getParameter("userId"));
            User user = userService.loadById(userId);
            int userType = user.getUserType();

            // The user type alone picks the source of the list: types 2 and 4 get the templates
            // they designed, type 3 gets the templates reachable through their roles, and every
            // other type gets state "failed" with no list.
            if (userType == 2 || userType == 4) {
                List<Template> templateList = templateService.listTemplateByDesignUserId(userId);
                result.put("state", "success");
                result.put("templates", templateList);
            } else if (userType == 3) {
                // Walks user to roles to role-template links to templates, issuing one template
                // query per link. There is no de-duplication, so a template linked to two of the
                // user's roles is listed twice; the order is role order first and link order
                // within each role.
                List<Template> templates = new ArrayList<>();
                List<UserRoleRel> roles = roleService.listRoleByUserId(userId);
                for (int i = 0; i < roles.size(); i++) {
                    UserRoleRel userRoleRel = roles.get(i);
                    int roleId = userRoleRel.getRoleId();
                    List<RoleTemplateRel> roleTemplateRels = roleTemplateRelMapper.loadByRoleId(roleId);
                    for (int j = 0; j < roleTemplateRels.size(); j++) {
                        RoleTemplateRel roleTemplateRel = roleTemplateRels.get(j);
                        int templateId = roleTemplateRel.getTplId();
                        Template template = templateService.load(templateId);
                        templates.add(template);
                    }
                }
                result.put("state", "success");
                result.put("templates", templates);
            } else {
                result.put("state", "failed");
            }
        } catch (Exception e) {
            result.put("state", "failed");
        }
        return result;
    }
    /**
     * list all companies
     * @param request
     * @return
     */
    @RequestMapping("/getCompanies")
    @ResponseBody
    public Object getCompanies(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // The list goes out under the singular key "company", so callers must read that key
            // and not "companies".
            List<Company> companies = companyService.listCompanies();
            result.put("state", "success");
            result.put("company", companies);
        } catch (Exception e) {
            result.put("state", "failed");
        }
        return result;
    }

    /**
     * get users by companyId
     * @param request
     * @return
     */
    @RequestMapping("/getUsers")
    @ResponseBody
    public Object getUsers(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // companyId is required; a missing or non-numeric value ends in state "failed" through
            // the catch below.
            int companyId = Integer.parseInt(request.getParameter("companyId"));
            List<User> users = userService.queryAll(companyId);
            result.put("state", "success");
            result.put("users", users);
        } catch (Exception e) {
            result.put("state", "failed");
        }
        return result;
    }
    /**
     * delete template by templateId
     * @param request
     * @return
     */
    @RequestMapping("/delTemplate")
    @ResponseBody
    public Object delTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int templateId = Integer.parseInt(request.getParameter("templateId"));
            // The file path is built from the template's owner (its userId and that user's
            // companyId), not from any request parameter, so the caller only supplies the template
            // id.
            Template template = templateService.load(templateId);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            // Resolves the root of the class loader's resources, URL-decoded so an escaped space
            // such as %20 becomes a real space. The path already ends with a slash, so adding
            // File.separator yields a doubled separator, e.g. classes//cel/3/12/sales.cel, which
            // File accepts.
            String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
            String celPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId;
            File file = new File(celPath + File.separator + template.getName() + ".cel");
            // The file is removed first and the row second; when no file exists only the row is
            // removed. The boolean from delete() is not checked, so a file that could not be
            // deleted still leaves the operation reported as success.
            if (file.exists()) {
                file.delete();
            }
            templateService.remove(templateId);
            result.put("state", "success");
            result.put("message", "删除成功");
        } catch (Exception e) {
            result.put("state", "failed");
        }
        return result;
    }

    /**
     * create a new template
     * @param request
     * @return
     */
    @RequestMapping("/newTemplate")
    @ResponseBody
    public Object newTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // Written verbatim, leading spaces and trailing newline included, into every new
            // template file. It describes one sheet named sheet1 with ColumnCount 9 and RowCount
            // 11, eight column entries of width 80, ten row entries of height 27, and a page setup
            // with 20 on each margin.
            String emptyTemplateContent = "    {\"AddRecordBtnHyperlink\":\"\",\"AddRecordBtnShowJS\":\"\",\"AlertReport\":false,\"CellTypeInfoList\":[],\"ChartTheme\":\"\",\"ColorList\":[],\"DSArray\":[],\"ExprErrorStr\":\"\",\"FileType\":\"SolroNor\",\"FontList\":[],\"IsSearchByDefaultParam\":false,\"IsShowCellTag\":true,\"IsShowCenter\":false,\"KeepHVRatio\":false,\"ModelJS\":\"\",\"ParamInterval\":4,\"RepaintInterval\":0,\"SEV\":false,\"SheetArray\":[{\"Cells\":[],\"ColumnCount\":9,\"Columns\":[{\"I\":1,\"W\":80},{\"I\":2,\"W\":80},{\"I\":3,\"W\":80},{\"I\":4,\"W\":80},{\"I\":5,\"W\":80},{\"I\":6,\"W\":80},{\"I\":7,\"W\":80},{\"I\":8,\"W\":80}],\"CustomDataCheckInfos\":[],\"CustomUploadInfos\":[],\"DataCheckInfos\":[],\"PageSetupInfo\":{\"BottomMargin\":20,\"CenterH\":false,\"CenterV\":false,\"LeftMargin\":20,\"Ori\":0,\"PaperHeight\":297,\"PaperType\":0,\"PaperWidth\":210,\"PrintCellLine\":true,\"PrintHidedData\":false,\"RightMargin\":20,\"TopMargin\":20},\"RowCount\":11,\"Rows\":[{\"H\":27,\"I\":1},{\"H\":27,\"I\":2},{\"H\":27,\"I\":3},{\"H\":27,\"I\":4},{\"H\":27,\"I\":5},{\"H\":27,\"I\":6},{\"H\":27,\"I\":7},{\"H\":27,\"I\":8},{\"H\":27,\"I\":9},{\"H\":27,\"I\":10}],\"SheetName\":\"sheet1\",\"SheetType\":1,\"UploadInfos\":[]}],\"SheetBKColor\":-1,\"ShowParamToolBar\":true,\"ShowSheetNameTag\":true,\"ShowToolBar\":true,\"Version\":\"7.3\",\"WebCellPercent\":false}\n";
            int userId = Integer.parseInt(request.getParameter("userId"));
            String templateName = request.getParameter("templateName");
            User user = userService.loadById(userId);
            int userType = user.getUserType();
            // Only user types 2 and 4 may create templates; any other type gets a permission
            // failure message and nothing is written.
            if (userType == 2 || userType == 4) {
                //check the template name
                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("templateName", templateName);
                // Names are unique per owner only: the count is keyed on userId plus name, so two
                // users may each have a template named sales, since their files live in different
                // userId directories.
                int count = templateService.countByUserIdAndTemplateName(params);
                if (count > 0) {
                    result.put("state", "failed");
                    result.put("message", "创建失败，存在同名的模板");
                } else if (!templateName.equals(new File(templateName).getName())) {
                    result.put("state", "failed");
                    result.put("message", "创建失败，模板名称不合法");
                } else {
                    int companyId = user.getCompanyId();
                    //save the cel file
                    String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
                    // The file name is the raw template name plus .cel under the owner's company
                    // and user directories; the export endpoints later rebuild the same layout
                    // from the cached celpath root, which therefore has to point at this cel
                    // directory.
                    String celPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId + File.separator + templateName + ".cel";
                    File file = new File(celPath);
                    // Commons IO creates any missing parent directories, so the first template of
                    // a new user or company needs no mkdir. The two-argument form writes with the
                    // platform default charset.
                    FileUtils.writeStringToFile(file, emptyTemplateContent);
                    //new template
                    Template newTemplate = new Template();
                    // Only the relative file name is stored; the directory is always rebuilt from
                    // the owner's company and user ids when the file is needed.
                    newTemplate.setPath(templateName+".cel");
                    newTemplate.setName(templateName);
                    newTemplate.setUserId(userId);
                    newTemplate.setCreateTime(sdf.format(new Date()));
                    // On success the new row's id is returned as a number in "message", whereas
                    // every failure puts text there, so callers must check state first.
                    int newId = templateService.saveTemp(newTemplate);
                    result.put("state", "success");
                    result.put("message", newId);
                }
            } else {
                result.put("state", "failed");
                result.put("message", "当前用户无创建模板权限");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            // getMessage() may be null, for example for a NullPointerException, in which case the
            // response carries state "failed" with a null message.
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * rename a template by templateId
     * @param request
     * @return
     */
    @RequestMapping("/renameTemplate")
    @ResponseBody
    public Object renameTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // A missing or non-numeric templateId throws NumberFormatException and surfaces as
            // state "failed" with the exception message.
            int templateId = Integer.parseInt(request.getParameter("templateId"));
            Template template = templateService.load(templateId);
            if (template == null) {
                result.put("state", "failed");
                result.put("message", "模板不存在");
            } else {
                int userId = template.getUserId();
                User user = userService.loadById(userId);
                String name = request.getParameter("name");
                //check the template name
                Map<String, Object> params = new HashMap<>();
                params.put("userId", userId);
                params.put("templateName", name);
                // The duplicate check uses the owner's id taken from the template row, so the new
                // name must be unused among that owner's templates; renaming a template to its own
                // current name counts as a duplicate and fails.
                int count = templateService.countByUserIdAndTemplateName(params);
                if (count > 0) {
                    result.put("state", "failed");
                    result.put("message", "重命名失败，存在同名的模板");
                } else if (!name.equals(new File(name).getName())) {
                    result.put("state", "failed");
                    result.put("message", "重命名失败，模板名称不合法");
                } else {
                    int companyId = user.getCompanyId();
                    //rename the cel file
                    String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
                    String celPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId + File.separator + template.getName() + ".cel";
                    File file = new File(celPath);

                    String newPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId + File.separator + name + ".cel";
                    File newFile = new File(newPath);
                    // File.renameTo returns false rather than throwing, for example when the
                    // source file is missing; turning that into an exception ends the method
                    // before the database update, and the catch returns the message as the failure
                    // text.
                    if (!file.renameTo(newFile)) {
                        throw new Exception("重命名失败");
                    }
                    file.delete();
                    //rename by db
                    Template renamedTemplate = new Template();
                    renamedTemplate.setName(name);
                    renamedTemplate.setPath(name+".cel");
                    renamedTemplate.setId(templateId);
                    templateService.renameTemplate(renamedTemplate);
                    result.put("state", "success");
                    result.put("message", "重命名成功");
                }
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * clone a template by templateId
     * @param request
     * @return
     */
    @RequestMapping("/cloneTemplate")
    @ResponseBody
    public Object cloneTemplate(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int templateId = Integer.parseInt(request.getParameter("templateId"));
            Template template = templateService.load(templateId);
            if (template == null) {
                result.put("state", "failed");
                result.put("message", "要克隆的模板不存在");
            } else {
                int userId = template.getUserId();
                User user = userService.loadById(userId);
                //放克隆后的名字
                long timeStamp = System.currentTimeMillis();
                // The clone is named after the original plus an underscore and the current epoch
                // milliseconds, e.g. "sales" becomes "sales_" followed by the millisecond count.
                // No duplicate check is made, so two clones of the same template within one
                // millisecond receive the same name.
                String newName = template.getName() + "_" + timeStamp;
                //克隆
                int companyId = user.getCompanyId();
                String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
                // Source and copy share the owner's directory, so the clone belongs to the same
                // user and company as the original.
                String celPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId + File.separator + template.getName() + ".cel";
                File file = new File(celPath);
                String newPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId + File.separator + newName + ".cel";
                File newFile = new File(newPath);
                // copyFile throws when the source file is missing, which happens before saveTemp,
                // so no row is created for a clone whose file could not be copied; the exception
                // message is returned instead.
                FileUtils.copyFile(file, newFile);
                //new template
                Template newTemplate = new Template();
                newTemplate.setPath(newName+".cel");
                newTemplate.setName(newName);
                newTemplate.setUserId(userId);
                newTemplate.setCreateTime(sdf.format(new Date()));
                int newId = templateService.saveTemp(newTemplate);
                // On success "message" is an object pairing the original id and name with the
                // clone's new id and name, so the caller can map one to the other without another
                // lookup.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("oldID", templateId);
                jsonObject.put("oldName", template.getName());
                jsonObject.put("cloneID", newId);
                jsonObject.put("cloneName", newName);
                result.put("state", "success");
                result.put("message", jsonObject);
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }
    /**
     * Save an SQL log for a template
     * @param request
     * @return
     */
    @RequestMapping("/efLog")
    @ResponseBody
    public Object efLog(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            String templateName = request.getParameter("templateName");
            String userInfo = request.getParameter("userInfo");
            // pathId is the only field parsed as a number; a missing or non-numeric value throws
            // NumberFormatException and the log is not saved.
            String pathId = request.getParameter("pathId");
            String params = request.getParameter("params");
            String sql = request.getParameter("sql");
            System.out.println("pathId:" + pathId);
            SqlLog sqlLog = new SqlLog();
            sqlLog.setTemplateName(templateName);
            sqlLog.setPathId(Integer.parseInt(pathId));

            // A null params or the literal text "undefined" leaves the log's params unset, so
            // either input stores the same thing.
            if(params!=null && !("undefined").equals(params)){
                sqlLog.setParams(params);
            }
            sqlLog.setDataSql(sql);
            sqlLog.setCreateTime(sdf.format(new Date()));

            // userInfo must be present: null throws on equals and ends in "failed". An empty
            // string skips the lookup and saves the log without user or company fields. Otherwise
            // it is a JSON array of key/value objects, and each entry with key "efId" fills the
            // user fields; if several exist, the last one wins. For example
            // [{"key":"efId","value":"12"}] stores user 12 with that user's name and company.
            if(!userInfo.equals("")) {
                JSONArray userInfoArray = JSONArray.parseArray(userInfo);
                for (int i = 0; i < userInfoArray.size(); i++) {
                    JSONObject jsonObject = userInfoArray.getJSONObject(i);
                    if (jsonObject.getString("key") != null) {
                        if (jsonObject.getString("key").equals("efId")) {
                            int userId = Integer.parseInt(jsonObject.getString("value"));
                            User user = userService.loadById(userId);
                            sqlLog.setUserId(userId);
                            sqlLog.setUserName(user.getName());
                            sqlLog.setCompanyId(user.getCompanyId());
                            sqlLog.setCompanyName(user.getCompanyName());
                        }
                    }
                }
            }
            sqlLogMapper.save(sqlLog);
            result.put("state","success");
        } catch (Exception e){
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        // Unlike most handlers here, the JSON is returned already serialized as a String.
        return result.toString();
    }

    /**
     * querying sql logs for all templates under the logged in account
     * @param name
     * @param page
     * @param limit
     * @param request
     * @param session
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/listSqlLogs", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public Object listSqlLogs(String name, Integer page, Integer limit, HttpServletRequest request, HttpSession session){
        JSONObject result = new JSONObject();
        try {
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            String efUserIdStr = request.getParameter("ef_userId");
            // ef_userId is required and decides whose logs are listed; a missing value throws and
            // takes the error branch below with code 1.
            int userId = Integer.parseInt(efUserIdStr);
            // The end date is moved one day forward before querying. It is parsed with a two-digit
            // year pattern, where exactly two digits are expanded by SimpleDateFormat's century
            // rule and four digits are read literally, then Calendar adds a day with rollover, so
            // the last day of a month becomes the first day of the next. The result is written
            // back with a four-digit year.
            if(end!=null && !end.equals("")){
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
                String dayEnd = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                end = dayEnd;
            }
            // Converts a 1-based page into a row offset: page 3 with limit 10 gives (3 - 1) * 10 =
            // 20, so rows 20 to 29 are requested. A null page or limit fails unboxing with a
            // NullPointerException and takes the error branch.
            int startNum = (page - 1) * limit;
            String templateName = request.getParameter("templateName");
            Map<String, Object> countParam = new HashMap<>();
            // templateName is added only when present, while start, end and userId are always put,
            // even as null, so the count and the list use the same filters.
            if(templateName!=null){
                countParam.put("templateName",templateName);
            }
            countParam.put("userId",userId);
            countParam.put("start",start);
            countParam.put("end",end);
            // The count query has the same filters but no paging, so "count" is the total across
            // all pages and not the size of this page.
            int total = sqlLogMapper.countLogs(countParam);

            Map<String, Object> param = new HashMap<>();
            if(templateName!=null){
                param.put("templateName",templateName);
            }
            param.put("startNum",startNum);
            param.put("limit",limit);
            param.put("userId",userId);
            param.put("start",start);
            param.put("end",end);
            List<SqlLog> data = sqlLogMapper.listLogs(param);
            result.put("state", "success");
            // The response carries both the code, msg, count and data fields used by the paging
            // table and the state field used elsewhere in this controller; code 0 marks success.
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }
            result.put("data",dataArray);
            result.put("count", total);
            result.put("code", 0);
            result.put("msg","success");
        } catch (Exception e) {
            // Every field the table reads is set on failure too: code 1, null data and count 0,
            // plus state and the exception message.
            e.printStackTrace();
            result.put("code", 1);
            result.put("msg","error");
            result.put("data", null);
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * clear the SQL logs of a user
     * @param request
     * @param session
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/clearSqlLogs", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public Object clearSqlLogs(HttpServletRequest request, HttpSession session){
        JSONObject result = new JSONObject();
        try {
            // Removes every SQL log row of the given ef_userId in one call; a missing or
            // non-numeric id throws and returns state "failed" without deleting anything.
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            sqlLogMapper.delete(userId);
            result.put("state","success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Obtain data for the given cells of a template through the company's database connections
     * Models:
     *      1.Request interface input params:templateId,cellInfo
     *      2.cellInfo:JSON array of the cells to query
     *      3.return param:state,res(content of cellsInfo.json) or message
     * @param request
     * @return
     */
    @RequestMapping("/getDataByTemplet")
    @ResponseBody
    public Object getDataByTemplet(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // templateId is required; a template that does not exist returns a failure message
            // before any file path is built.
            int templateId = Integer.parseInt(request.getParameter("templateId"));
            String cellInfo = request.getParameter("cellInfo");
            Template template = templateService.load(templateId);
            if (template == null) {
                result.put("state", "failed");
                result.put("message", "模板不存在");
            } else {
                int userId = template.getUserId();
                User user = userService.loadById(userId);
                int companyId = user.getCompanyId();
                // Both the template file and the connection file are located from the cached
                // classpath root: cel/<companyId>/<userId>/<name>.cel and
                // conn/<companyId>/conn.json, with companyId taken from the template's owner.
                String classesPath = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
                String celPath = classesPath + File.separator + "cel" + File.separator + companyId + File.separator + userId
                        + File.separator + template.getName() + ".cel";
                //the company's database connection information is read from conn.json
                String remoteIp = request.getRemoteAddr();
                // cellInfo is parsed and serialized again, so input that is not a JSON array fails
                // here, before the engine runs.
                JSONArray cells = JSONArray.parseArray(cellInfo);
                String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
                String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
                // Each path and the cell list are URL-encoded with UTF-8 before being handed to
                // the engine; the last argument is passed as an empty string.
                int pathId = engine.Er_GetDataByTemplet(URLEncoder.encode(connPath, "UTF-8"), remoteIp, URLEncoder.encode(celPath, "UTF-8"), URLEncoder.encode(cells.toString(), "UTF-8"), "");
                //read data
                String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath").toString();
                String pathDir = exportDir + File.separator + pathId;
                // The engine leaves its answer in cellsInfo.json inside its pathId directory; the
                // text is returned as-is in "res" without parsing, so callers receive a JSON
                // string inside the JSON response.
                File exportFile = new File(pathDir + File.separator + "cellsInfo.json");
                String res = FileUtils.readFileToString(exportFile);
                result.put("state", "success");
                result.put("res", res);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * exportExcels
     * @param templateIds
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/expExcels", method = RequestMethod.GET)
    public void expExcels(@RequestParam(name = "templateIds", required = true) String templateIds, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            // params is an optional JSON object keyed by template id, each value being the
            // parameter string for that template. For templateIds "5,9" and params {"5":"a=1"},
            // template 5 is exported with a=1 and template 9 with no parameters.
            String params = request.getParameter("params");
            if (null != params) {
                paramObj = JSONObject.parseObject(params);
            }
            // The owner ids come from the ef_userId and ef_companyId request parameters, not from
            // the template rows, so every listed template is looked for in that one user's
            // directory.
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            // Template files are found under the cached celpath root, while the connection file
            // and the zip use the cached classpath root.
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();

            String[] idArr = templateIds.split(",");
            List<String> pathList = new ArrayList<>();
            for (int i = 0; i < idArr.length; i++) {
                String id = idArr[i];
                int idNum = Integer.parseInt(id);
                Template template = templateService.load(idNum);
                // Only the template name is URL-encoded here; the directory part of tpl is passed
                // unencoded, while connPath and the parameters are encoded separately.
                tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
                int pathId;
                if (paramObj == null) {
                    pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
                } else if (paramObj.getString(id) == null) {
                    pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
                } else {
                    pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(paramObj.getString(id), "UTF-8"), false, "", false, "", "", "");
                }
                // The engine always names its output exportReport.xlsx; copying it to <name>.xlsx
                // in the same directory gives each zip entry its template's name. An id whose
                // export left no file is skipped without any error.
                String path = exportDir + File.separator + pathId + File.separator + "exportReport.xlsx";
                String newPath = exportDir + File.separator + pathId + File.separator + template.getName() + ".xlsx";
                File excelFile = new File(path);
                if (excelFile.exists()) {
                    FileUtils.copyFile(new File(path), new File(newPath));
                    pathList.add(newPath);
                }
            }
            // A random UUID names the zip so that concurrent requests do not write the same file
            // under classes/temp.
            String zipPath = classDir + File.separator + "temp" + File.separator + UUID.randomUUID() + ".zip";
            ZipUtil.compress(pathList, zipPath, false);

            // The whole zip is read into memory so Content-Length can be set before streaming; the
            // download is always named excel.zip whatever templates it holds.
            byte data[] = FileUtils.readFileToByteArray(new File(zipPath));
            String fileName = "excel.zip";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            // Failures are only printed; since the response is written only at the end, a failure
            // before that sends no file.
            e.printStackTrace();
        }
    }


    /**
     * export_by_batch_input_params
     * @param templateId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/expExcelsById", method = RequestMethod.POST)
    public void expExcelsById(@RequestParam(name = "templateId", required = true) String templateId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONArray paramArray = null;
            // params is a JSON array of parameter strings; the one template is exported once per
            // element. A missing params leaves paramArray null, and the loop's size() call then
            // throws into the catch below.
            String params = request.getParameter("params");
            if (null != params) {
                paramArray = JSONArray.parseArray(params);
            }
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn"+ File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();
            List<String> pathList = new ArrayList<>();
            for(int i=0;i<paramArray.size();i++){
                String param =  paramArray.getString(i);
                Template template = templateService.load(Integer.parseInt(templateId));
                tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
                int pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(param, "UTF-8"), false, "", false, "", "", "");
                String path = exportDir + File.separator + pathId + File.separator + "exportReport.xlsx";
                // Each output gets its element index appended, e.g. a template named sales
                // exported with two parameter sets gives sales(0).xlsx and sales(1).xlsx, so the
                // zip entries never share a name.
                String newPath = exportDir + File.separator + pathId + File.separator + template.getName() + "(" + i + ").xlsx";
                File excelFile = new File(path);
                if (excelFile.exists()) {
                    FileUtils.copyFile(new File(path), new File(newPath));
                    pathList.add(newPath);
                }
            }
            String zipPath = classDir + File.separator + "temp"+ File.separator + UUID.randomUUID() + ".zip";
            ZipUtil.compress(pathList, zipPath, false);

            byte data[] = FileUtils.readFileToByteArray(new File(zipPath));
            String fileName = "excel.zip";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * exportExcelByParams
     * @param templateId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/expExcel", method = RequestMethod.GET)
    public void expExcel(@RequestParam(name = "templateId", required = true) String templateId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            // params is passed to the engine as one raw string and fileName, when given, replaces
            // the template name in the download name, with .xlsx always appended.
            String params = request.getParameter("params");
            String newName = request.getParameter("fileName");
            int idNum = Integer.parseInt(templateId);
            Template template = templateService.load(idNum);
            // Unlike the bulk exports, the owner is read from the template row, so no ef_userId or
            // ef_companyId parameter is needed.
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();
            tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
            int pathId;
            if (params == null) {
                pathId  = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
            } else {
                pathId  = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", "", "");
            }
            // The pathId is handed to WebUtil.validateReportEngineHandler before the output file
            // is read; an exception from it skips the download and is only printed.
            WebUtil.validateReportEngineHandler(pathId);
            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.xlsx"));
            String fileName;
            if(newName == null){
                fileName = template.getName() + ".xlsx";
            }else{
                fileName = newName + ".xlsx";
            }
            // URLEncoder encodes the download name for the header: a space becomes "+" and each
            // non-ASCII character becomes its UTF-8 bytes as %XX escapes. "UTF8" is an accepted
            // alias of the UTF-8 charset name.
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * exportExcelByParams
     * @param templateId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/expExcelBySheet", method = RequestMethod.GET)
    public void expExcelBySheet(@RequestParam(name = "templateId", required = true) String templateId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            // Follows the same steps as expExcel but calls Er_ExportReportXLSByPageSheet with true
            // as the fifth argument; the output is still read from exportReport.xlsx.
            String params = request.getParameter("params");
            String newName = request.getParameter("fileName");
            int idNum = Integer.parseInt(templateId);
            Template template = templateService.load(idNum);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();
            tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
            int pathId;
            if (params == null) {
                pathId  = engine.Er_ExportReportXLSByPageSheet(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", true, "", false, "", "", "");
            } else {
                pathId  = engine.Er_ExportReportXLSByPageSheet(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(params, "UTF-8"), true, "", false, "", "", "");
            }
            WebUtil.validateReportEngineHandler(pathId);
            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.xlsx"));
            String fileName;
            if(newName == null){
                fileName = template.getName() + ".xlsx";
            }else{
                fileName = newName + ".xlsx";
            }
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the bulk flow of expExcels for PDF: the same per-id params object, Er_ExportReportPDF
     * per template, each exportReport.pdf copied to <name>.pdf, and every produced file zipped and
     * sent as pdf.zip.
     */
    @ResponseBody
    @RequestMapping(path = "/expPdfs", method = RequestMethod.GET)
    public void expPdfs(@RequestParam(name = "templateIds", required = true) String templateIds, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            String params = request.getParameter("params");
            if (null != params) {
                paramObj = JSONObject.parseObject(params);
            }
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();

            String[] idArr = templateIds.split(",");
            List<String> pathList = new ArrayList<>();
            for (int i = 0; i < idArr.length; i++) {
                String id = idArr[i];
                int idNum = Integer.parseInt(id);
                Template template = templateService.load(idNum);
                tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
                int pathId;
                if (paramObj == null) {
                    pathId = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
                } else if (paramObj.getString(id) == null) {
                    pathId = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
                } else {
                    pathId = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(paramObj.getString(id), "UTF-8"), false, "", false, "", "", "");
                }
                String path = exportDir + File.separator + pathId + File.separator + "exportReport.pdf";
                String newPath = exportDir + File.separator + pathId + File.separator + template.getName() + ".pdf";
                File pdfFile = new File(path);
                if (pdfFile.exists()) {
                    FileUtils.copyFile(new File(path), new File(newPath));
                    pathList.add(newPath);
                }
            }
            String zipPath = classDir + File.separator + "temp" + File.separator + UUID.randomUUID() + ".zip";
            ZipUtil.compress(pathList, zipPath, false);

            byte data[] = FileUtils.readFileToByteArray(new File(zipPath));
            String fileName = "pdf.zip";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ResponseBody
    @RequestMapping(path = "/batchExpPDF", method = RequestMethod.POST)
    public String batchExpPDF(@RequestParam(name = "templateId", required = true) String templateId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // paramObj starts as an empty object, so a missing params yields null fixedParam and
            // dynamicParam, and the size() call below throws into the catch, returning state
            // "failed".
            JSONObject paramObj = new JSONObject();
            JSONArray paramArray = null;
            String params = request.getParameter("params");
            String token = request.getParameter("token");
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String remoteIp = request.getRemoteAddr();
            List<String> pathList = new ArrayList<>();
            if (null != params) {
                paramObj = JSONObject.parseObject(params);
            }
            // The body is one JSON object: fixedParam holds values common to every PDF,
            // dynamicParam is an array of per-PDF value objects, and fileNames is a parallel array
            // giving each PDF's file name by the same index.
            JSONObject fixedParam = paramObj.getJSONObject("fixedParam");
            JSONArray dynamicParam = paramObj.getJSONArray("dynamicParam");
            JSONArray fileNames = paramObj.getJSONArray("fileNames");
            String NPT = request.getParameter("NPT"); //number of pdf files processed by a single thread(number per thread)
            int processNumber;
            if (NPT == null) {
                // Each thread handles up to 100 items unless the NPT parameter says otherwise; NPT
                // 0 makes the division below throw ArithmeticException, which ends in state
                // "failed".
                processNumber = 100;
            } else {
                processNumber = Integer.parseInt(NPT);
            }
            int number = dynamicParam.size();
            // The thread count is the ceiling of items over per-thread size: 250 items with NPT
            // 100 gives 2 with remainder 50, so 3 threads covering indexes 0 to 99, 100 to 199 and
            // 200 to 249. With no items no thread starts.
            int threadNumber = number / processNumber; //线程个数
            int yushu = number % processNumber;
            if (yushu != 0) {
                threadNumber++;
            }
            List<Thread> threadList = new ArrayList<>();
            for (int i = 0; i < threadNumber; i++) {
                // The lambda may only capture effectively final locals, so the loop index is
                // copied; finalI * processNumber is the first index this thread handles.
                int finalI = i;
                Thread thread = new Thread(() -> {
                    List<String> threadResult = new ArrayList<>();
                    for (int j = 0; j < processNumber && finalI * processNumber + j < number; j++) {
                        JSONObject dynamicObj = dynamicParam.getJSONObject(finalI * processNumber + j);
                        // Each item clones fixedParam so that putAll never changes the object the
                        // other threads read; for a shared key the dynamic value wins. Fixed
                        // {a:1,b:2} with dynamic {b:3} gives the string "a=1;b=3;", its pair order
                        // following the JSON object's iteration order.
                        JSONObject cloneObj = (JSONObject) fixedParam.clone();
                        String fileName = fileNames.getString(finalI * processNumber + j);
                        cloneObj.putAll(dynamicObj);
                        StringBuilder stringBuilder = new StringBuilder();
                        for (Map.Entry<String, Object> entry : cloneObj.entrySet()) {
                            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
                        }
                        String paramStr = stringBuilder.toString();
                        try {
                            Template template = templateService.load(Integer.parseInt(templateId));
                            String tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
                            Thread.sleep(1);
                            int pathId = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(paramStr, "UTF-8"), false, "", false, "", "", "");
                            System.out.println(pathId);
                            String path = exportDir + File.separator + pathId + File.separator + "exportReport.pdf";
                            // new File(fileName).getName() keeps only the last path component, so
                            // "x/y" produces y.pdf. Each copy stays in its own pathId directory,
                            // so two items with the same file name do not overwrite each other
                            // there.
                            String newPath = exportDir + File.separator + pathId + File.separator + new File(fileName).getName() + ".pdf";
                            File pdfFile = new File(path);
                            if (pdfFile.exists()) {
                                FileUtils.copyFile(new File(path), new File(newPath));
                                threadResult.add(newPath);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                    // ArrayList is not synchronized, so each thread gathers its paths locally and
                    // appends them once while holding the shared list's lock.
                    synchronized (pathList) {
                        pathList.addAll(threadResult);
                    }
                });
                threadList.add(thread);
                thread.start();
            }
            // Joins every thread before the results are read; an interrupt while waiting is
            // printed and the loop moves on to the next thread.
            for (Thread thread : threadList) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String tempDir = classDir + File.separator + "temp";
            // mkdir creates only the last level, so the classpath root itself must already exist.
            if (!new File(tempDir).exists()) {
                new File(tempDir).mkdir();
            }
            String uuid = UUID.randomUUID().toString();
            // One missing PDF fails the whole batch: the zip is built only when every item
            // produced a file, and the worker output files stay in their pathId directories either
            // way.
            if (pathList.size() < number) {
                throw new Exception("导出失败");
            }
            String zipPath = classDir + File.separator + "temp" + File.separator + uuid + ".zip";
            ZipUtil.compress(pathList, zipPath, false);
            JSONObject res = new JSONObject();
            res.put("state", "success");
            // The UUID doubles as the pathId that downloadPDF takes to fetch this zip.
            res.put("pathId", uuid);
            return res.toString();
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject res = new JSONObject();
            res.put("state", "failed");
            res.put("message", e.getMessage());
            return res.toString();
        }
    }
    /**
     * downloadPDF
     * @param pathId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/downloadPDF", method = RequestMethod.GET)
    public void downloadPDF(@RequestParam(name = "pathId", required = true) String pathId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The classpath root is read outside the try so the finally block can use it for deletion.
        String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
        try {
            // new File(pathId).getName() keeps only the last path component, so the lookup stays
            // inside classes/temp; the file read is <pathId>.zip as produced by batchExpPDF.
            byte data[] = FileUtils.readFileToByteArray(new File(classDir + File.separator + "temp", new File(pathId).getName()+".zip"));
            String fileName = pathId+".zip";
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                // Deletion runs whether or not streaming succeeded, so each zip can be downloaded
                // only once; a second request finds no file and sends nothing.
                File tempFile = new File(classDir + File.separator + "temp", new File(pathId).getName()+".zip");
                tempFile.delete();
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
    }

    /**
     * exportPdfByParams
     * @param templateId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/expPdf", method = RequestMethod.GET)
    public void expPdf(@RequestParam(name = "templateId", required = true) String templateId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            // Works like expExcel but calls Er_ExportReportPDF and reads exportReport.pdf, naming
            // the download <fileName or template name>.pdf.
            String params = request.getParameter("params");
            String newName = request.getParameter("fileName");
            int idNum = Integer.parseInt(templateId);
            Template template = templateService.load(idNum);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();
            tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
            int pathId;
            if (params == null) {
                pathId  = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
            } else {
                pathId  = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", "", "");
            }
            WebUtil.validateReportEngineHandler(pathId);
            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.pdf"));
            String fileName;
            if(newName == null){
                fileName = template.getName() + ".pdf";
            }else{
                fileName = newName + ".pdf";
            }
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the bulk flow of expExcels for Word: the per-id params object, Er_ExportReportDOC per
     * template, each exportReport.doc copied to <name>.doc, and every produced file zipped and
     * sent as doc.zip.
     */
    @ResponseBody
    @RequestMapping(path = "/expWords", method = RequestMethod.GET)
    public void expWords(@RequestParam(name = "templateIds", required = true) String templateIds, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            String params = request.getParameter("params");
            if (null != params) {
                paramObj = JSONObject.parseObject(params);
            }
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();

            String[] idArr = templateIds.split(",");
            List<String> pathList = new ArrayList<>();
            for (int i = 0; i < idArr.length; i++) {
                String id = idArr[i];
                int idNum = Integer.parseInt(id);
                Template template = templateService.load(idNum);
                tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
                int pathId;
                if (paramObj == null) {
                    pathId = engine.Er_ExportReportDOC(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
                } else if (paramObj.getString(id) == null) {
                    pathId = engine.Er_ExportReportDOC(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
                } else {
                    pathId = engine.Er_ExportReportDOC(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(paramObj.getString(id), "UTF-8"), false, "", false, "", "", "");
                }
                String path = exportDir + File.separator + pathId + File.separator + "exportReport.doc";
                String newPath = exportDir + File.separator + pathId + File.separator + template.getName() + ".doc";
                File docFile = new File(path);
                if (docFile.exists()) {
                    FileUtils.copyFile(new File(path), new File(newPath));
                    pathList.add(newPath);
                }
            }
            String zipPath = classDir + File.separator + "temp" + File.separator + UUID.randomUUID() + ".zip";
            ZipUtil.compress(pathList, zipPath, false);

            byte data[] = FileUtils.readFileToByteArray(new File(zipPath));
            String fileName = "doc.zip";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * exportDocByParams
     * @param templateId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/expWord", method = RequestMethod.GET)
    public void expWord(@RequestParam(name = "templateId", required = true) String templateId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            // Works like expExcel but calls Er_ExportReportDOC and reads exportReport.doc, naming
            // the download <fileName or template name>.doc.
            String params = request.getParameter("params");
            String newName = request.getParameter("fileName");
            int idNum = Integer.parseInt(templateId);
            Template template = templateService.load(idNum);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();
            tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
            int pathId;
            if (params == null) {
                pathId  = engine.Er_ExportReportDOC(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
            } else {
                pathId  = engine.Er_ExportReportDOC(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", "", "");
            }
            WebUtil.validateReportEngineHandler(pathId);

            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.doc"));
            String fileName;
            if(newName == null){
                fileName = template.getName() + ".doc";
            }else{
                fileName = newName + ".doc";
            }
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * inline PDF preview for printing
     * @param templateId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/print", method = RequestMethod.GET)
    public void print(@RequestParam(name = "templateId", required = true) int templateId,
                      @RequestParam(name = "params", required = false, defaultValue = "") String params,
                      HttpServletRequest request, HttpServletResponse response) throws Exception {
        // This handler has no try/catch, so an unknown template, a missing user or a failed engine
        // check propagates to Spring's error handling instead of an empty response.
        Template template = templateService.load(templateId);
        int userId = template.getUserId();
        User user = userService.loadById(userId);
        int companyId = user.getCompanyId();
        String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
        String templateDir = tplDir + File.separator + companyId + File.separator + userId;
        String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
        String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
        String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
        String tpl = "";
        // Here the whole template path is URL-encoded at the call while params, defaulting to "",
        // goes to the engine unencoded; the other exports encode only the template name and do
        // encode params. The fifth argument is true.
        tpl = templateDir + File.separator + template.getName() + ".cel";
        String remoteIp = request.getRemoteAddr();
        int pathId = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, URLEncoder.encode(tpl, "UTF-8"), params, true, "", false, "", "", "");
        WebUtil.validateReportEngineHandler(pathId);
        byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.pdf"));
        String fileName = template.getName() + ".pdf";
        fileName = URLEncoder.encode(fileName, "UTF-8");
        // application/pdf with an inline disposition lets the browser display the report instead
        // of saving it.
        response.setContentType("application/pdf");
        response.setHeader("Content-disposition", "inline; filename=" + fileName);
        response.setHeader("Content-Length", String.valueOf(data.length));
        ServletOutputStream os = response.getOutputStream();
        IOUtils.write(data, os);
        os.flush();
        os.close();
    }

    /**
     * GetData（http）
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/getHttpData", method = {RequestMethod.GET, RequestMethod.POST}, produces = "application/json;charset=UTF-8")
    public String getHttpData(HttpServletRequest request) {
        String id = request.getParameter("id");
        JSONObject object = new JSONObject();
        // Serves a fixed in-memory sample dataset under the key "test"; the id 4 row appears
        // twice, so a filter on 4 returns two rows.
        JSONArray data = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("id", 1);
        obj.put("姓名", "A");
        obj.put("age", 20);
        obj.put("sex", "男");
        obj.put("address", "地址1");
        data.add(obj);
        JSONObject obj2 = new JSONObject();
        obj2.put("id", 2);
        obj2.put("姓名", "B");
        obj2.put("age", 21);
        obj2.put("sex", "女");
        obj2.put("address", "地址2");
        data.add(obj2);
        JSONObject obj3 = new JSONObject();
        obj3.put("id", 3);
        obj3.put("姓名", "C");
        obj3.put("age", 22);
        obj3.put("sex", "女");
        obj3.put("address", "地址3");
        data.add(obj3);

        JSONObject obj4 = new JSONObject();
        obj4.put("id", 4);
        obj4.put("姓名", "D");
        obj4.put("age", 21);
        obj4.put("sex", "女");
        obj4.put("address", "地址4");
        data.add(obj4);

        JSONObject obj5 = new JSONObject();
        obj5.put("id", 4);
        obj5.put("姓名", "D");
        obj5.put("age", 21);
        obj5.put("sex", "女");
        obj5.put("address", "地址4");
        data.add(obj5);

        JSONObject obj6 = new JSONObject();
        obj6.put("id", 6);
        obj6.put("姓名", "D1");
        obj6.put("age", 26);
        obj6.put("sex", "女");
        obj6.put("address", "地址6");
        data.add(obj6);

        JSONObject obj7 = new JSONObject();
        obj7.put("id", 7);
        obj7.put("姓名", "D3");
        obj7.put("age", 21);
        obj7.put("sex", "女");
        obj7.put("address", "地址4");
        data.add(obj7);

        JSONObject obj8 = new JSONObject();
        obj8.put("id", 8);
        obj8.put("姓名", "D3");
        obj8.put("age", 21);
        obj8.put("sex", "女");
        obj8.put("address", "地址4-1");
        data.add(obj8);
        object.put("test", data);
        // Without an id the whole dataset is returned. Otherwise the id is parsed as one integer,
        // so "3" selects the row with id 3, while a value such as "1,2" makes parseInt throw, and
        // there is no catch here.
        if (id == null) {
            return object.toString();
        } else {
            JSONObject reObj = new JSONObject();
            String[] ids = id.split(",");
            int num = Integer.parseInt(id);
            JSONArray datas = object.getJSONArray("test");
            JSONArray reArr = new JSONArray();
            for (int i = 0; i < datas.size(); i++) {
                JSONObject da = datas.getJSONObject(i);
                // getInteger returns an Integer that is unboxed for the == comparison with the
                // int, so values are compared, not references.
                if (da.getInteger("id") == num) {
                    reArr.add(da);
                }
            }
            // No matching row yields a null return, which gives an empty response body rather than
            // an empty list.
            if (reArr.size() == 0) {
                return null;
            }
            reObj.put("test", reArr);
            return reObj.toString();
        }
    }

    /**
     * encryptTemplate
     * @param content
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/encrypt", method = {RequestMethod.GET,RequestMethod.POST})
    public Object encrypt(@RequestParam(name = "content", required = true) String content) throws Exception {
        JSONObject result = new JSONObject();
        try{
            // URLDecoder turns every "+" into a space, so replacing spaces with "+" afterwards
            // restores plus signs in input that was sent without encoding them, as Base64 text
            // often is.
            String decodeContent = URLDecoder.decode(content,"UTF-8");
            decodeContent = decodeContent.replaceAll(" ","+");
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            // The decoded text is Base64-encoded again, using the platform default charset for its
            // bytes, before the engine compresses it; the returned pathId names the directory
            // holding the result.
            int pathId = engine.Er_CompressStr(Base64.getEncoder().encodeToString(decodeContent.getBytes()));
            File fileDir = new File(exportDir + File.separator + pathId);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                // Only the first listed file is read. A file named error.json means failure with a
                // fixed message; any other file's text is returned with the pathId. A directory
                // that exists but is empty leaves the response an empty object.
                if (files.length > 0) {
                    File unTemplateFile = files[0];
                    if(unTemplateFile.getName().equals("error.json")){
                        result.put("state","failed");
                        result.put("res","当前版本未授权");
                    }else{
                        String string = FileUtils.readFileToString(unTemplateFile);
                        result.put("state","success");
                        result.put("res",string);
                        result.put("pathId",pathId);
                    }
                }
            } else {
                result.put("state","failed");
                result.put("res","加密失败");
            }
        }catch (Exception e){
            result.put("state","failed");
            result.put("res",e.getMessage());
        }
        return result;
    }
    /**
     * decryptTemplate
     * @param content
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/decrypt", method = {RequestMethod.GET,RequestMethod.POST})
    public Object decrypt(@RequestParam(name = "content", required = true) String content) throws Exception {
        JSONObject result = new JSONObject();
        try{
            String decodeContent = URLDecoder.decode(content,"UTF-8");
            // Same plus-sign restore as encrypt, but the text goes to Er_UncompressStr directly,
            // with no Base64 step.
            String con = decodeContent.replaceAll(" ","+");
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            int pathId = engine.Er_UncompressStr(con);
            File fileDir = new File(exportDir + File.separator + pathId);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if (files.length > 0) {
                    File unTemplateFile = files[0];
                    if(unTemplateFile.getName().equals("error.json")){
                        result.put("state","failed");
                        result.put("res","当前版本未授权");
                    }else{
                        String string = FileUtils.readFileToString(unTemplateFile);
                        result.put("state","success");
                        result.put("res",string);
                    }
                }
            } else {
                result.put("state","failed");
                result.put("res","解密失败");
            }
        }catch (Exception e){
            result.put("state","failed");
            result.put("res",e.getMessage());
        }
        return result;
    }

    /**
     * exportExcelByTemplet
     * @param enCryptPathId
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/exportExcel", method = {RequestMethod.GET, RequestMethod.POST})
    public void exportExcel(@RequestParam(name = "pathId", required = true) String enCryptPathId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject result = new JSONObject();
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            // enCryptPathId names a directory under exportpath that must contain compress.txt; the
            // pathId returned by encrypt or encryptStream names such a directory, and a missing
            // file throws and is only printed.
            String compress = exportDir + File.separator + enCryptPathId;
            File file = new File(compress + File.separator + "compress.txt");
            String con = FileUtils.readFileToString(file);
            String templateName = request.getParameter("name");
            int uncompress = engine.Er_UncompressStr(con);
            String path = exportDir + File.separator + uncompress;
            File fileDir = new File(path);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if (files.length > 0) {
                    File unTemplateFile = files[0];
                    if (unTemplateFile.getName().equals("error.json")) {
                        result.put("state", "failed");
                        result.put("res", "当前版本未授权");
                    } else {
                        String string = FileUtils.readFileToString(unTemplateFile);
                        // The uncompressed template text is written to classes/expTemp/<epoch
                        // millis>.cel so the engine can read it from a file path.
                        String fileName = System.currentTimeMillis() + ".cel";
                        String tempPath = classDir + File.separator + "expTemp";
                        File tempDir = new File(tempPath);
                        if (!tempDir.exists()) {
                            tempDir.mkdir();
                        }
                        String tempFile = tempPath + File.separator + fileName;
                        File tempF = new File(tempFile);
                        if (!tempF.exists()) {
                            tempF.createNewFile();
                        }
                        FileUtils.writeStringToFile(tempF, string);

                        String remoteIp = request.getRemoteAddr();
                        // An empty connection path is passed here, unlike the template exports
                        // that pass the company's conn.json.
                        int pathId = engine.Er_ExportReportXLS("", remoteIp, URLEncoder.encode(tempFile, "UTF-8"), "", false, "", false, "", "", "");
                        // The temporary template is deleted right after the engine call and before
                        // the pathId check, so it does not remain even when the export fails.
                        tempF.delete();
                        WebUtil.validateReportEngineHandler(pathId);
                        byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.xlsx"));
                        String excelName;
                        // Without a "name" parameter the download is named after the current epoch
                        // milliseconds, e.g. <millis>.xlsx.
                        if (templateName == null) {
                            excelName = String.valueOf(System.currentTimeMillis()) + ".xlsx";
                        } else {
                            excelName = templateName + ".xlsx";
                        }
                        fileName = URLEncoder.encode(excelName, "UTF8");
                        response.setContentType("application/octet-stream");
                        response.setHeader("Content-disposition", "attachment; filename=" + fileName);
                        response.setHeader("Content-Length", String.valueOf(data.length));
                        ServletOutputStream os = response.getOutputStream();
                        IOUtils.write(data, os);
                        os.flush();
                        os.close();
                    }
                }
            } else {
                result.put("state", "failed");
                result.put("res", "解密失败");
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * encrptTemplate
     * @param request
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/encryptStream", method = {RequestMethod.POST},produces = "application/json;charset=UTF-8")
    public Object encryptStream(HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject();
        try{
            // The cast requires a multipart request; any other request throws ClassCastException,
            // which is only printed, and an empty JSON object is returned.
            MultipartHttpServletRequest mul = (MultipartHttpServletRequest) request;
            MultipartFile file = mul.getFile("file");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String tempPath = classDir + File.separator + "expTemp";
            File tempDir = new File(tempPath);
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            long random = System.currentTimeMillis();
            // The upload is saved as classes/expTemp/<epoch millis>.cel and read back as text with
            // the platform default charset, then compressed the same way as encrypt, without
            // URL-decoding.
            File f = new File(tempDir,random+".cel");
            file.transferTo(f);
            String sb = FileUtils.readFileToString(f);
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            int pathId = engine.Er_CompressStr(Base64.getEncoder().encodeToString(sb.getBytes()));
            File fileDir = new File(exportDir + File.separator + pathId);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if (files.length > 0) {
                    File unTemplateFile = files[0];
                    if(unTemplateFile.getName().equals("error.json")){
                        result.put("state","failed");
                        result.put("res","当前版本未授权");
                    }else{
                        String string = FileUtils.readFileToString(unTemplateFile);
                        result.put("state","success");
                        result.put("res",string);
                        result.put("pathId",pathId);
                    }
                }
            } else {
                result.put("state","failed");
                result.put("res","加密失败");
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * decryptTemplate
     * @param request
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/decryptStream", method = {RequestMethod.POST},produces = "application/json;charset=UTF-8")
    public Object decryptStream(HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject();
        try{
            MultipartHttpServletRequest mul = (MultipartHttpServletRequest) request;
            MultipartFile file = mul.getFile("file");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String tempPath = classDir + File.separator + "expTemp";
            File tempDir = new File(tempPath);
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            long random = System.currentTimeMillis();
            File f = new File(tempDir,random+".cel");
            file.transferTo(f);
            String sb = FileUtils.readFileToString(f);
            // The uploaded text is URL-decoded and its spaces turned back into "+" before
            // uncompressing, the same steps decrypt applies to its content parameter.
            String decodeContent = URLDecoder.decode(sb,"UTF-8");
            String con = decodeContent.replaceAll(" ","+");
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            int pathId = engine.Er_UncompressStr(con);
            File fileDir = new File(exportDir + File.separator + pathId);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if (files.length > 0) {
                    File unTemplateFile = files[0];
                    if(unTemplateFile.getName().equals("error.json")){
                        result.put("state","failed");
                        result.put("res","当前版本未授权");
                    }else{
                        String string = FileUtils.readFileToString(unTemplateFile);
                        result.put("state","success");
                        result.put("res",string);
                    }
                }
            } else {
                result.put("state","failed");
                result.put("res","解密失败");
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * test: post a cel file from the expTemp directory to encryptStream as a multipart form
     * @param request
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/testHttp", method = {RequestMethod.POST,RequestMethod.GET},produces = "application/json;charset=UTF-8")
    public Object testHttp(HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject();
        try{
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String tempPath = classDir + File.separator + "expTemp";
            // Posts a cel file stored in expTemp to this controller's encryptStream endpoint at a
            // fixed URL and only logs the status; the returned JSON is always empty.
            File file = new File(tempPath + File.separator + "1703675770698.cel");
            URL url = new URL("http://localhost:8071/EFRS/thirdSys/encryptStream");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The connect timeout is 10,000,000 ms, which is 10,000 seconds or about 2.8 hours.
            connection.setConnectTimeout(10000000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=111111111111111");
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // The boundary is taken back from the Content-Type header by splitting on "=" and
            // using the second part, so that header value must contain exactly that one "=".
            // writeBytes sends the low byte of each char, which keeps these ASCII header lines
            // intact.
            outputStream.writeBytes("--" + connection.getRequestProperty("Content-Type").split("=")[1] + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"field1\"\r\n\r\n");
            outputStream.writeBytes("value1\r\n");
            outputStream.writeBytes("--" + connection.getRequestProperty("Content-Type").split("=")[1] + "\r\n");
            // The file part uses the file's absolute path as its filename and "file" as its field
            // name, which is the part encryptStream reads; a plain text field goes first.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getAbsolutePath() + "\"\r\n");
            outputStream.writeBytes("Content-Type: text/plain\r\n\r\n");
            FileInputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            // The closing delimiter is the boundary with a trailing "--", preceded by CRLF to end
            // the file's bytes.
            outputStream.writeBytes("\r\n--" + connection.getRequestProperty("Content-Type").split("=")[1] + "--\r\n");
            outputStream.flush();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            System.out.println("Response Code: " + responseCode);
            System.out.println("Response Message: " + responseMessage);
            connection.disconnect();
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * generateKey
     * @param request
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/generateKey", method = {RequestMethod.POST},produces = "application/json;charset=UTF-8")
    public String generateKey(HttpServletRequest request) throws Exception {
        try{
            String key = request.getParameter("key");
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            // The key is URL-encoded with UTF-8 before the engine call. The method returns null
            // whatever happens, so the response body is always empty.
            int pathId = engine.Er_GenerateServerKey(URLEncoder.encode(key,"UTF8"));
            File fileDir = new File(exportDir + File.separator + pathId);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if (files.length > 0) {
                    File keyFile = files[0];
                    String string = FileUtils.readFileToString(keyFile);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * getKeyDate
     * @param request
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/getKeyDate")
    public String getKeyDate(HttpServletRequest request) throws Exception {
        try{
            // -1 from the engine means no key and is answered with "noKey". Any other value is
            // read as epoch milliseconds and formatted as a year-month-day date in the server's
            // default time zone, so servers in different zones can report different days for the
            // same value.
            long keyValidDate = engine.Er_GetLimitDate();
            if(keyValidDate == -1){
                return "noKey";
            }
            LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(keyValidDate), ZoneId.systemDefault());
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String formattedDate = dateTime.format(formatter);
            return formattedDate;
        } catch (Exception e){
            e.printStackTrace();
            return "noKey";
        }
    }

    /**
     * upload a cel file into the tempFile directory
     * @param request
     * @return
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/generateFile", method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    public Object generateFile(HttpServletRequest request) throws Exception {

        JSONObject obj = new JSONObject();
        // Stores an uploaded cel file as classes/tempFile/<epoch millis>.cel and returns the
        // millisecond count as "name"; the exportDesign endpoints take that name to find the file.
        String celPath = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
        try {
            MultipartHttpServletRequest mul = (MultipartHttpServletRequest) request;
            MultipartFile file = mul.getFile("file");
            String fileName = mul.getParameter("fileName");
            String type = request.getParameter("type");
            String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
            String tempDirPath = classesPath + File.separator + "tempFile";
            File tempDir = new File(tempDirPath);
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            long timestamp = System.currentTimeMillis();
            File f = new File(tempDir, timestamp + ".cel");
            // transferTo writes the multipart upload to the target file; failures return state
            // "error" with the message, unlike the "failed" state used elsewhere.
            file.transferTo(f);
            obj.put("state", "success");
            obj.put("name", timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            obj.put("state", "error");
            obj.put("message", e.getMessage());
        }
        return obj;
    }

    @ResponseBody
    @RequestMapping(path = "/exportDesignPdf", method = RequestMethod.GET)
    public void exportDesignPdf(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            // The tempFile directory is resolved through getRealPath("/WEB-INF/classes"), while
            // generateFile uses the class loader root, so both must resolve to the same directory
            // for an uploaded file to be found.
            String classPath = request.getSession().getServletContext().getRealPath("/WEB-INF/classes");
            String tempDirPath = classPath + File.separator + "tempFile";
            // new File(templateName).getName() keeps only the last path component, so a name such
            // as "x/123" reads tempFile/123.cel.
            String tpl = tempDirPath + File.separator + new File(templateName).getName() + ".cel";
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String remoteIp = request.getRemoteAddr();
            String cflag = request.getParameter("cflag");
            int pathId = engine.Er_ExportReportPDF("", remoteIp, URLEncoder.encode(tpl, "UTF-8"), "", true, "", false, "", "", "");
            // The uploaded file is deleted right after the engine call, so each upload serves a
            // single export; the download is always named cel.pdf.
            new File(tpl).delete();
            WebUtil.validateReportEngineHandler(pathId);
            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.pdf"));
            String[] split = templateName.split("_");
            String fileName = "cel.pdf";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as exportDesignPdf with Er_ExportReportXLS and exportReport.xlsx, downloaded as
     * cel.xlsx; the uploaded file is again deleted after one export.
     */
    @ResponseBody
    @RequestMapping(path = "/exportDesignExcel", method = RequestMethod.GET)
    public void exportDesignExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            String classPath = request.getSession().getServletContext().getRealPath("/WEB-INF/classes");
            String tempDirPath = classPath + File.separator + "tempFile";
            String tpl = tempDirPath + File.separator + new File(templateName).getName() + ".cel";
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String remoteIp = request.getRemoteAddr();
            String cflag = request.getParameter("cflag");
            int pathId = engine.Er_ExportReportXLS("", remoteIp, URLEncoder.encode(tpl, "UTF-8"), "", true, "", false, "", "", "");
            new File(tpl).delete();
            WebUtil.validateReportEngineHandler(pathId);
            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.xlsx"));
            String[] split = templateName.split("_");
            String fileName = "cel.xlsx";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as exportDesignPdf with Er_ExportReportDOC and exportReport.doc, downloaded as
     * cel.doc; the uploaded file is again deleted after one export.
     */
    @ResponseBody
    @RequestMapping(path = "/exportDesignWord", method = RequestMethod.GET)
    public void exportDesignWord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            String classPath = request.getSession().getServletContext().getRealPath("/WEB-INF/classes");
            String tempDirPath = classPath + File.separator + "tempFile";
            String tpl = tempDirPath + File.separator + new File(templateName).getName() + ".cel";
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String remoteIp = request.getRemoteAddr();
            String cflag = request.getParameter("cflag");
            int pathId = engine.Er_ExportReportDOC("", remoteIp, URLEncoder.encode(tpl, "UTF-8"), "", true, "", false, "", "", "");
            new File(tpl).delete();
            WebUtil.validateReportEngineHandler(pathId);
            byte data[] = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.doc"));
            String fileName = "cel.doc";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * exportExcelTemplet
     * @param templateIds
     * @param request
     * @param response
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping(path = "/exportExcelById", method = RequestMethod.GET)
    public void exportExcelById(@RequestParam(name = "id", required = true) String templateIds, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject paramObj = null;
            String params = request.getParameter("params");
            // Takes one template id from the "id" parameter; owner and company come from the
            // template row, as in expExcel.
            int templateId = Integer.parseInt(templateIds);
            Template curTemplate = templateService.load(templateId);
            int userId = curTemplate.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            String remoteIp = request.getRemoteAddr();
            tpl = templateDir + File.separator + URLEncoder.encode(curTemplate.getName(), "UTF-8") + ".cel";
            int pathId;
            if(params == null){
                pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
            }else {
                pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", "", "");
            }
            // The output is read directly with no WebUtil check; if the engine left no
            // exportReport.xlsx, the read throws and the error is only printed.
            String path = exportDir + File.separator + pathId + File.separator + "exportReport.xlsx";
            byte data[] = FileUtils.readFileToByteArray(new File(path));
            String fileName = curTemplate.getName() + ".xlsx";
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * export_merge_pdf_by_batch_input_params
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
@ResponseBody
@RequestMapping(path = "/batchExpMergePDF", method = RequestMethod.POST)
public String batchExpMergePDF(HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
        //use paramStr to input batch param
        String paramStr = request.getParameter("paramStr");
        // paramStr is one JSON object with templateId, templateParam (a parameter name) and
        // paramValues (an array). Each value v becomes "<templateParam>=<v>"; for templateParam
        // "dept" and values ["A","B"] two PDFs are made with dept=A and dept=B.
        JSONObject paramObj = JSONObject.parseObject(paramStr);
        String templateId = paramObj.getString("templateId");
        String templateParam = paramObj.getString("templateParam");
        JSONArray paramValues = paramObj.getJSONArray("paramValues");
        int userId = Integer.parseInt(request.getParameter("ef_userId"));
        int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
        String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
        String templateDir = tplDir + File.separator + companyId + File.separator + userId;
        String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
        String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
        String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
        String remoteIp = request.getRemoteAddr();
        List<String> pathList = new ArrayList<>();
        String NPT = request.getParameter("NPT"); //number of pdf files processed by a single thread
        int processNumber;
        if (NPT == null) {
            processNumber = 100;
        } else {
            processNumber = Integer.parseInt(NPT);
        }
        int number = paramValues.size();
        // Results are stored by index rather than appended, so the merged PDF follows the order of
        // paramValues whatever order the threads finish in. Each slot is written by exactly one
        // thread, and join below makes those writes visible to this thread.
        String[] paths = new String[number]; //按参数值的顺序保存各个pdf的路径
        // Same ceiling split as batchExpPDF: 250 values with NPT 100 gives 3 threads, the last
        // covering indexes 200 to 249, and NPT 0 throws ArithmeticException.
        int threadNumber = number / processNumber; //线程个数
        int yushu = number % processNumber;
        if (yushu != 0) {
            threadNumber++;
        }
        List<Thread> threadList = new ArrayList<>();
        for (int i = 0; i < threadNumber; i++) {
            int finalI = i;
            Thread thread = new Thread(() -> {
                for (int j = 0; j < processNumber && finalI * processNumber + j < number; j++) {
                    String paramValue = paramValues.getString(finalI * processNumber + j);
                    String paramS = templateParam + "=" + paramValue;
                    try {
                        Template template = templateService.load(Integer.parseInt(templateId));
                        String tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
                        Thread.sleep(1);
                        int pathId = engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(paramS, "UTF-8"), false, "", false, "", "", "");
                        System.out.println(pathId);
                        String path = exportDir + File.separator + pathId + File.separator + "exportReport.pdf";
                        File pdfFile = new File(path);
                        if (pdfFile.exists()) {
                            paths[finalI * processNumber + j] = path;
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
            threadList.add(thread);
            thread.start();
        }
        for (Thread thread : threadList) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Drops null slots while keeping order, so any failed value makes pathList shorter than
        // number and fails the whole batch.
        for (String path : paths) {
            if (path != null) {
                pathList.add(path);
            }
        }
        if (pathList.size() < number) {
            throw new Exception("导出失败");
        }
        String tempDir = classDir + File.separator + "temp";
        if (!new File(tempDir).exists()) {
            new File(tempDir).mkdir();
        }
        String uuid = UUID.randomUUID().toString();
        String pdfPath = classDir + File.separator + "temp" + File.separator + uuid + ".pdf";
        // The engine's exportReport.pdf files are merged in paramValues order into
        // classes/temp/<uuid>.pdf, and the UUID is returned for downloadMergePDF.
        PdfUtils.mergePdf1(pathList, pdfPath);
        JSONObject res = new JSONObject();
        res.put("state", "success");
        res.put("pathId", uuid);
        return res.toString();
    } catch (Exception e) {
        e.printStackTrace();
        JSONObject res = new JSONObject();
        res.put("state", "failed");
        res.put("message", e.getMessage());
        return res.toString();
    }
}

    @ResponseBody
    @RequestMapping(path = "/downloadMergePDF", method = RequestMethod.GET)
    public void downloadMergePDF(@RequestParam(name = "pathId", required = true) String pathId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
        try {
            // Same one-time download as downloadPDF but for <pathId>.pdf; only the last path
            // component of pathId is used.
            byte data[] = FileUtils.readFileToByteArray(new File(classDir + File.separator + "temp", new File(pathId).getName()+".pdf"));
            String fileName = pathId+".pdf";
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                // Deletion runs in finally, so a merged PDF can be fetched only once, even when
                // streaming failed.
                File tempFile = new File(classDir + File.separator + "temp", new File(pathId).getName()+".pdf");
                tempFile.delete();
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
    }

}
