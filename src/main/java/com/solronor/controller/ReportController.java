/*
 * Serves /report/loadJSON. It looks up the template and its owner's company, builds the template
 * and connection file paths from directories held in the cache, and asks the report engine to
 * export the report. It then reads the generated reportModel.rpt from the export directory under
 * the returned pathId and sends it back as JSON. Exceptions are caught and reported as state
 * failed with the exception text, so an error comes back as a JSON body instead of an error
 * status.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.core.ReportEngineLibrary;
import com.solronor.entity.Template;
import com.solronor.service.ITemplateService;
import com.solronor.service.IUserService;
import com.solronor.util.CacheManager;

import java.io.File;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/report")
@Controller("reportController")
public class ReportController {

    @Autowired
    ITemplateService templateService;
    @Autowired
    IUserService userService;

    /**
     * One engine instance, taken from the library's static field, is shared by every request.
     */
    private static final ReportEngineLibrary engine = ReportEngineLibrary.instance;

    /**
     * 报表页面加载报表: 引擎按参数生成报表json(export/pathId/reportModel.rpt), 返回pathId与报表json
     */
    @RequestMapping(value = "/loadJSON", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public Object loadJSON(@RequestParam(name = "templateId", required = true) int templateId,
                           @RequestParam(name = "params", required = false, defaultValue = "") String params,
                           HttpServletRequest request) {

        JSONObject jsonObject = new JSONObject();
        try {
            Template template = templateService.load(templateId);
            // The company comes from the template's owner, not from the caller. If either lookup
            // returns null, the resulting NullPointerException is caught below.
            int userId = template.getUserId();
            int companyId = userService.loadById(userId).getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath");
            // The template path is tplDir/companyId/userId/encodedName. For example, company 3,
            // user 7 and path "a b" give tplDir/3/7/a+b, because URLEncoder turns a space into a
            // plus.
            String tpl = tplDir + File.separator + companyId + File.separator + userId + File.separator + URLEncoder.encode(template.getPath(), "UTF-8");
            // Each company has a single connection file at classDir/conn/companyId/conn.json.
            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            // The returned id names the export subdirectory. The next line reads from it right
            // away, so reportModel.rpt has to exist once this call returns.
            int pathId = engine.Er_ExportReportJson(URLEncoder.encode(connPath, "UTF-8"), request.getRemoteAddr(), tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", false, "", "", "");
            String rptContent = FileUtils.readFileToString(new File(exportDir + File.separator + pathId + File.separator + "reportModel.rpt"), "UTF-8");
            // state here is the string success or failed, not the int code used by Message.
            jsonObject.put("state", "success");
            jsonObject.put("pathId", pathId);
            jsonObject.put("message", rptContent);
        } catch (Exception e) {
            jsonObject.put("state", "failed");
            jsonObject.put("message", "加载失败,失败原因:" + e.getMessage());
        }
        return jsonObject;
    }
}
