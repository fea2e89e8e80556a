/*
 * Accepts a JSON array of temporary orders from a mobile client and hands the whole list, together
 * with the user id from the ef_userId request parameter, to the temporary order service in one
 * call. The reply is always a state/message JSON object, and failures never carry exception
 * details back to the client.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.MobileTempOrder;
import com.solronor.service.IMobileTempOrderService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/mobiletemporder")
public class MobileTempOrderController
{
    @Autowired
    private IMobileTempOrderService mobileTempOrderService;
    
    @ResponseBody
    @RequestMapping(path = "/savetemporder",method = RequestMethod.POST)
    public Object savetemporder(@RequestBody List<MobileTempOrder> mobileTempOrderList, HttpServletRequest request)
    {
        JSONObject result = new JSONObject();
        try
        {
            // The parse is inside the try, so a missing or non-numeric ef_userId ends in the
            // generic error result.
            int userId = Integer.parseInt(request.getParameter("ef_userId"));
            // An absent or empty list is rejected before the service is ever called.
            if (mobileTempOrderList == null || mobileTempOrderList.size() < 1)
            {
                result.put("state", "error");
                result.put("message", "参数不正确");
                return result;
            }
            mobileTempOrderService.saveMobileTempOrder(mobileTempOrderList, userId);
            result.put("state", "success");
            result.put("message", "保存成功");
            return result;
        }
        catch (Exception ex)
        {
            // The stack trace goes only to standard error, and the client gets a fixed message.
            ex.printStackTrace();
            result.put("state", "error");
            result.put("message", "执行过程中出现了错误");
            return result;
        }
    }
}
