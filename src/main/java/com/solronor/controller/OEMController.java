/*
 * Reads and updates the OEM branding record through IOemService and stores uploaded branding
 * images in the web application's oem directory. get returns the record with its path set to /oem,
 * the folder the upload handlers write design.jpg, company.jpg and favicon.ico into. Both update
 * handlers load the current record, overwrite only fields given non-empty or positive values, and
 * save it back, so a partial request keeps the other fields. Every handler except get catches
 * exceptions and answers with state success or failed.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Oem;
import com.solronor.service.IOemService;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * OEM控制类
 */
@Controller
@RequestMapping("/oem")
public class OEMController
{
    @Autowired
    IOemService oemService;
    
    /**
     * 获取oem信息
     */
    @ResponseBody
    @RequestMapping(value = "/get", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public Oem get()
    {
        // path is set only on the object sent back; it is not passed to updateOem here.
        Oem oem = oemService.getOem();
        oem.setPath("/oem");
        return oem;
    }
    
    /**
     * 更新OEM
     */
    @ResponseBody
    @RequestMapping(value = "/update", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object update(HttpServletRequest request, String name, String company, String team, String product)
        throws IllegalStateException, IOException
    {
        
        JSONObject result = new JSONObject();
        
        try
        {
            // Starting from the stored record is what lets blank request fields keep their current
            // values.
            Oem oem = oemService.getOem();
            // isNotEmpty treats null and "" as absent, so these fields cannot be cleared through
            // this endpoint; a single space does count as a value.
            if (StringUtils.isNotEmpty(name))
            {
                oem.setName(name);
            }
            if (StringUtils.isNotEmpty(company))
            {
                oem.setCompany(company);
            }
            if (StringUtils.isNotEmpty(team))
            {
                oem.setTeam(team);
            }
            if (StringUtils.isNotEmpty(product))
            {
                oem.setProduct(product);
            }
            
            oemService.updateOem(oem);
            
            // The saved record is also placed in this caller's session under sysInfo, so later
            // requests in the same session see the new values.
            request.getSession().setAttribute("sysInfo", oem);
            
            result.put("state", "success");
            result.put("message", "更新成功");
        }
        catch (Exception e)
        {
            result.put("state", "failed");
            // The exception message is appended to the failure text sent to the client.
            result.put("message", "更新失败，失败原因:" + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 更新OEM的logo显示设置
     */
    @ResponseBody
    @RequestMapping(value = "/updatelogoshow", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    public Object updateLogoShow(HttpServletRequest request, int isshowpclogin, int isshowpcleftmenu, int isshowico)
        throws IllegalStateException, IOException
    {
        
        JSONObject result = new JSONObject();
        
        try
        {
            Oem oem = oemService.getOem();
            // Only values above zero are applied, so 0 or a negative number leaves that flag
            // unchanged; as primitive ints, all three must be present in the request for Spring to
            // bind them.
            if (isshowpclogin > 0)
            {
                oem.setIsshowpclogin(isshowpclogin);
            }

            if (isshowpcleftmenu > 0)
            {
                oem.setIsshowpcleftmenu(isshowpcleftmenu);
            }
            if (isshowico > 0)
            {
                oem.setIsshowico(isshowico);
            }
            
            // Saves the record with whichever flags were changed; the session's sysInfo is not
            // updated by this handler.
            oemService.updateOem(oem);
            
            result.put("state", "success");
            result.put("message", "更新成功");
        }
        catch (Exception e)
        {
            result.put("state", "failed");
            result.put("message", "更新失败，失败原因:" + e.getMessage());
        }
        
        return result;
    }

    /**
     * 上传设计器图片
     */
    @ResponseBody
    @RequestMapping(path = "/uploadDesignImage")
    public String uploadDesignImage(@RequestParam("file") MultipartFile file, HttpServletRequest request)
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            ServletContext sc = request.getSession().getServletContext();
            // getRealPath maps the web path to a file under the deployed web root; if the
            // container gives none, File construction throws and failed is returned.
            String path = sc.getRealPath("/oem/design.jpg");
            
            // transferTo writes the upload to the fixed file name, so each upload replaces the
            // previous design image.
            file.transferTo(new File(path));
            
            jsonObject.put("state", "success");
            jsonObject.put("message", "上传成功");
        }
        catch (Exception e)
        {
            jsonObject.put("state", "failed");
            // The reply hides the cause; the stack trace goes only to standard error.
            jsonObject.put("message", "上传失败");
            
            e.printStackTrace();
        }
        
        // Returned as JSON text rather than an object, unlike the update handlers.
        return jsonObject.toString();
    }

    /**
     * 上传CompanyImage
     */
    @ResponseBody
    @RequestMapping(path = "/uploadCompanyImage")
    public String uploadCompanyImage(@RequestParam("file") MultipartFile file, HttpServletRequest request)
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            ServletContext sc = request.getSession().getServletContext();
            // Same flow as the design image, writing to oem/company.jpg and replacing any earlier
            // file.
            String path = sc.getRealPath("/oem/company.jpg");
            
            file.transferTo(new File(path));
            
            jsonObject.put("state", "success");
            jsonObject.put("message", "上传成功");
        }
        catch (Exception e)
        {
            jsonObject.put("state", "failed");
            jsonObject.put("message", "上传失败");
            
            e.printStackTrace();
        }
        
        return jsonObject.toString();
    }

    /**
     * 上传favicon
     */
    @ResponseBody
    @RequestMapping(path = "/uploadTitleImage")
    public String uploadTitleImage(@RequestParam("file") MultipartFile file, HttpServletRequest request)
    {
        JSONObject jsonObject = new JSONObject();
        
        try
        {
            ServletContext sc = request.getSession().getServletContext();
            // Stored as oem/favicon.ico whatever the uploaded file's name or type.
            String path = sc.getRealPath("/oem/favicon.ico");
            
            file.transferTo(new File(path));
            
            jsonObject.put("state", "success");
            jsonObject.put("message", "上传成功");
        }
        catch (Exception e)
        {
            jsonObject.put("state", "failed");
            jsonObject.put("message", "上传失败");
            
            e.printStackTrace();
        }
        
        return jsonObject.toString();
    }
}
