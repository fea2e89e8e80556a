/*
 * Builds a user's attribute list as JSON entries, each holding "key", "value" and "dataType",
 * using services fetched from the Spring web context of the ServletContext. getUserInfo adds fixed
 * entries for template, IP, identity, roles and contact fields, then one entry per ancestor
 * department. The ancestors come from getLeveledDepartment and the recursive getPDepartment. The
 * static service fields are reassigned on each call and are shared by all callers.
 */
package com.solronor.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Department;
import com.solronor.entity.Role;
import com.solronor.entity.User;
import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.UserRoleRelMapper;
import com.solronor.service.ICompanyService;
import com.solronor.service.IDepartmentService;
import com.solronor.service.IRoleService;
import com.solronor.service.IUserService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class UserUtil {

    public static IUserService userService;

    public static UserRoleRelMapper userRoleRelMapper;

    public static IRoleService roleService;

    public static IDepartmentService departmentService;

    public static ICompanyService companyService;

    /**
     * Serializes obj with fastjson, then URL-encodes it as UTF-8. If encoding throws, the
     * unencoded JSON text is returned, because userInfo already holds it.
     */
    public static String encode(Object obj){

        String userInfo = "";
        try{
            userInfo = JSONObject.toJSONString(obj);
            userInfo = URLEncoder.encode(userInfo, "UTF-8");
        }
        catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return userInfo;
    }

    /**
     * Entries marked "Int" still carry their value as a string. The web application context must
     * exist, since later getBean calls use it without a check.
     */
    public static JSONArray getUserInfo(int userId, int companyId, ServletContext sc, int templateId, String outerIp){

        WebApplicationContext cxt = WebApplicationContextUtils.getWebApplicationContext(sc);

        if (cxt != null && cxt.getBean(IUserService.class) != null) {
            userService = cxt.getBean(IUserService.class);
        }


        JSONArray paramArray = new JSONArray();

        User user = userService.loadById(userId);

        int id = user.getId();

        String account = user.getAccount();

        String name = user.getName();

        String companyName = user.getCompanyName();

        int departmentId = user.getDepartmentId();

        String departmentName = user.getDepartmentName();

        JSONObject templateObj = new JSONObject();
        templateObj.put("key", "efTemplateId");
        templateObj.put("value", String.valueOf(templateId));
        templateObj.put("dataType", "Int");
        paramArray.add(templateObj);

        JSONObject ipObj = new JSONObject();
        ipObj.put("key", "efOuterIp");
        ipObj.put("value", outerIp);
        ipObj.put("dataType", "String");
        paramArray.add(ipObj);

        JSONObject idObj = new JSONObject();
        idObj.put("key", "efId");
        idObj.put("value", String.valueOf(id));
        idObj.put("dataType", "Int");
        paramArray.add(idObj);

        JSONObject accountObj = new JSONObject();
        accountObj.put("key", "efAccount");
        accountObj.put("value", account);
        accountObj.put("dataType", "String");
        paramArray.add(accountObj);

        JSONObject nameObj = new JSONObject();
        nameObj.put("key", "efUserName");
        nameObj.put("value", name);
        nameObj.put("dataType", "String");
        paramArray.add(nameObj);

        JSONObject deptObj = new JSONObject();
        // The user's own department is always "efDeptName1"; ancestors take the numbers from 2
        // upward.
        deptObj.put("key", "efDeptName1");
        deptObj.put("value", departmentName);
        deptObj.put("dataType", "String");
        paramArray.add(deptObj);

        String roleStr = "";

        userRoleRelMapper = cxt.getBean(UserRoleRelMapper.class);

        List<UserRoleRel> list = userRoleRelMapper.list(user.getId());

        roleService = cxt.getBean(IRoleService.class);

        // Joins role names with commas and no trailing separator; a user with no roles gets an
        // empty string.
        for(int i = 0; i < list.size(); i++){
            UserRoleRel userRoleRel = list.get(i);
            int roleId = userRoleRel.getRoleId();
            Role role = roleService.load(roleId);
            String roleName = role.getName();
            if(i == list.size() - 1)
                roleStr += roleName;
            else
                roleStr += roleName + ",";
        }

        JSONObject roleObj = new JSONObject();
        roleObj.put("key", "efRoleName");
        roleObj.put("value", roleStr);
        roleObj.put("dataType", "String");
        paramArray.add(roleObj);

        JSONObject emailObj = new JSONObject();
        emailObj.put("key", "efEmail");
        emailObj.put("value", user.getEmail());
        emailObj.put("dataType", "String");
        paramArray.add(emailObj);

        JSONObject weChatObj = new JSONObject();
        weChatObj.put("key", "efWechat");
        weChatObj.put("value", user.getWechat());
        weChatObj.put("dataType", "String");
        paramArray.add(weChatObj);

        JSONObject dingObj = new JSONObject();
        dingObj.put("key", "efTalkding");
        dingObj.put("value", user.getTalkding());
        dingObj.put("dataType", "String");
        paramArray.add(dingObj);

        departmentService = cxt.getBean(IDepartmentService.class);

        // The list holds the user's department first, then its parents from nearest to farthest.
        List<Department> allDepts = getLeveledDepartment(departmentId, departmentService.listDepartments(companyId));

        if(!allDepts.isEmpty()){

           int i = 1;
           // subList skips the user's own department, which is already efDeptName1. Because i is
           // incremented before use, a parent and then a grandparent become efDeptName2 and
           // efDeptName3.
           for(Department dept: allDepts.subList(1, allDepts.size())){
               i++;
               JSONObject obj = new JSONObject();
               obj.put("key", "efDeptName" + i);
               obj.put("value", dept.getDepartmentName());
               obj.put("dataType", "String");
               paramArray.add(obj);
           }

        }

        return paramArray;
    }


    /**
     * Returns an empty list when no department has the given id; if several match, the last one is
     * used.
     */
    private static List<Department> getLeveledDepartment(int id, List<Department> allDepts){

        Department curDepartment = null;

        List<Department> allLevel = new ArrayList<>();

        for(int i = 0; i < allDepts.size(); i++){
            Department department = allDepts.get(i);
            if(department.getId() == id){
                curDepartment = department;
            }
        }

        if(curDepartment != null){
            int pid = curDepartment.getpId();
            allLevel.add(curDepartment);
            List<Department> parentDepartments = new ArrayList<>();
            allLevel.addAll(getPDepartment(pid, allDepts, parentDepartments));
        }

        return allLevel;

    }

    /**
     * Walks up the pId links and appends each parent found. It stops only when a pid matches no
     * department, so a cycle in the links would recurse until the stack overflows.
     */
    private static List<Department> getPDepartment(int pid, List<Department> allDepts, List<Department> allLevel){

        boolean hasParentFlag = false;
        Department curDepartment = null;

        for(int i = 0; i < allDepts.size(); i++){
            Department department = allDepts.get(i);
            // If several departments share the pid, all of them are appended and the last one
            // continues the walk.
            if(department.getId() == pid){
                hasParentFlag = true;
                curDepartment = department;
                allLevel.add(curDepartment);
            }
        }

        if(curDepartment == null){
            return allLevel;
        }
        else{
            return getPDepartment(curDepartment.getpId(), allDepts, allLevel);
        }

    }
}
