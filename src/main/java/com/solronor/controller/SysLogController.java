/*
 * Exposes two GET endpoints under /log that return JSON maps. One pages through a company's log
 * entries with optional module, date-range and user-name filters, using the service's count and
 * list calls with one shared parameter map. The other clears a company's logs. Both take the
 * company id from the ef_companyId request parameter and catch every exception, reporting failure
 * in the response body instead of an HTTP error.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysLog;
import com.solronor.service.ISysLogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <pre>
 * 日志
 * </pre>
 */
@RequestMapping("/log")
@Controller
public class SysLogController {
    private static final Logger logger = LoggerFactory.getLogger(SysLogController.class);
    @Autowired
    ISysLogService sysLogService;

    /**
     * <pre>
     *  获取日志列表
     * </pre>
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(path="/listLogs",method=RequestMethod.GET,produces="application/json;charset=UTF-8")
    public Map<String, Object> listLogs(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // A missing or non-numeric ef_companyId throws NumberFormatException here, which the
            // catch block turns into the failed response.
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
           // 每页显示多少条数据
            String limit = request.getParameter("limit");
            // 第几页
            String page = request.getParameter("page");
            String module = request.getParameter("module");
            String start = request.getParameter("start");
            String end = request.getParameter("end");
            String userName = request.getParameter("userName");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("companyId", companyId);
            // Converts the 1-based page number into a row offset: limit 10 and page 3 give 10 * (3
            // - 1) = 20, and page 1 gives 0. A missing limit or page fails parsing and takes the
            // error path.
            int startNum = Integer.parseInt(limit) * (Integer.parseInt(page) - 1);
            params.put("startNum", startNum);
            params.put("limit", Integer.parseInt(limit));
            // module and userName are added whenever present, even as empty strings, while start
            // and end are skipped when empty.
            if (module != null) {
                params.put("module", module);
            }
            if (start != null && !"".equals(start)) {
                // Appends a time of day so that date-only input bounds the range from the start
                // day at 00:00:01 to the end day at 23:59:59.
                params.put("start", start + " 00:00:01");
            }
            if (end != null && !"".equals(end)) {
                params.put("end", end + " 23:59:59");
            }
            if (userName != null) {
                params.put("userName", userName);
            }

            // The same map, with its paging keys, feeds both the count and the list query. The
            // count is sent as both count and total so the client can size its pager.
            int totalSize =  sysLogService.countByParam(params);

            List<SysLog> data = sysLogService.listLogsByParam(params);
            JSONArray dataArray=new JSONArray();
            for(int i=0;i<data.size();i++){
                dataArray.add(data.get(i));
            }
            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", totalSize);
            result.put("state", "success");
            result.put("total", totalSize);
            result.put("data", data);
        } catch (Exception e) {
            // code stays 0 on failure as well, so only msg and state mark the error, and total
            // carries the error text instead of a number.
            result.put("code", 0);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("data", null);
            result.put("state", "failed");
            result.put("total", "获取数据失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    /**
     * <pre>
     *  清空日志
     * </pre>
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(path="/clearLogs",method=RequestMethod.GET,produces="application/json;charset=UTF-8")
    public Map<String, Object> clearLogs(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            sysLogService.clearLogs(companyId);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

}
