/*
 * Serves mail configuration records for a company as JSON: listing by company, loading one by id,
 * inserting or updating, and deleting, each handing off to the injected mail configuration
 * service. The company id comes from the ef_companyId request parameter, not from the bound form
 * fields. The list, delete and save handlers catch service exceptions and turn them into a
 * state/message JSON result instead of letting them escape.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.MailConfig;
import com.solronor.service.IMailConfigService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(path = "/post")
public class MailConfigController
{
    @Autowired
    private IMailConfigService mailConfigService;
    
    /**
     * 加载数据
     */
    @ResponseBody
    @RequestMapping(path = "/list", method = RequestMethod.GET)
    public Object list(HttpServletRequest request)
    {
        String companyIdStr = request.getParameter("ef_companyId");
        // The parse happens before the try block, so a missing or non-numeric ef_companyId throws
        // out of the method instead of producing the failed JSON result.
        int companyid = Integer.parseInt(companyIdStr);
        
        JSONObject result = new JSONObject();
        try
        {
            //加载数据
            List<MailConfig> data = mailConfigService.queryAllByCompanyId(companyid);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < data.size(); i++)
            {
                jsonArray.add(data.get(i));
            }
            // Both the code/msg/count/data keys and the state key are filled, so a caller reading
            // either shape gets a result. The count equals the list length; for example, 3 records
            // give count 3.
            result.put("code", 0);
            result.put("msg", "success");
            result.put("count", data.size());
            result.put("state", "success");
            result.put("data", jsonArray);
        }
        catch (Exception e)
        {
            // On a service failure the list is reported as empty with code 1, and the exception
            // text goes under message.
            result.put("code", 1);
            result.put("msg", "error");
            result.put("count", 0);
            result.put("data", null);
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 删除方法,并返回JSon格式结果
     * 
     * @param id 参数ID
     */
    @ResponseBody
    @RequestMapping(path = "/del", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object remove(Integer id)
    {
        JSONObject result = new JSONObject();
        try
        {
            // Any exception the service throws is reported as state failed with its message
            // appended, so the HTTP call itself still returns normally.
            mailConfigService.remove(id);
            result.put("state", "success");
            result.put("message", "操作成功");
        }
        catch (Exception e)
        {
            result.put("state", "failed");
            result.put("message", "操作失败,失败原因:" + e.getMessage());
        }
        return result;
    }
    

    /**
     * 保存方法,并返回JSon格式结果
     * 
     * @param mc 参数实体
     */
    @ResponseBody
    @RequestMapping(path = "/add", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object save(MailConfig mc, HttpServletRequest request)
    {
        JSONObject result = new JSONObject();
        try
        {
            // Here the parse is inside the try, so a bad ef_companyId yields a failed result. The
            // parsed value overwrites any company id bound from the request into mc.
            String companyIdStr = request.getParameter("ef_companyId");
            int companyid = Integer.parseInt(companyIdStr);
            mc.setCompanyid(companyid);

            // An id of 0 marks a new record, which is inserted. Any other id, for example 5,
            // updates existing record 5 instead.
            if (mc.getId() == 0)
            {
                mailConfigService.save(mc);
            }
            else
            {
                mailConfigService.modify(mc);
            }
            
            result.put("state", "success");
            result.put("message", "操作成功");
            
        }
        catch (Exception e)
        {
            result.put("state", "failed");
            result.put("message", "操作失败,失败原因:" + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 加载数据方法
     * 
     * @param id 参数ID
     */
    @ResponseBody
    @RequestMapping(path = "/get/{id}", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public MailConfig load(@PathVariable("id") Integer id)
    {
        // Returns the entity directly, with no state wrapper and no exception handling.
        return mailConfigService.load(id);
    }
}
