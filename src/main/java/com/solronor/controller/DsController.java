/*
 * Serves create, update, list and delete for data-set records (SysDs) under /ds, passing all
 * storage to the injected ISysDsService. Every handler reads the caller's numeric id from the
 * ef_userId parameter and answers with a JSONObject whose state is success or failed. Any
 * exception, including a missing or non-numeric parameter, is caught and its message returned
 * instead of propagating. Save and update take a URL-encoded JSON string in the data parameter and
 * stamp the caller's id onto the record. Delete first confirms that the id is among the caller's
 * own records.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysDs;
import com.solronor.service.ISysDsService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据集相关控制器
 */
@Controller
@RequestMapping("/ds")
public class DsController
{
    
    /**
     * Injected by Spring; the controller holds no other state, so every handler works through this
     * service.
     */
    @Autowired
    ISysDsService sysDsService;
    
    /**
     * 保存
     */
    @ResponseBody
    @RequestMapping("/save")
    public Object save(HttpServletRequest request)
    {
        
        JSONObject res = new JSONObject();
        
        try
        {
            // Integer.parseInt throws on a null or non-numeric ef_userId; the catch below turns
            // that into state failed with the exception message.
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            
            String data = request.getParameter("data");
            
            // The parameter value is URL-decoded once more after the container's own parsing, e.g.
            // %7B%22name%22%3A%22a%22%7D becomes {"name":"a"}; a null data makes decode throw and
            // is reported as failed.
            data = URLDecoder.decode(data, "UTF-8");
            
            JSONObject obj = JSONObject.parseObject(data);
            
            // Only JSON keys that match SysDs properties are bound; any userId inside the JSON is
            // overwritten on the next line, so the stored owner is always the caller.
            SysDs ds = JSON.toJavaObject(obj, SysDs.class);
            
            ds.setUserId(userId);
            
            sysDsService.save(ds);
            
            res.put("state", "success");
            res.put("message", "创建成功");
        }
        catch (Exception e)
        {
            res.put("state", "failed");
            res.put("message", e.getMessage());
        }
        
        return res;
    }
    
    /**
     * 更新
     */
    @ResponseBody
    @RequestMapping("/update")
    public Object update(HttpServletRequest request)
    {
        
        JSONObject res = new JSONObject();
        
        try
        {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            
            // The record id is taken from the id parameter, not from the JSON body, and replaces
            // any id bound from data.
            int id = Integer.parseInt(request.getParameter("id"));
            
            String data = request.getParameter("data");
            
            data = URLDecoder.decode(data, "UTF-8");
            
            JSONObject obj = JSONObject.parseObject(data);
            
            SysDs ds = JSON.toJavaObject(obj, SysDs.class);
            
            ds.setUserId(userId);
            
            ds.setId(id);
            
            sysDsService.update(ds);
            
            res.put("state", "success");
            res.put("message", "创建成功");
        }
        catch (Exception e)
        {
            res.put("state", "failed");
            res.put("message", e.getMessage());
        }
        
        return res;
    }
    
    /**
     * 查询当前用户的数据集列表
     */
    @ResponseBody
    @RequestMapping("/list")
    public Object list(HttpServletRequest request)
    {
        
        JSONObject res = new JSONObject();
        
        try
        {
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            
            Map<String, Object> params = new HashMap<>();
            
            // The caller's id under key userId is the only filter handed to the service.
            params.put("userId", userId);
            
            List<SysDs> sysDs = sysDsService.list(params);
            res.put("state", "success");
            // On success the list goes under data with no message key; an empty list is still
            // reported as success.
            res.put("data", sysDs);
        }
        catch (Exception e)
        {
            res.put("state", "failed");
            res.put("message", e.getMessage());
        }
        
        return res;
    }
    
    /**
     * 删除
     */
    @ResponseBody
    @RequestMapping("/del")
    public Object del(HttpServletRequest request)
    {
        
        JSONObject res = new JSONObject();
        
        try
        {
            int id = Integer.parseInt(request.getParameter("id"));
            
            Map<String, Object> params = new HashMap<>();
            
            params.put("userId", Integer.parseInt(request.getParameter("ef_userId")));
            
            // Ownership check: the caller's records are listed and deletion goes ahead only if one
            // has the requested id, e.g. user 7 deleting id 12 while owning ids 3 and 5 gets
            // failed and no delete is issued.
            if (sysDsService.list(params).stream().noneMatch(ds -> ds.getId() == id))
            {
                res.put("state", "failed");
                res.put("message", "删除失败");
                return res;
            }
            
            // Deletion itself is by id alone; the check above is what ties it to the caller.
            sysDsService.del(id);
            res.put("state", "success");
            res.put("message", "删除成功");
        }
        catch (Exception e)
        {
            res.put("state", "failed");
            res.put("message", e.getMessage());
        }
        
        return res;
    }
    
}
