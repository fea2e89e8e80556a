/*
 * Two POST endpoints under /mobileusertempdir record which directory a user's templates are placed
 * in. addusertempdir handles one record bound from the request. saveusertempdir applies one menuId
 * to a comma-separated list of template ids. Both take the user id from ef_userId and delete the
 * existing record for the user and template. They insert a new one only when the directory id is
 * non-zero, so 0 means remove. Failures print a stack trace and return state error.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysMobileUserTempDir;
import com.solronor.service.ISysMobileUserTempDirService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/mobileusertempdir")
public class SysMobileUsertempdirController {
    @Autowired
    private ISysMobileUserTempDirService sysMobileUserTempDirService;

    @ResponseBody
    @RequestMapping(path = "/addusertempdir", method = RequestMethod.POST)
    public Object addusertempdir(SysMobileUserTempDir sysMobileUserTempDir, HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));

            // The user id always comes from ef_userId, replacing any userId bound from the form.
            sysMobileUserTempDir.setUserId(userId);
            // A directory id of 0 only deletes the assignment. Any other value deletes first and
            // then adds, which replaces the earlier assignment for the same user and template
            // instead of adding a second one.
            if (sysMobileUserTempDir.getTempdirId() == 0) {
                sysMobileUserTempDirService.deleteByUserIdAndTempId(sysMobileUserTempDir);
            } else {
                sysMobileUserTempDirService.deleteByUserIdAndTempId(sysMobileUserTempDir);
                sysMobileUserTempDirService.addSysMobileUserTempDir(sysMobileUserTempDir);
            }

            result.put("state", "success");
            result.put("message", "目录设置成功");

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("message", "执行过程中出现了错误");
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/saveusertempdir", method = RequestMethod.POST)
    public Object saveusertempdir(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // Missing menuId or ids returns an error response directly, without reaching the catch
            // block.
            if (request.getParameter("menuId") == null || request.getParameter("ids") == null) {
                result.put("state", "error");
                result.put("message", "参数错误");
                return result;
            }
            int menuId = Integer.parseInt(request.getParameter("menuId"));
            String ids = request.getParameter("ids");
            // For example, "3,7,9" becomes three records with tempId 3, 7 and 9 under the same
            // menuId. An element that does not parse, such as the empty piece in "3,,9", throws at
            // that element. The loop then stops and returns error after the earlier elements have
            // already been processed.
            String[] idsAry = ids.split(",");
            int userId = Integer.parseInt(request.getParameter("ef_userId"));

            for (String idStr : idsAry
                    ) {
                SysMobileUserTempDir sysMobileUserTempDir = new SysMobileUserTempDir();
                sysMobileUserTempDir.setUserId(userId);
                sysMobileUserTempDir.setTempdirId(menuId);
                sysMobileUserTempDir.setTempId(Integer.parseInt(idStr));
                if (sysMobileUserTempDir.getTempdirId() == 0) {
                    sysMobileUserTempDirService.deleteByUserIdAndTempId(sysMobileUserTempDir);
                } else {
                    sysMobileUserTempDirService.deleteByUserIdAndTempId(sysMobileUserTempDir);
                    sysMobileUserTempDirService.addSysMobileUserTempDir(sysMobileUserTempDir);
                }
            }
            result.put("state", "success");
            result.put("message", "目录设置成功");

        } catch (Exception ex) {
            ex.printStackTrace();
            result.put("state", "error");
            result.put("message", "执行过程中出现了错误");
        }
        return result;
    }

}
