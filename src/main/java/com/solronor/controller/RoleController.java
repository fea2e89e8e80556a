/*
 * Serves JSON endpoints under /role to list, page, fetch, save and delete roles, each scoped to
 * the company id parsed from the ef_companyId request parameter. Each handler parses that id
 * itself, calls IRoleService, and wraps the outcome in a JSONObject. The list handlers reply with
 * code, msg, count, state and data, while the write handlers reply with only state and message.
 * Exceptions, including a missing or non-numeric ef_companyId, become a failed reply in every
 * handler except load, which has no catch.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Role;
import com.solronor.service.IRoleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(path = "/role")
public class RoleController {
    @Autowired
    private IRoleService roleService;

    @ResponseBody
    @RequestMapping(path = "/list",method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    /**
     * <pre>
     * (列出所有角色)
     * </pre>
     *
     * @return
     */
    public Object list(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // Integer.parseInt throws on a missing or non-numeric parameter, and the catch below
            // turns that into a code 1 reply.
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            List<Role> data = roleService.queryAll(companyId);
            JSONArray dataArray = new JSONArray();
            // Rows are copied one by one into a fastjson JSONArray, so count always equals the
            // number of rows in data.
            for (int i = 0; i < data.size(); i++) {
                dataArray.add(data.get(i));
            }

            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", data.size());
            result.put("state", "success");
            result.put("data", dataArray);
        } catch (Exception e) {
            result.put("code", 1);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("state", "failed");
            result.put("data", null);
            // Only failure replies carry a message key, and this one holds the raw exception text.
            result.put("message", e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/listByPage",method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    /**
     * <pre>
     * (分页列出所有角色)
     * </pre>
     *
     * @return
     */
    public Object listByPage(String name, Integer page, Integer limit, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("companyId", companyId);
            if (name != null) {
                params.put("name", name);
            }
            // The total is counted with just the company and name filters, before start and limit
            // are added, so count reports all matching roles rather than the size of this page.
            int total = roleService.countByNameAll(params);
            // Page is 1-based: page 3 with limit 10 gives start 20, which selects rows 21 to 30. A
            // missing page or limit unboxes a null Integer and throws, which lands in the catch.
            int start = limit * (page - 1);
            params.put("start", start);
            params.put("limit", limit);

            List<Role> roles = roleService.queryByPage(params);

            JSONArray data = new JSONArray();
            for (int i = 0; i < roles.size(); i++) {
                data.add(roles.get(i));
            }

            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", total);
            result.put("state", "success");
            result.put("data", data);
            // The same total is written under both count and total.
            result.put("total", total);
        } catch (Exception e) {
            result.put("code", 1);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/listByPage2",method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    /**
     * <pre>
     * (分页列出所有角色)
     * </pre>
     *
     * @return
     */
    public Object listByPage2(Integer page, Integer limit, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        // Name is read straight from the request and defaults to an empty string, so params
        // carries a name key on every call; how an empty name filters is left to the service
        // queries.
        String name="";
        if (request.getParameter("name") != null) {
             name = request.getParameter("name");
        }
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("companyId", companyId);
            if (name != null) {
                params.put("name", name);
            }
            int total = roleService.countByNameAll(params);
            int start = limit * (page - 1);
            params.put("start", start);
            params.put("limit", limit);

            List<Role> roles = roleService.queryByPage(params);

            JSONArray data = new JSONArray();
            for (int i = 0; i < roles.size(); i++) {
                data.add(roles.get(i));
            }

            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", total);
            result.put("state", "success");
            result.put("data", data);
            result.put("total", total);
        } catch (Exception e) {
            result.put("code", 1);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/delete", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    /**
     * <pre>
     * (删除角色)
     * </pre>
     *
     * @param id
     */
    public Object remove(Integer id, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // Both lookups run before any decision is made, so the usage count is fetched even for
            // a role that is then refused.
            int count = roleService.countRelTotal(id);
            Role role = roleService.load(id);
            // A role from another company is refused with a generic message. ef_companyId is
            // parsed only when a role was found; with no role, the outcome rests on the usage
            // count alone.
            if (role != null && role.getCompanyId() != Integer.parseInt(request.getParameter("ef_companyId"))) {
                result.put("state", "failed");
                result.put("message", "删除失败");
            } else if (count > 0) {
                result.put("state", "failed");
                result.put("message", "该角色正在使用中,无法删除");
            } else {
                roleService.remove(id);

                result.put("state", "success");
                result.put("message", "删除成功");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            // Unlike save, this failure reply appends the exception message to the text.
            result.put("message", "删除失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/add", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object save(Role role, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            // The company is set before the duplicate query, so the name clash count is limited to
            // the caller's company.
            role.setCompanyId(companyId);
            int count = roleService.query(role);
            if (count > 0) {
                result.put("state", "failed");
                result.put("message", "有重名的角色");
            } else {
                role.setCompanyId(companyId);
                // An id of 0 marks a new role to insert, and any other id updates the existing
                // row.
                if (role.getId() == 0) {
                    roleService.save(role);
                } else {
                    roleService.modify(role);
                }
                result.put("state", "success");
                result.put("message", "操作成功");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            // This reply carries no exception detail.
            result.put("message", "操作失败");
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/get/{id}", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    /**
     * <pre>
     * (根据角色id获取角色资料)
     * </pre>
     *
     * @param id 角色id
     * @return
     */
    public Role load(@PathVariable("id") Integer id, HttpServletRequest request) {
        Role role = roleService.load(id);
        // Null is returned both when no role exists and when it belongs to another company, so the
        // caller sees no difference between the two.
        return role != null && role.getCompanyId() == Integer.parseInt(request.getParameter("ef_companyId")) ? role : null;
    }
}
