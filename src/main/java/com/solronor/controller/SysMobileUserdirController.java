/*
 * Manages per-user directories under /mobileuserdir, each tied to the user id parsed from the
 * ef_userId request parameter. Listing returns the user's directories either flat or as a
 * single-root tree, where processSonTempAry rebuilds the nesting from pid links and the root title
 * comes from the company's first system setting. Adding and renaming reject blank names and any
 * name that, after trimming, matches another of the user's directories. Deletion checks ownership,
 * then removes the directory and its links through ISysMobileUserTempDirService, and every handler
 * turns an exception into a state error reply.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysMobileUserdir;
import com.solronor.entity.SysSetting;
import com.solronor.service.ISysMobileUserTempDirService;
import com.solronor.service.ISysMobileUserdirService;
import com.solronor.service.ISysSettingService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/mobileuserdir")
public class SysMobileUserdirController {
    @Autowired
    private ISysMobileUserdirService sysMobileUserdirService;
    /**
     * Used only by deletion, to drop entries that point at a removed directory.
     */
    @Autowired
    private ISysMobileUserTempDirService sysMobileUserTempDirService;
    @Autowired
    private ISysSettingService sysSettingService;


    @ResponseBody
    @RequestMapping(path = "/getuserdir", method = RequestMethod.GET)
    public Object getuserdir(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            // Returned flat, without the nesting that getuserdirTree builds.
            List<SysMobileUserdir> list = sysMobileUserdirService.getListByUserId(userId);
            result.put("state", "success");
            result.put("data", list);

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("data", null);
            result.put("message", "执行过程中出现了错误");
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/getuserdirTree", method = RequestMethod.GET)
    public Object getuserdirTree(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

            List<SysMobileUserdir> list = sysMobileUserdirService.getListByUserId(userId);

            JSONArray menuArray = new JSONArray();
            /*第一层固定节点*/
            List<SysSetting> sysSettingLists = sysSettingService.list(companyId);
            // Only the first setting row is read. A null or empty list, or a null name, leaves
            // this empty, and that selects the fixed default title below.
            String viewUserRootDirName = "";
            if (sysSettingLists != null && sysSettingLists.size() > 0) {
                viewUserRootDirName = sysSettingLists.get(0).getViewUserRootDirName()==null?"":sysSettingLists.get(0).getViewUserRootDirName();
            }
            JSONObject rootObject = new JSONObject();
            rootObject.put("title", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            // The synthetic root uses id 0, so directories whose pid is 0 become its direct
            // children.
            rootObject.put("id", 0);
            rootObject.put("pId", 0);
            rootObject.put("name", viewUserRootDirName.equals("") ? "我的模板" : viewUserRootDirName);
            rootObject.put("icon", "fa fa-folder-o");
            rootObject.put("isParent", true);
            rootObject.put("isRoot", true);
            rootObject.put("type", "dir");
            JSONArray rArray = new JSONArray();
            // The whole list goes in once, and each recursion level picks out the entries
            // belonging to one parent.
            JSONArray rootTemplateArray = processSonTempAry(0, list, rArray);
            rootObject.put("children", rootTemplateArray);
            menuArray.add(rootObject);


            result.put("state", "success");
            result.put("data", menuArray);
        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("data", null);
            result.put("message", "执行过程中出现了错误");
        }
        return result;
    }

    /**
     * Appends a node to result for each entry whose pid equals pid, recurses with that entry's id
     * to fill its children, and returns the same result array. Every level rescans the whole list,
     * so n entries cost about n squared comparisons, and it ends only if the pid links form no
     * cycle. For example, entries {id 5, pid 0} and {id 7, pid 5} give [5 with children [7]], and
     * 7 has no children key.
     */
    private JSONArray processSonTempAry(int pid, List<SysMobileUserdir> sysMobileUserdirData, JSONArray result) {

        for (SysMobileUserdir entity : sysMobileUserdirData) {
            if (entity.getPid() == pid) {
                JSONObject obj = new JSONObject();
                obj.put("title", entity.getTempDirName());
                obj.put("name", entity.getTempDirName());
                obj.put("id", entity.getId());
                obj.put("pId", entity.getPid());
                obj.put("isParent", true);
                obj.put("type", "dir");
                obj.put("icon", "fa fa-file-o");


                obj.put("href", "");
                obj.put("target", "_self");
                JSONArray childary = new JSONArray();
                // sonArray is the same object as childary, so the size check tests childary.
                // Leaves get no children key, but they still keep isParent true.
                JSONArray sonArray = processSonTempAry(entity.getId(), sysMobileUserdirData, childary);
                if (sonArray.size() > 0) {
                    obj.put("children", childary);
                }
                result.add(obj);
            }
        }
        return result;
    }


    @ResponseBody
    @RequestMapping(path = "/adduserdir", method = RequestMethod.POST)
    public Object adduserdir(SysMobileUserdir sysMobileUserdir, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));

            String tempDirName = sysMobileUserdir.getTempDirName();
            // Only the blank check trims; the name is stored exactly as submitted.
            if (tempDirName == null || tempDirName.trim().equals("")) {
                result.put("state", "error");
                result.put("message", "目录名称不能为空");
                return result;
            }
            List<SysMobileUserdir> list = sysMobileUserdirService.getListByUserId(userId);
            if (list != null && list.size() > 0) {
                for (SysMobileUserdir entity : list
                        ) {
                    // Both sides are trimmed and compared case-sensitively, so names that differ
                    // only in case are accepted. A stored directory with a null name throws here
                    // and falls into the catch.
                    if (entity.getTempDirName().trim().equals(tempDirName.trim())) {
                        result.put("state", "error");
                        result.put("message", "目录名称不能重复");
                        return result;
                    }
                }
            }
            // The owner always comes from ef_userId, which replaces any userId bound from the
            // form.
            sysMobileUserdir.setUserId(userId);
            sysMobileUserdirService.addSysMobileUserdir(sysMobileUserdir);

            result.put("state", "success");
            result.put("message", "创建目录成功");

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("message", "执行过程中出现了错误");
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/updateuserdir", method = RequestMethod.POST)
    public Object updateuserdir(SysMobileUserdir sysMobileUserdir, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            String tempDirName = sysMobileUserdir.getTempDirName();
            if (tempDirName == null || tempDirName.trim().equals("")) {
                result.put("state", "error");
                result.put("message", "目录名称不能为空");
                return result;
            }
            List<SysMobileUserdir> list = sysMobileUserdirService.getListByUserId(userId);
            if (list != null && list.size() > 0) {
                for (SysMobileUserdir entity : list
                        ) {
                    if (entity.getTempDirName().trim().equals(tempDirName.trim())) {
                        // A match on the record being edited is allowed, so saving with an
                        // unchanged name succeeds.
                        if (entity.getId() != sysMobileUserdir.getId()) {
                            result.put("state", "error");
                            result.put("message", "目录名称不能重复");
                            return result;
                        }
                    }
                }
            }
            // The owner is set again from the request before the update is passed on.
            sysMobileUserdir.setUserId(userId);
            sysMobileUserdirService.updateSysMobileUserdir(sysMobileUserdir);

            result.put("state", "success");
            result.put("message", "修改目录成功");

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("message", "执行过程中出现了错误");
        }
        return result;
    }


    @ResponseBody
    @RequestMapping(path = "/delbyid", method = RequestMethod.POST)
    public Object deleteuserdir(int id, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            SysMobileUserdir sysMobileUserdir = sysMobileUserdirService.getById(id);
            // A missing directory and one owned by another user get the same reply.
            if (sysMobileUserdir == null || sysMobileUserdir.getUserId() != userId) {
                result.put("state", "error");
                result.put("message", "删除失败");
                return result;
            }
            sysMobileUserdirService.deleteById(id);
            // The directory row is deleted first. If this second call throws, that row is already
            // gone, yet the reply still says the deletion failed.
            sysMobileUserTempDirService.deleteByTempdirId(id);
            result.put("state", "success");
            result.put("message", "删除成功");

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("message", "删除失败");
        }
        return result;
    }

}
