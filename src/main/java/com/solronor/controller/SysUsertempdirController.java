/*
 * Links templates to a user's directories, one at a time or in a batch, with the user always taken
 * from the ef_userId request parameter. Both endpoints apply the same rule per template: a
 * directory id of 0 only calls deleteByUserIdAndTempId, while any other id calls it first and then
 * addSysUserTempDir. Errors are printed to the console and answered with a generic state of error
 * and a fixed message.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysUserTempDir;
import com.solronor.service.ISysUserTempDirService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用户模板与目录关系 前端控制器
 *
 */
@Controller
@RequestMapping("/usertempdir")
public class SysUsertempdirController {

    @Autowired
    private ISysUserTempDirService sysUserTempDirService;

    /**
     * 设置单个模板所属的用户目录
     * @param sysUserTempDir
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/addusertempdir", method = RequestMethod.POST)
    public Object addusertempdir( SysUserTempDir sysUserTempDir,HttpServletRequest request )
    {
        JSONObject result =new JSONObject();

        try{
            // Overwrites any userId that Spring bound from the request into sysUserTempDir, so the
            // relation is stored for the user named by ef_userId.
            int userId=Integer.parseInt(request.getParameter("ef_userId"));

            sysUserTempDir.setUserId(userId);

            if(sysUserTempDir.getTempdirId()==0)
            {
                //0表示为移除,则移除之前的关系，不建立关系
                sysUserTempDirService.deleteByUserIdAndTempId(sysUserTempDir);
            }
            else
            {
                // The delete runs before the add so that the add follows removal of whatever this
                // user and template already had.
                sysUserTempDirService.deleteByUserIdAndTempId(sysUserTempDir);
                sysUserTempDirService.addSysUserTempDir(sysUserTempDir);
            }

            result.put("state","success");
            result.put("message","目录设置成功");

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
     * 批量设置模板所属的用户目录
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/saveusertempdir", method = RequestMethod.POST)
    public Object saveusertempdir(HttpServletRequest request)
    {
        JSONObject result =new JSONObject();

        try {

            // Only menuId and ids are checked here; a missing ef_userId still fails in parseInt
            // and lands in the generic error branch.
            if(request.getParameter("menuId")==null||request.getParameter("ids")==null)
            {
                result.put("state","error");
                result.put("message","参数错误");
                return result;
            }

            int menuId=Integer.parseInt(request.getParameter("menuId"));
            String ids=request.getParameter("ids");

            // ids is a comma-separated list of template ids: with menuId 5 and ids "3,8" two
            // relations are built, tempId 3 and tempId 8, both with tempdirId 5.
            String[] idsAry=ids.split(",");

            int userId=Integer.parseInt(request.getParameter("ef_userId"));

            // Each id is handled separately with no transaction in this method, so with ids "3,x"
            // template 3 is already processed when parseInt fails on "x" and the error is
            // reported.
            for(String idStr:idsAry)
            {
                SysUserTempDir sysUserTempDir=new SysUserTempDir();
                sysUserTempDir.setUserId(userId);
                sysUserTempDir.setTempdirId(menuId);
                sysUserTempDir.setTempId(Integer.parseInt(idStr));

                if(sysUserTempDir.getTempdirId()==0)
                {
                    //0表示为移除,则移除之前的关系，不建立关系
                    sysUserTempDirService.deleteByUserIdAndTempId(sysUserTempDir);
                }
                else
                {
                    sysUserTempDirService.deleteByUserIdAndTempId(sysUserTempDir);
                    sysUserTempDirService.addSysUserTempDir(sysUserTempDir);
                }
            }


            result.put("state","success");
            result.put("message","目录设置成功");

        }
        catch (Exception ex){
            //异常信息仅输出到控制台，无需输出给用户
            ex.printStackTrace();
            result.put("state","error");
            result.put("message","执行过程中出现了错误");
        }
        return result;
    }
}
