/*
 * Serves two JSON endpoints over a company's operation log, both scoped by the ef_companyId
 * request parameter. listLogs builds one parameter map from paging and filter parameters and
 * passes it first to countByParam and then to listLogsByParam, so the total and the page share the
 * same filters. clearLogs hands the company id to the service's clearLogs. Each endpoint catches
 * any exception and reports it through a state field rather than an HTTP error.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysTbLog;
import com.solronor.service.ISysTbLogService;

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
 * 日志记录 前端控制器
 *
 */
@RequestMapping("/tbLog")
@Controller
public class SysTbLogController {
    private static final Logger logger = LoggerFactory.getLogger(SysTbLogController.class);

    @Autowired
    ISysTbLogService sysTbLogService;

    /**
     * 根据查询条件从数据库中查询操作日志列表
     *
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/listLogs", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public Map<String, Object> listLogs(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // A missing or non-numeric ef_companyId, limit or page makes parseInt throw
            // NumberFormatException, which the catch below turns into the failed response.
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));//所属机构
            String limit = request.getParameter("limit"); //一页要显示数据条数
            String page = request.getParameter("page"); //第几页

            String templateName = request.getParameter("templateName");//模板名
            String userName = request.getParameter("userName"); //用户名
            String time = request.getParameter("time");//操作日期

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("companyId", companyId);
            // Converts the 1-based page into a row offset: limit 10 and page 3 give startNum 20,
            // so the page starts after 20 rows, while page 1 gives 0.
            int startNum = (Integer.parseInt(limit) * (Integer.parseInt(page) - 1));
            params.put("startNum", startNum);
            params.put("limit", Integer.parseInt(limit));

            // Null filters are left out of the map, but an empty templateName or userName is still
            // added, unlike time below, which skips empty strings too.
            if (templateName != null) {
                params.put("templateName", templateName);
            }
            if (userName != null) {
                params.put("userName", userName);
            }

            if (time != null && !time.equals("")) {
                params.put("time", time);
            }

            int totalSize = sysTbLogService.countByParam(params);
            List<SysTbLog> data = sysTbLogService.listLogsByParam(params);

            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }

            // code is 0 on both paths, so callers tell success from failure by state; count and
            // total both hold the row total for the filters, not the page size.
            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", totalSize);
            result.put("state", "success");
            result.put("total", totalSize);
            result.put("data", data);
        } catch (Exception e) {
            result.put("code", 0);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("data", null);
            result.put("state", "failed");
            // On failure total carries the error text instead of a number.
            result.put("total", "获取数据失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    /**
     * 清空操作日志
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/clearLogs", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public Map<String, Object> clearLogs(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));//所属机构
            sysTbLogService.clearLogs(companyId);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }
}
