/*
 * Lets a user list, add, rename and delete their own template directories, with JSON replies.
 * Every endpoint reads the caller's user id from the ef_userId parameter. getuserdirTree fetches
 * the user's flat list and wraps it under one synthetic root node, whose title comes from the
 * company's settings. It fills that root by calling processSonTempAry recursively, starting from
 * parent id 0. Errors are printed to the console and answered with state "error" and a generic
 * message.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysSetting;
import com.solronor.entity.SysUserdir;
import com.solronor.service.ISysSettingService;
import com.solronor.service.ISysUserTempDirService;
import com.solronor.service.ISysUserdirService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用户目录 前端控制器
 *
 */
@Controller
@RequestMapping("/userdir")
public class SysUserdirController {

    @Autowired
    private ISysUserdirService sysUserdirService;

    /**
     * Used only by deleteuserdir, to remove entries tied to a deleted directory.
     */
    @Autowired
    private ISysUserTempDirService sysUserTempDirService;

    @Autowired
    private ISysSettingService sysSettingService;

    /**
     * 获取用户模板目录
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/getuserdir", method = RequestMethod.GET)
    public Object getuserdir(HttpServletRequest request)
    {
        JSONObject result =new JSONObject();
        try{
            // A missing or non-numeric ef_userId throws, which gives state "error" with data null.
            int userId=Integer.parseInt(request.getParameter("ef_userId"));
            // Returned as a flat list exactly as the service gives it; no tree is built here.
            List<SysUserdir> list=this.sysUserdirService.getListByUserId(userId);

            result.put("state","success");
            result.put("data", list);
        }
        catch (Exception ex){
            //异常信息仅输出到控制台，无需输出给用户
            ex.printStackTrace();
            result.put("state","error");
            result.put("data", null);
            result.put("message","执行过程中出现了错误");

        }
        return result;
    }

    /// <summary>
    /// 获取用户可以查看的模板目录(xtree)
    /// </summary>
    /// <returns></returns>
    @ResponseBody
    @RequestMapping(path = "/getuserdirTree", method = RequestMethod.GET)
    public Object getuserdirTree(HttpServletRequest request)
    {
        JSONObject result =new JSONObject();
        try{
            int userId=Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId")); //所属机构

            List<SysUserdir> list=this.sysUserdirService.getListByUserId(userId);


            JSONArray menuArray=new JSONArray();

            //获取系统配置中对应的根目录名称（查用户目录根目录）
            List<SysSetting> sysSettingLists=sysSettingService.list(companyId);
            String viewUserRootDirName="";
            if(sysSettingLists!=null&&sysSettingLists.size()>0){
                // A null name in the settings, or no settings row at all, leaves this empty, and
                // the root then falls back to "我的模板".
                viewUserRootDirName=sysSettingLists.get(0).getViewUserRootDirName()==null?"":sysSettingLists.get(0).getViewUserRootDirName();
            }

            JSONObject rootObject= new JSONObject();

            rootObject.put("title",viewUserRootDirName.equals("")?"我的模板":viewUserRootDirName);
            // The root takes id 0, the same parent id passed to processSonTempAry below, so rows
            // whose pid is 0 become its direct children.
            rootObject.put("id",0);
            rootObject.put("pId",0);

            rootObject.put("name",viewUserRootDirName.equals("")?"我的模板":viewUserRootDirName);
            rootObject.put("icon","fa fa-folder-o"); //图标
            rootObject.put("isParent",true); //是否为目录
            rootObject.put("isRoot",true); //是否为根目录

            rootObject.put("type","dir"); //识别为目录

            JSONArray rArray=new JSONArray();
            // rArray is filled in place and returned, so rootTemplateArray is the same object.
            JSONArray rootTemplateArray=processSonTempAry(0,list,rArray);

            rootObject.put("children",rootTemplateArray);
            menuArray.add(rootObject);

            result.put("state","success");
            result.put("data", menuArray);
        }
        catch (Exception ex){
            //异常信息仅输出到控制台，无需输出给用户
            ex.printStackTrace();

            result.put("state","error");
            result.put("data", null);
            result.put("message","执行过程中出现了错误");

        }
        return result;
    }


    /**
     * 递归拼接用户目录树
     * @param pid 父ID
     * @param sysUserdirData 用户目录列表
     * @param result 树结构Json
     * @return
     */
    private JSONArray processSonTempAry( int pid, List<SysUserdir> sysUserdirData,JSONArray result) {
        // Each call scans the whole list, so building the tree costs one full pass per node.
        for(SysUserdir entity:sysUserdirData)
        {
            // Rows whose pid chain never reaches 0 are never visited and do not appear in the
            // tree.
            if (entity.getPid() == pid) {
                JSONObject obj = new JSONObject(); //新建子项对象

                obj.put("title",entity.getTempDirName());
                obj.put("name",entity.getTempDirName());
                obj.put("id", entity.getId());
                obj.put("pId", entity.getPid());

                // Every directory is flagged as a parent even when it has no children, so the tree
                // draws it as a folder.
                obj.put("isParent", true);

                obj.put("type", "dir");
                obj.put("icon","fa fa-file-o"); //图标
                obj.put("href","");
                obj.put("target","_self");


                JSONArray childary= new JSONArray();
                //查找当前项的子项
                JSONArray sonArray = processSonTempAry(entity.getId(), sysUserdirData,childary);
                if (sonArray.size()>0) {
                    obj.put("children", childary);
                }
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * 新增用户目录
     * @param sysUserdir
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/adduserdir", method = RequestMethod.POST)
    public Object adduserdir(SysUserdir sysUserdir,HttpServletRequest request)
    {
        JSONObject result =new JSONObject();

        try{
            int userId=Integer.parseInt(request.getParameter("ef_userId"));

            String tempDirName=sysUserdir.getTempDirName();
            // Null, empty and whitespace-only names are rejected before any query runs.
            if(tempDirName==null||tempDirName.trim().equals(""))
            {
                result.put("state","error");
                result.put("message","目录名称不能为空");

                return result;
            }
            List<SysUserdir> list=sysUserdirService.getListByUserId(userId);
            if(list!=null&&list.size()>0)
            {
                for(SysUserdir entity:list)
                {
                    // Both names are trimmed but compared case-sensitively, so " Docs" clashes
                    // with "Docs" while "docs" does not.
                    if(entity.getTempDirName().trim().equals(tempDirName.trim()))
                    {
                        result.put("state","error");
                        result.put("message","目录名称不能重复");
                        return result;
                    }
                }
            }

            // The owner is taken from the request parameter and overrides any userId bound from
            // the form.
            sysUserdir.setUserId(userId);
            sysUserdirService.addSysUserdir(sysUserdir);

            result.put("state","success");
            result.put("message","创建目录成功");
        }
        catch (Exception ex){
            //异常信息仅输出到控制台，无需输出给用户
            ex.printStackTrace();
            result.put("state","error");
            result.put("message","执行过程中出现了错误");
        }

        return result;
    }

    /**
     * 编辑用户目录
     * @param sysUserdir
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/updateuserdir", method = RequestMethod.POST)
    public Object updateuserdir(SysUserdir sysUserdir,HttpServletRequest request)
    {
        JSONObject result =new JSONObject();
        try{
            int userId=Integer.parseInt(request.getParameter("ef_userId"));
            String tempDirName=sysUserdir.getTempDirName();
            if(tempDirName==null||tempDirName.trim().equals(""))
            {
                result.put("state","error");
                result.put("message","目录名称不能为空");
                return result;
            }
            List<SysUserdir> list=sysUserdirService.getListByUserId(userId);
            if(list!=null&&list.size()>0)
            {
                for(SysUserdir entity:list)
                {
                    // The row being edited is skipped by id, so resubmitting a directory under its
                    // current name passes.
                    if(entity.getTempDirName().trim().equals(tempDirName.trim())&&entity.getId()!=sysUserdir.getId())
                    {
                        result.put("state","error");
                        result.put("message","目录名称不能重复");
                        return result;
                    }
                }
            }
            sysUserdir.setUserId(userId);
            sysUserdirService.updateSysUserdir(sysUserdir);


            result.put("state","success");
            result.put("message","修改目录成功");

        }
        catch (Exception ex){
            //异常信息仅输出到控制台，无需输出给用户
            ex.printStackTrace();
            result.put("state","error");
            result.put("message","执行过程中出现了错误");
        }

        return result;
    }

    /**
     * 根据用户目录主键ID删除用户目录/用户目录模板
     * @param id
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/delbyid", method = RequestMethod.POST)
    public Object deleteuserdir(int id,HttpServletRequest request)
    {
        JSONObject result =new JSONObject();

        try{
            int userId=Integer.parseInt(request.getParameter("ef_userId"));
            SysUserdir sysUserdir=sysUserdirService.getById(id);
            // A missing directory and one owned by another user get the same "删除失败" reply as an
            // exception, so the client cannot tell which case happened.
            if(sysUserdir==null||sysUserdir.getUserId()!=userId)
            {
                result.put("state","error");
                result.put("message","删除失败");
                return result;
            }

            sysUserdirService.deleteById(id);
            // Runs after the directory row is deleted and clears entries keyed by the same
            // directory id.
            sysUserTempDirService.deleteByTempdirId(id);

            result.put("state","success");
            result.put("message","删除成功");
        }
        catch (Exception ex){
            //异常信息仅输出到控制台，无需输出给用户
            ex.printStackTrace();
            result.put("state","error");
            result.put("message","删除失败");
        }

        return result;
    }

}
