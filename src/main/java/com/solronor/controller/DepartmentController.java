/*
 * Serves POST endpoints under /department that create, list, delete and rename a company's
 * departments. Each handler reads raw request parameters, parses the numeric ones with
 * Integer.parseInt, calls IDepartmentService and answers with a JSONObject whose state is success
 * or failed. Create and rename first ask countDepartment about the name, parent id and company id,
 * and they write only when it returns zero. Delete first asks countSonDepartment and removes only
 * a department without children. Exceptions inside each try become a failed reply.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Department;
import com.solronor.service.IDepartmentService;
import com.solronor.util.ProcessDataUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/department")
public class DepartmentController {

    /**
     * Injected by Spring; every handler goes through this service for its counts, reads and
     * writes.
     */
    @Autowired
    IDepartmentService departmentService;

    @ResponseBody
    @RequestMapping(path = "/save", method = RequestMethod.POST)
    public Object save(HttpServletRequest request, HttpSession session) {
        JSONObject result = new JSONObject();
        String departmentName = request.getParameter("name");
        String pId = request.getParameter("pId");
        String companyIdStr = request.getParameter("ef_companyId");
        try {
            // A missing or non-numeric ef_companyId throws NumberFormatException here, which the
            // catch turns into a failed reply; input "x" ends the message with For input string:
            // "x".
            int companyId = Integer.parseInt(companyIdStr);
            Map<String, Object> param = new HashMap<>();
            param.put("departmentName", departmentName);
            // pId stays a String in the lookup map and is parsed to int only when the Department
            // is built below.
            param.put("pId", pId);
            param.put("companyId", companyId);
            int count = departmentService.countDepartment(param);
            // Zero matches is the only case that saves; any positive count is reported as a
            // same-name department.
            if (count == 0) {
                Department department = new Department();
                department.setDepartmentName(departmentName);
                department.setpId(Integer.parseInt(pId));
                department.setCompanyId(companyId);
                departmentService.save(department);
                result.put("state", "success");
                result.put("message", "新建部门成功");
            } else {
                result.put("state", "failed");
                result.put("message", "存在同名的部门");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "新建部门失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/list", method = RequestMethod.POST)
    public Object list(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String companyIdStr = request.getParameter("ef_companyId");
        try {
            int companyId = Integer.parseInt(companyIdStr);
            List<Department> departments = departmentService.listDepartments(companyId);
            // ProcessDataUtil reshapes the flat list into a JSONArray, also given the company id,
            // and that array is sent as departments.
            JSONArray departmentArr = ProcessDataUtil.processDepartments(companyId, departments);
            result.put("state", "success");
            result.put("departments", departmentArr);
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/list2", method = RequestMethod.POST)
    public Object list2(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String companyIdStr = request.getParameter("ef_companyId");
        try {
            int companyId = Integer.parseInt(companyIdStr);
            List<Department> departments = departmentService.listDepartments(companyId);
            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", departments.size());
            result.put("state", "success");
            result.put("data", departments);
        } catch (Exception e) {
            result.put("code", 1);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("state", "failed");
            result.put("data", null);
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/delete", method = RequestMethod.POST)
    public Object delete(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String idStr = request.getParameter("id");
        // Parsed before the try, so a missing or non-numeric id is not handled by this method's
        // catch and no JSON state is built for it.
        int id = Integer.parseInt(idStr);
        try {
            int count = departmentService.countSonDepartment(id);
            // Only a department whose child count is zero is deleted; otherwise it is left in
            // place.
            if (count == 0) {
                departmentService.delete(id);
                result.put("state", "success");
                result.put("departments", "删除成功");
            } else {
                // Both outcomes report state success with their text under the departments key, so
                // callers tell them apart by that text.
                result.put("state", "success");
                result.put("departments", "无法删除，该部门存在子部门");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "删除失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/modify", method = RequestMethod.POST)
    public Object modify(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String idStr = request.getParameter("id");
        String departmentName = request.getParameter("departmentName");
        String pId = request.getParameter("pId");
        String companyIdStr = request.getParameter("ef_companyId");
        try {
            int companyId = Integer.parseInt(companyIdStr);
            Map<String, Object> param = new HashMap<>();
            param.put("departmentName", departmentName);
            param.put("pId", pId);
            param.put("companyId", companyId);
            int count = departmentService.countDepartment(param);
            if(count == 0){
                int id = Integer.parseInt(idStr);
                // Only id and the new name reach modify; pId and company id serve the duplicate
                // check alone.
                Map<String, Object> params = new HashMap<>();
                params.put("id", id);
                params.put("departmentName", departmentName);
                departmentService.modify(params);
                result.put("state", "success");
                result.put("message", "修改成功");
            }else{
                result.put("state", "failed");
                result.put("message", "存在同名的部门");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "修改失败,失败原因:" + e.getMessage());
        }
        return result;
    }

}
