/*
 * Serves one company's system settings as JSON. The load endpoint returns the first settings row
 * stored for the company. The save endpoint inserts or updates that row, then copies it into
 * servlet-context attributes (SysSetting, isFrozen, wrongNum). When single-login is switched on,
 * save also records the saving user's token in the shared userLoginInfos map, keyed by user id.
 * The company comes from the ef_companyId request parameter, and save also reads ef_userId and
 * token. Every outcome, exceptions included, comes back as a JSONObject carrying a state field
 * rather than as an HTTP error.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.SysSetting;
import com.solronor.service.ISysSettingService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 系统配置表 前端控制器
 *
 */
@RequestMapping("/setting")
@Controller
public class SysSettingController {

    private static final Logger logger=LoggerFactory.getLogger(SysSettingController.class);

    @Autowired
    ISysSettingService sysSettingService;

    /**
     * 加载进入系统配置界面
     * @param request
     * @return
     */
    @ResponseBody
    @RequestMapping(path = "/load",method = RequestMethod.GET,produces = "application/json;charset=UTF-8")
    public Object GetEntity(HttpServletRequest request){
        JSONObject result=new JSONObject();
        try{
            // A missing or non-numeric ef_companyId makes parseInt throw, and the catch below
            // turns that into state "failed".
            int companyId=Integer.parseInt(request.getParameter("ef_companyId"));

            List<SysSetting> list=sysSettingService.list(companyId);

            // Only the first row is used. A null list and an empty one both give state "success"
            // with data set to an empty string, so clients must check data to tell "no settings
            // yet" apart.
            if(list!=null){
                if(list.size()>0) {
                    SysSetting entity = list.get(0);
                    result.put("state", "success");
                    result.put("data", entity);
                }
                else{
                    result.put("state","success");
                    result.put("data","");
                }
            }
            else{
                result.put("state","success");
                result.put("data","");
            }
        }
        catch (Exception e)
        {
            result.put("state","failed");
            result.put("data","");
            // The exception's own message is appended to the text returned to the client.
            result.put("message","获取数据失败，"+e.getMessage());
        }
        return result;
    }

    /**
     * 修改或新增系统配置,并且刷新应用上下文中的系统配置
     * @param sysSetting
     * @param request
     * @return
     */

    @ResponseBody
    @RequestMapping(path = "/save",method = RequestMethod.POST,produces = "application/json;charset=UTF-8")
    public Object save(SysSetting sysSetting,HttpServletRequest request){
        JSONObject result=new JSONObject();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{

            int companyId=Integer.parseInt(request.getParameter("ef_companyId")); //所属机构
            int userId=Integer.parseInt(request.getParameter("ef_userId"));//当前登录用户ID

            // Both values are set on the server and overwrite anything bound from the posted form,
            // so the row is always stamped with the current time and tied to the caller's company.
            sysSetting.setLastModifyTime(sdf.format(new Date())); //更新时间
            sysSetting.setCompanyid(companyId); //所属机构

            // An id of 0, which is what an unbound int id stays at, means insert; any other id is
            // treated as an update of that row.
            if(sysSetting.getId()==0){
                //新增配置信息到数据里
                int ct=sysSettingService.saveSetting(sysSetting);
                // ct is the affected-row count returned by the service; 0 is reported as "操作失败"
                // and no token is cached.
                if(ct>0)
                {
                    // 如果在系统设置中设置用户允许同一账户只能登录一次,则刷新最后一次登录的token到缓存
                    if(sysSetting.getIsonlylogin()==1)
                    {
                        String tokenStr=request.getParameter("token");
                        // URL form decoding turns an unescaped '+' into a space, so this restores
                        // plus signs inside the token.
                        tokenStr=tokenStr.replaceAll(" ","+");

                        //刷新登录token缓存
                        ServletContext scontext=request.getServletContext();
                        Map<Integer,String> loginInfoMap=null;
                        // The map is created on first use and stored back; later saves reuse the
                        // existing map from the context.
                        if(scontext.getAttribute("userLoginInfos")==null)
                            loginInfoMap=new ConcurrentHashMap<Integer, String>();
                        else
                            loginInfoMap=(Map<Integer,String>)scontext.getAttribute("userLoginInfos");

                        // put replaces any earlier token for this user, so only the most recent
                        // one is kept.
                        loginInfoMap.put(userId,tokenStr);
                        scontext.setAttribute("userLoginInfos",loginInfoMap);


                        result.put("state","success");
                        result.put("message","操作成功");
                    }else {
                        result.put("state","success");
                        result.put("message","操作成功");
                    }
                }
                else{
                    result.put("state","failed");
                    result.put("message","操作失败");
                }
            }
            else{
                // The old row is read before the update so the previous isonlylogin value can be
                // compared. If the company has no row, get(0) throws and the response is state
                // "failed".
                SysSetting oldSetting=sysSettingService.list(companyId).get(0);
                 //修改提交的配置信息到数据里
                 int ct=sysSettingService.updateSetting(sysSetting);
                 if(ct>0)
                 {

                    // 如果在系统设置中设置用户允许同一账户只能登录一次,则刷新最后一次登录的token到缓存
                    if(oldSetting.getIsonlylogin()==0&&sysSetting.getIsonlylogin()==1){
                            String tokenStr=request.getParameter("token");
                            tokenStr=tokenStr.replaceAll(" ","+");

                            //刷新登录token缓存
                            ServletContext scontext=request.getServletContext();
                            Map<Integer,String> loginInfoMap=null;
                            if(scontext.getAttribute("userLoginInfos")==null)
                                loginInfoMap=new ConcurrentHashMap<Integer, String>();
                            else
                                loginInfoMap=(Map<Integer,String>)scontext.getAttribute("userLoginInfos");

                            loginInfoMap.put(userId,tokenStr);
                            scontext.setAttribute("userLoginInfos",loginInfoMap);

                            result.put("state","success");
                            result.put("message","操作成功");

                    }
                    else {
                        result.put("state","success");
                        result.put("message","操作成功");
                    }
                }
                else{
                    result.put("state","failed");
                    result.put("message","操作失败");
                 }
            }

            //更新成功后刷新缓存中的数据
            ServletContext sc=request.getSession().getServletContext();
            SysSetting sysSettingEntity=null;

            //更新应用上下文中的系统设置信息
            List<SysSetting> sysSettings=sysSettingService.list(companyId);
            if(sysSettings!=null){
                if(sysSettings.size()>0){
                    sysSettingEntity=sysSettings.get(0);
                    sc.setAttribute("SysSetting",sysSettingEntity);

                    int isopenpwdlock=sysSettingEntity.getIsOpenPwdLock();
                    // Any value other than 1 stores the string "false".
                    if(isopenpwdlock==1)
                        sc.setAttribute("isFrozen","true");
                    else
                        sc.setAttribute("isFrozen","false");

                    int pwdErrorCnt=sysSettingEntity.getPwdErrorCnt();
                    // Stored as a boxed Integer, not a string like isFrozen.
                    sc.setAttribute("wrongNum",pwdErrorCnt);
                }
            }
        }
        catch (Exception e){
                result.put("state","failed");
                result.put("message","操作失败,失败原因:"+e.getMessage());
        }

        return result;
    }


}
