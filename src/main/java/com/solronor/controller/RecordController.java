/*
 * Exposes the /record endpoints. These save a snapshot of a report export to disk, store a
 * database row for it, list and read those snapshots back, accept uploaded .cel templates, and
 * re-render a record's template through the native report engine as PDF, Excel or Word. All paths
 * come from three cache keys. The folder two levels above "classpath" holds
 * record/<userId>/<serNum>/, which contains reportModel.rpt and modelOption.json. "exportpath"
 * holds engine output folders named by pathId. "celpath" holds templates under
 * <companyId>/<ownerUserId>. recordTemplate needs an earlier export to have filled
 * exportpath/pathId, and the query and delete endpoints find files through the serNum saved in the
 * row.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.core.ReportEngineLibrary;
import com.solronor.entity.SysTemplateRecord;
import com.solronor.entity.Template;
import com.solronor.entity.User;
import com.solronor.service.ISysTemplateRecordService;
import com.solronor.service.ITemplateService;
import com.solronor.service.IUserService;
import com.solronor.util.CacheManager;
import com.solronor.util.WebUtil;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Every handler below is mapped under the /record prefix. The JSON handlers report their outcome
 * in a "state" field instead of an HTTP status.
 */
@RequestMapping("/record")
@Controller("recordController")
public class RecordController {

    @Autowired
    ITemplateService templateService;
    @Autowired
    IUserService userService;
    @Autowired
    ISysTemplateRecordService sysTemplateRecordService;
    /**
     * One formatter instance is shared by all requests. It produces the record's cacheTime as date
     * plus time to the second, the same shape that listRecords builds for its start and end
     * bounds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式


    /**
     * The shared engine instance. Each Er_Export* call returns a pathId, and the handlers read the
     * generated file from the exportpath/pathId folder.
     */
    private static final ReportEngineLibrary engine = ReportEngineLibrary.instance;


    /**
     * Copies the engine output from exportpath/<pathId> into a new record/<userId>/record_<millis>
     * folder, then saves a SysTemplateRecord row that points to it by serNum. ef_userId and
     * ef_companyId come from raw request parameters, and any parse or lookup failure ends in the
     * catch with state "failed".
     */
    @RequestMapping(value = "/recordTemplate", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Object recordTemplate(@RequestParam(name = "templateId", required = true) int templateId,
                                 @RequestParam(name = "pathId", required = true) int pathId,
                                 @RequestParam(name = "params", required = false, defaultValue = "") String params,
                                 HttpServletRequest request) {

        JSONObject jsonObject = new JSONObject();
        try {
            String userId = request.getParameter("ef_userId");
            String companyId = request.getParameter("ef_companyId");
            Template template = templateService.load(templateId);
            User user = userService.loadById(Integer.parseInt(userId));
            // toString() fails with an exception if the key has no cached value, which is reported
            // through the catch.
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath").toString();
            //WEB-INF/classes 对应文件
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            // classDir is WEB-INF/classes, and two getParentFile calls reach the product root. For
            // example, /app/WEB-INF/classes gives /app, so records go under /app/record.
            File classFile = new File(classDir);
            //WEB-INF
            File webInfDir = classFile.getParentFile();
            //* 对应文件
            File proDir = webInfDir.getParentFile();
            String proPath = proDir.getAbsolutePath();
            //根据产品的路径创建record文件夹
            String recordPath = proPath + File.separator + "record";
            File recordDir = new File(recordPath);
            // mkdir creates only one level, so record must exist before the user folder inside it
            // can be made. This is why the two checks run in this order.
            if (!recordDir.exists()) {
                //record 文件夹
                recordDir.mkdir();
            }
            //根据user_id创建对应文件夹
            //record/user_id
            String recordUserPath = recordPath + File.separator + userId;
            File recordUserDir = new File(recordUserPath);
            // Each user gets a separate folder, keyed by the numeric id string taken from
            // ef_userId.
            if (!recordUserDir.exists()) {
                recordUserDir.mkdir();
            }


            //获取rpt的路径
            String rptFilePath = exportDir + File.separator + pathId + File.separator + "reportModel.rpt";
            //获取模型json文件
            String modelFilePath = exportDir + File.separator + pathId + File.separator + "modelOption.json";
            //为记录生成唯一标识
            String serNum = "record_" + System.currentTimeMillis();
            // Both source paths follow the exportpath/<pathId>/ layout. serNum is "record_"
            // followed by the current millisecond count, and it becomes both the folder name and
            // the key stored in the row.
            File rptFile = new File(rptFilePath);
            File modelFile = new File(modelFilePath);
            // Only the rpt file is checked. If modelOption.json is absent, the second copyFile
            // throws after the folder and the rpt copy have already been created, and the catch
            // reports failure.
            if (!rptFile.exists()) {
                jsonObject.put("state", "failed");
                jsonObject.put("message", "要记录的rpt文件不存在");
            } else {
                //即需要复制到的文件夹
                //record/user_id/serNum
                File destinationDir = new File(recordUserDir + File.separator + serNum);
                // If the folder already exists it is reused, and copyFile then overwrites any
                // files of the same name.
                if (!destinationDir.exists()) {
                    destinationDir.mkdir();
                }
                File destination = new File(recordUserDir + File.separator + serNum + File.separator + "reportModel.rpt");
                // The rpt copy happens before any database write, so a failed copy leaves no row
                // behind.
                FileUtils.copyFile(rptFile, destination);
                //将模型json文件复制到对应路径
                File modelDest = new File(recordUserDir + File.separator + serNum + File.separator + "modelOption.json");
                FileUtils.copyFile(modelFile, modelDest);
                //保存记录
                SysTemplateRecord sysTemplateRecord = new SysTemplateRecord();
                sysTemplateRecord.setTemplateId(templateId);
                sysTemplateRecord.setUserId(Integer.parseInt(userId));
                sysTemplateRecord.setSerNum(serNum);
                // Stamped at save time with the shared formatter, not taken from the export
                // itself.
                sysTemplateRecord.setCacheTime(sdf.format(new Date()));
                sysTemplateRecord.setTemplateName(template.getName());
                // The params string is URL-decoded as UTF-8, so "a%3D1" is stored as "a=1". The
                // default empty string is stored as empty.
                sysTemplateRecord.setParamStr(URLDecoder.decode(params, "UTF-8"));
                sysTemplateRecord.setCompanyId(Integer.parseInt(companyId));
                sysTemplateRecord.setTemplateName(template.getName());
                sysTemplateRecord.setUserName(user.getName());
                // The row is saved only after both files have been copied. If template or user
                // came back null, getName() throws before this point and the catch handles it.
                sysTemplateRecordService.saveSysRecord(sysTemplateRecord);
                jsonObject.put("state", "success");
                jsonObject.put("message", "记录成功");
            }

        } catch (Exception e) {
            jsonObject.put("state", "failed");
            jsonObject.put("message", "记录失败,失败原因:" + e.getMessage());
        }
        return jsonObject;
    }


    /**
     * Lists the company's records, optionally filtered by userName and by a day range. The same
     * params map is passed to count and to listRecords. The response carries both code/msg/count
     * and state/total fields, and both hold the count result.
     */
    @RequestMapping(value = "/listRecords", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Object listRecords(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            String userId = request.getParameter("ef_userId");
            String companyId = request.getParameter("ef_companyId");
            // A missing or non-numeric ef_companyId throws here and is reported as "failed".
            int companyNum = Integer.parseInt(companyId);
            Map<String, Object> params = new HashMap<>();
            params.put("companyId", companyNum);
            // userName is added whenever the parameter is present, even if it is empty. start and
            // end, by contrast, are skipped when empty.
            if (request.getParameter("userName") != null) {
                params.put("userName", request.getParameter("userName"));
            }
            String start = request.getParameter("start");
            // Day strings are widened to time bounds. start=D becomes "D 00:00:01" and end=D
            // becomes "D 23:59:59", so the same day passed as both covers that whole day.
            if (start != null && !"".equals(start)) {
                params.put("start", request.getParameter("start") + " 00:00:01");
            }
            String end = request.getParameter("end");
            if (end != null && !"".equals(end)) {
                params.put("end", request.getParameter("end") + " 23:59:59");
            }
            // total comes from a separate count query, not from records.size(), so the two can
            // differ if the service limits the list.
            int totalSize = sysTemplateRecordService.count(params);
            List<SysTemplateRecord> records = sysTemplateRecordService.listRecords(params);
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                dataArray.add(records.get(i));
            }
            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", totalSize);

            result.put("state", "success");
            result.put("total", totalSize);
            // The list itself is returned as "data", and fastjson serialises each
            // SysTemplateRecord.
            result.put("data", records);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", "记录失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    /**
     * Same filters as listRecords, but ef_userId and templateId are both required and added as
     * integers, narrowing the list to one user's records of one template. On failure only the bare
     * exception message is returned.
     */
    @RequestMapping(value = "/listRecordsByTm", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Object listRecordsByTm(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            String userId = request.getParameter("ef_userId");
            String templateId = request.getParameter("templateId");
            String companyId = request.getParameter("ef_companyId");
            int companyNum = Integer.parseInt(companyId);
            Map<String, Object> params = new HashMap<>();
            params.put("companyId", companyNum);
            if (request.getParameter("userName") != null) {
                params.put("userName", request.getParameter("userName"));
            }
            String start = request.getParameter("start");
            if (start != null && !"".equals(start)) {
                params.put("start", request.getParameter("start") + " 00:00:01");
            }
            String end = request.getParameter("end");
            if (end != null && !"".equals(end)) {
                params.put("end", request.getParameter("end") + " 23:59:59");
            }
            // parseInt throws NumberFormatException when either parameter is missing or
            // non-numeric, so this endpoint then answers "failed".
            params.put("userId", Integer.parseInt(userId));
            params.put("templateId", Integer.parseInt(templateId));

            int totalSize = sysTemplateRecordService.count(params);
            List<SysTemplateRecord> records = sysTemplateRecordService.listRecords(params);
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                dataArray.add(records.get(i));
            }
            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", totalSize);

            result.put("state", "success");
            result.put("total", totalSize);
            result.put("data", records);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Loads the record and rebuilds its folder path from the stored userId and serNum, using the
     * same layout recordTemplate wrote. It returns the rpt text in "message" and the
     * modelOption.json text in "model".
     */
    @RequestMapping(value = "/queryRecord", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Object query(@RequestParam(name = "recordId", required = true) int recordId,
                        HttpServletRequest request) {
        JSONObject jsonObject = new JSONObject();
        try {
            // If no record is found, getUserId() throws and the catch answers "failed".
            SysTemplateRecord record = sysTemplateRecordService.query(recordId);
            int userId = record.getUserId();
            String serNum = record.getSerNum();
            //WEB-INF/classes 对应文件
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            File classFile = new File(classDir);
            //WEB-INF
            File webInfDir = classFile.getParentFile();
            //* 对应文件
            File proDir = webInfDir.getParentFile();
            String proPath = proDir.getAbsolutePath();
            //record文件夹路径
            String recordPath = proPath + File.separator + "record";
            //record/user_id
            String recordUserPath = recordPath + File.separator + userId;
            //record/user_id/serNum/
            String serPath = recordUserPath + File.separator + serNum;
            String rptFilePath = serPath + File.separator + "reportModel.rpt";
            File rptFile = new File(rptFilePath);
            // Only the rpt file is checked here. If modelOption.json is missing, the read below
            // throws, and the catch replaces state and message so that no "model" is returned.
            if (!rptFile.exists()) {
                jsonObject.put("state", "failed");
                jsonObject.put("message", "rpt文件不存在");
            } else {
                String rptContent = FileUtils.readFileToString(rptFile, "UTF-8");
                jsonObject.put("state", "success");
                jsonObject.put("message", rptContent);
                //读取modelOption.json
                String modelOption = FileUtils.readFileToString(new File(serPath, "modelOption.json"), "UTF-8");
                jsonObject.put("model", modelOption);
            }

        } catch (Exception e) {
            jsonObject.put("state", "failed");
            jsonObject.put("message", "记录失败,失败原因:" + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Saves the uploaded multipart "file" as a .cel template in the folder of the record's
     * template owner. It returns the stored name without its extension. If the request is not
     * multipart, the cast throws and state becomes "error".
     */
    @ResponseBody
    @RequestMapping(path = "/generate", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")

    /**
     * 将上传的cel文件保存到记录对应模板的目录下
     */
    public Object generate(
            HttpServletRequest request
    ) throws Exception {
        JSONObject obj = new JSONObject();

        // This lookup runs before the try, so an exception here propagates out of the method
        // instead of producing a JSON error.
        String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            int recordId = Integer.parseInt(request.getParameter("id"));

            Template template = null;
            MultipartHttpServletRequest mul = (MultipartHttpServletRequest) request;
            MultipartFile file = mul.getFile("file");
            String fileName = mul.getParameter("fileName");
            //根据记录id获取模板id
            SysTemplateRecord sysTemplateRecord = sysTemplateRecordService.query(recordId);
            int templateId = sysTemplateRecord.getTemplateId();
            template = templateService.load(templateId);
            int templateUserId = template.getUserId();
            // getName() keeps only the last path part of the supplied name. With template "Sales"
            // and fileName "x/q1", the result is "view_Sales_q1", saved as view_Sales_q1.cel.
            fileName = "view_" + template.getName() + "_" + new File(fileName).getName();
            // The company folder comes from the caller's ef_companyId, while the user folder comes
            // from the template's owner. The directory must already exist for transferTo to
            // succeed.
            String celDir = tplDir + File.separator + companyId + File.separator + templateUserId;
            File f = new File(celDir, fileName + ".cel");
            file.transferTo(f);
            obj.put("state", "success");
            obj.put("name", fileName);
        } catch (Exception e) {
            e.printStackTrace();
            obj.put("state", "error");
            obj.put("message", e.getMessage());
        }
        return obj;
    }


    /**
     * Renders the .cel template named by the "name" parameter to PDF and streams it inline. The
     * template is looked up under the record's template owner's company and user folders. Errors
     * are only printed, so a failed request returns an empty body.
     */
    @ResponseBody
    @RequestMapping(path = "/printRecord", method = RequestMethod.GET)
    public void printRecord(
            @RequestParam(name = "recordId", required = true) int recordId,
            @RequestParam(name = "params", required = false, defaultValue = "") String params,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            //通过recordId查询到记录
            SysTemplateRecord sysTemplateRecord = sysTemplateRecordService.query(recordId);
            //通过recordId 获取对应的templateId
            int templateId = sysTemplateRecord.getTemplateId();
            Template template = templateService.load(templateId);
            // The owner of the template, not the requesting user, decides which celpath subfolder
            // is used.
            int userId = template.getUserId();
            User user = userService.loadById(userId);

            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + user.getCompanyId() + File.separator + userId;

            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            // The template name is URL-encoded before it becomes a file name, so the .cel files
            // must be stored under their encoded names. For example, "a b" is looked up as
            // "a+b.cel".
            String tpl = templateDir + File.separator + URLEncoder.encode(templateName, "UTF-8") + ".cel";
            String remoteIp = request.getRemoteAddr();
            // The first argument is empty here, whereas the Excel and Word exports pass the
            // URL-encoded conn.json path. The caller's IP and the raw params string are passed
            // through.
            int pathId = engine.Er_ExportReportPDF("", remoteIp, tpl, params, true, "", false, "", "", "");
            // pathId goes through WebUtil.validateReportEngineHandler before its output folder is
            // read.
            WebUtil.validateReportEngineHandler(pathId);
            byte[] data = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.pdf"));
            String fileName = template.getName() + ".pdf";
            // The name is URL-encoded for the header, so "Q1 Sales.pdf" is sent as "Q1+Sales.pdf".
            // "UTF8" is a charset alias that Java accepts.
            fileName = URLEncoder.encode(fileName, "UTF8");
            response.setContentType("application/pdf");
            // "inline" asks the browser to display the PDF rather than save it.
            response.setHeader("Content-disposition", "inline; filename=" + fileName);
            // Content-Length is taken from the fully buffered byte array, because the whole file
            // is read into memory before writing.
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
     * Same render as printRecord, but sent as an octet-stream attachment so the browser downloads
     * the PDF.
     */
    @ResponseBody
    @RequestMapping(path = "/expRecordPdf", method = RequestMethod.GET)
    public void expPDFR(
            @RequestParam(name = "recordId", required = true) int recordId,
            @RequestParam(name = "params", required = false, defaultValue = "") String params,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            //通过recordId查询到记录
            SysTemplateRecord sysTemplateRecord = sysTemplateRecordService.query(recordId);
            //通过recordId 获取对应的templateId
            int templateId = sysTemplateRecord.getTemplateId();
            Template template = templateService.load(templateId);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + user.getCompanyId() + File.separator + userId;

            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String tpl = templateDir + File.separator + URLEncoder.encode(templateName, "UTF-8") + ".cel";
            String remoteIp = request.getRemoteAddr();
            int pathId = engine.Er_ExportReportPDF("", remoteIp, tpl, params, true, "", false, "", "", "");
            WebUtil.validateReportEngineHandler(pathId);
            byte[] data = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.pdf"));
            String fileName = template.getName() + ".pdf";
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
     * Exports the record's template to .xlsx. It passes the company's conn.json path to the engine
     * and turns the "flag" parameter into a boolean that is true only for "Y".
     */
    @ResponseBody
    @RequestMapping(path = "/expRecordExcel", method = RequestMethod.GET)
    public void expRecordExcel(
            @RequestParam(name = "recordId", required = true) int recordId,
            @RequestParam(name = "params", required = false, defaultValue = "") String params,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            // If flag is absent, flag.equals throws below, and the request ends with only a
            // printed stack trace.
            String flag = request.getParameter("flag");
            //通过recordId查询到记录
            SysTemplateRecord sysTemplateRecord = sysTemplateRecordService.query(recordId);
            //通过recordId 获取对应的templateId
            int templateId = sysTemplateRecord.getTemplateId();
            Template template = templateService.load(templateId);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + user.getCompanyId() + File.separator + userId;

            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String tpl = templateDir + File.separator + URLEncoder.encode(templateName, "UTF-8") + ".cel";
            String remoteIp = request.getRemoteAddr();
            int companyId = user.getCompanyId();
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            // The connection file sits under classpath/conn/<companyId>/conn.json, where companyId
            // is the template owner's company. The path is URL-encoded before it is passed to the
            // engine.
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            int pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, params, flag.equals("Y"), "", false, "", "", "");
            WebUtil.validateReportEngineHandler(pathId);
            byte[] data = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.xlsx"));
            String fileName = template.getName() + ".xlsx";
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
     * Same as expRecordExcel, but it calls the by-page-sheet engine export with a fixed true
     * argument in place of the flag. It reads the same exportReport.xlsx name from the output
     * folder.
     */
    @ResponseBody
    @RequestMapping(path = "/expRecordExcelBySheet", method = RequestMethod.GET)
    public void expRecordExcelBySheet(
            @RequestParam(name = "recordId", required = true) int recordId,
            @RequestParam(name = "params", required = false, defaultValue = "") String params,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            //通过recordId查询到记录
            SysTemplateRecord sysTemplateRecord = sysTemplateRecordService.query(recordId);
            //通过recordId 获取对应的templateId
            int templateId = sysTemplateRecord.getTemplateId();
            Template template = templateService.load(templateId);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + user.getCompanyId() + File.separator + userId;

            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String tpl = templateDir + File.separator + URLEncoder.encode(templateName, "UTF-8") + ".cel";
            String remoteIp = request.getRemoteAddr();
            //conn/companyId
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + user.getCompanyId() + File.separator + "conn.json";
            int pathId = engine.Er_ExportReportXLSByPageSheet(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, params, true, "", false, "", "", "");

            WebUtil.validateReportEngineHandler(pathId);
            byte[] data = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.xlsx"));
            String fileName = template.getName() + ".xlsx";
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
     * Same flow as the Excel exports, but through Er_ExportReportDOC, and it streams
     * exportReport.doc as an attachment.
     */
    @ResponseBody
    @RequestMapping(path = "/expRecordWord", method = RequestMethod.GET)
    public void expRecordWord(
            @RequestParam(name = "recordId", required = true) int recordId,
            @RequestParam(name = "params", required = false, defaultValue = "") String params,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        try {
            String templateName = request.getParameter("name");
            //通过recordId查询到记录
            SysTemplateRecord sysTemplateRecord = sysTemplateRecordService.query(recordId);
            //通过recordId 获取对应的templateId
            int templateId = sysTemplateRecord.getTemplateId();
            Template template = templateService.load(templateId);
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String templateDir = tplDir + File.separator + user.getCompanyId() + File.separator + userId;

            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String tpl = templateDir + File.separator + URLEncoder.encode(templateName, "UTF-8") + ".cel";
            String remoteIp = request.getRemoteAddr();
            //conn/companyId
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String connPath = classDir + File.separator + "conn" + File.separator + user.getCompanyId() + File.separator + "conn.json";
            int pathId = engine.Er_ExportReportDOC(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, params, true, "", false, "", "", "");
            WebUtil.validateReportEngineHandler(pathId);
            byte[] data = FileUtils.readFileToByteArray(new File(exportDir + File.separator + pathId, "exportReport.doc"));
            String fileName = template.getName() + ".doc";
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
     * Deletes a record's folder and then its database row. Only the record's owner, or a caller
     * whose ef_userType is "1" in the record's company, may delete it. Every failure, including
     * the permission check, returns the same "删除失败" message.
     */
    @ResponseBody
    @RequestMapping(path = "/delRecord", method = RequestMethod.GET)
    public Object delRecord(
            @RequestParam(name = "recordId", required = true) int recordId,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        JSONObject res = new JSONObject();
        try {
            //删除记录里面的rpt文件
            SysTemplateRecord record = sysTemplateRecordService.query(recordId);
            int userId = record.getUserId();
            //本人或本公司管理员可删除
            if (userId != Integer.parseInt(request.getParameter("ef_userId"))
                    && !("1".equals(request.getParameter("ef_userType")) && record.getCompanyId() == Integer.parseInt(request.getParameter("ef_companyId")))) {
                throw new Exception("无权删除该记录");
            }
            String serNum = record.getSerNum();
            //WEB-INF/classes 对应文件
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            File classFile = new File(classDir);
            //WEB-INF
            File webInfDir = classFile.getParentFile();
            //* 对应文件
            File proDir = webInfDir.getParentFile();
            String proPath = proDir.getAbsolutePath();
            //record文件夹路径
            String recordPath = proPath + File.separator + "record";
            //record/user_id
            String recordUserPath = recordPath + File.separator + userId;
            //record/user_id/serNum/
            String serPath = recordUserPath + File.separator + serNum;
            File serDirs = new File(serPath);
            // listFiles returns null when the folder does not exist, and the loop then throws, so
            // the row is kept. The boolean result of each delete() is ignored.
            File[] files = serDirs.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.delete();
            }
            // Files.delete throws if the folder is still non-empty, for example when it holds a
            // subfolder, or if it is missing. The database row is then left in place, because the
            // del call comes after this step.
            Path serDir = Paths.get(serPath);
            Files.delete(serDir);
            //删除记录表里面的对应数据
            sysTemplateRecordService.del(recordId);
            res.put("state", "success");
            res.put("message", "删除成功");
        } catch (Exception e) {
            e.printStackTrace();
            res.put("state", "failed");
            res.put("message", "删除失败");
        }
        return res;
    }

}
