/*
 * Serves the POST endpoints under /company that create, delete and rename companies and return the
 * company hierarchy as JSON. Each handler answers with a fastjson object whose "state" is success
 * or failed, plus a message or data; most failures inside the try blocks are caught into that
 * object rather than thrown. Creating a company also creates its admin user and a default settings
 * row keyed by the new company's id, so the company is saved first. The tree endpoints load the
 * whole company list once and nest children in memory by matching each company's pId to a parent
 * id.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Company;
import com.solronor.entity.SysSetting;
import com.solronor.entity.User;
import com.solronor.service.ICompanyService;
import com.solronor.service.ISysSettingService;
import com.solronor.service.IUserService;
import com.solronor.util.ProcessDataUtil;
import com.solronor.util.RandomStringGenerator;
import com.solronor.util.WebUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/company")
public class CompanyController {

    @Autowired
    ICompanyService companyService;

    @Autowired
    IUserService userService;

    @Autowired
    ISysSettingService sysSettingService;

    /**
     * Produces the second-precision lastModifyTime strings written onto the new admin user and the
     * new settings row.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 新建公司
    @ResponseBody
    @RequestMapping(path = "/save", method = RequestMethod.POST)
    public Object save(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String companyName = request.getParameter("name");
        String pId = request.getParameter("pId");
        try {
            // countCompany is given the name and parent id; any non-zero count is taken as a
            // duplicate and nothing is created. A missing or non-numeric pId throws
            // NumberFormatException here, which the catch reports as failed.
            Map<String, Object> param = new HashMap<>();
            param.put("companyName", companyName);
            param.put("pId", Integer.parseInt(pId));
            int count = companyService.countCompany(param);
            if (count == 0) {
                //生成随机密码
                String password = RandomStringGenerator.generateRandomString();
                Company company = new Company();
                company.setCompanyName(companyName);
                company.setpId(Integer.parseInt(pId));
                // The code after this relies on save filling in the generated id, because the
                // admin account, its companyId and the settings row all read company.getId().
                companyService.save(company);
                //新增管理员
                User user = new User();
                // Name and account are both admin_ plus the new id, so id 7 gives admin_7, the
                // same value returned as adminName.
                user.setName("admin_" + company.getId());
                user.setAccount("admin_" + company.getId());
                user.setCompanyId(company.getId());
                //加密密码
                user.setPassword(WebUtil.password(password, "SOLRONOR", 5));
                user.setUserType(1);
                user.setIsLocked(false);
                user.setIsFrozen(false);
                user.setWrongNum(0);
                user.setLastModifyTime(sdf.format(new Date()));
                userService.saveUser(user);
                //初始化系统设置
                SysSetting sysSetting = new SysSetting();
                // All password-strength, length and lock switches start at 0, with a 365-day
                // update cycle and a reminder 10 days before it. delete later removes this row by
                // the same company id.
                sysSetting.setIsonlylogin(0);
                sysSetting.setLoginOutTime(0);
                sysSetting.setUpdateCycleDay(365);
                sysSetting.setBeforeDayRemind(10);
                sysSetting.setIsPwdStrengthConfine(0);
                sysSetting.setIsLengthConfine(0);
                sysSetting.setMinLength(0);
                sysSetting.setIsHaveNumber(0);
                sysSetting.setIsHaveSmallLetter(0);
                sysSetting.setIsHaveBigLetter(0);
                sysSetting.setIsHaveChar(0);
                sysSetting.setIsOpenPwdLock(0);
                sysSetting.setPwdErrorCnt(0);
                sysSetting.setLastModifyTime(sdf.format(new Date()));
                sysSetting.setCompanyid(company.getId());
                sysSetting.setViewUserRootDirName("根目录");
                sysSettingService.saveSetting(sysSetting);
                result.put("state", "success");
                result.put("message", "新建公司成功");
                result.put("adminName", "admin_" + company.getId());
                result.put("adminPass", password);
            } else {
                result.put("state", "failed");
                result.put("message", "该公司已存在");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "新建公司失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    // 删除公司
    @ResponseBody
    @RequestMapping(path = "/delete", method = RequestMethod.POST)
    public Object delete(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String idStr = request.getParameter("id");
        // Parsed outside the try, so a missing or non-numeric id propagates as an exception
        // instead of a failed JSON result.
        int id = Integer.parseInt(idStr);
        // Company id 1 is never deleted. This refusal is sent with state success, so clients must
        // read the message to tell it apart from a real deletion.
        if (id == 1) {
            result.put("state", "success");
            result.put("message", "总公司不能删除!");
            return result;
        }
        // Runs before the child check so that the last remaining company cannot be removed; this
        // refusal also carries state success.
        int companyCount = companyService.getCompanyCount();
        if (companyCount <= 1) {
            result.put("state", "success");
            result.put("message", "至少要保留一个公司!");
            return result;
        }
        try {
            int count = companyService.getSonCompanyCount(id);
            // Only a company with no child companies is deleted, and its settings row is removed
            // right after it.
            if (count == 0) {
                companyService.delete(id);
                sysSettingService.deleteByCompanyId(id);
                result.put("state", "success");
                result.put("message", "删除成功!");
            } else {
                result.put("state", "failed");
                result.put("message", "删除公司失败,该公司存在子公司!");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "删除公司失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    // 修改公司名
    @ResponseBody
    @RequestMapping(path = "/modify", method = RequestMethod.POST)
    public Object modify(HttpServletRequest request) {
        String idStr = request.getParameter("id");
        String name = request.getParameter("name");
        String pId = request.getParameter("pId");
        JSONObject result = new JSONObject();
        // Also parsed outside the try, so a bad id throws rather than producing a failed result; a
        // bad pId inside the try is reported as failed.
        int id = Integer.parseInt(idStr);
        try {
            // The same map of id, pId and new name goes to both countCompany and modify; a count
            // of 0 allows the rename, and anything else blocks it.
            Map<String, Object> param = new HashMap<>();
            param.put("id", id);
            param.put("pId", Integer.parseInt(pId));
            param.put("companyName", name);
            int count = companyService.countCompany(param);
            if (count == 0) {
                companyService.modify(param);
                result.put("state", "success");
                result.put("message", "修改成功");
            } else {
                result.put("state", "failed");
                result.put("message", "存在同名的公司，请修改公司名");
            }
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", "修改失败,失败原因:" + e.getMessage());
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(path = "/alllist", method = RequestMethod.POST)
    public Object alllist(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            // The starting value is replaced at once by the first company's id. With an empty
            // list, get(0) throws and the catch reports failed.
            int companyId = 1;
            List<Company> companies = companyService.listCompanies();
            companyId = companies.get(0).getId();
            String companyName = companies.get(0).getCompanyName();
            // Picks the company with the smallest id as the root. For ids 5, 2 and 9 the root is
            // 2, with that company's name as the title.
            for (Company company : companies) {
                if (company.getId() < companyId) {
                    companyId = company.getId();
                    companyName = company.getCompanyName();
                }
            }
            JSONObject curCompany = new JSONObject();
            curCompany.put("id", companyId);
            curCompany.put("title", companyName);
            // The nested children come from ProcessDataUtil.processCompanies. The response holds a
            // single root node with id, title and children.
            JSONArray comp = ProcessDataUtil.processCompanies(companies, companyId);
            curCompany.put("children", comp);
            JSONArray companyArray = new JSONArray();
            companyArray.add(curCompany);
            result.put("data", companyArray);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }


    @ResponseBody
    @RequestMapping(path = "/alllist2", method = RequestMethod.POST)
    public Object alllist2(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        try {
            int companyId = 1;
            List<Company> companies = companyService.listCompanies();
            companyId = companies.get(0).getId();
            String companyName = companies.get(0).getCompanyName();
            for (Company company : companies) {
                if (company.getId() < companyId) {
                    companyId = company.getId();
                    companyName = company.getCompanyName();
                }
            }
            JSONObject curCompany = new JSONObject();
            curCompany.put("id", companyId);
            curCompany.put("title", companyName);
            // Here children is the flat list of every company, not a nested tree as in alllist.
            curCompany.put("children", companies);
            JSONArray companyArray = new JSONArray();
            companyArray.add(curCompany);
            //获取全部下级公司及本公司
            List<Company> ownAndSubCompanies = processCompanyList(companies, companyId);
            for (int i = 0; i < companies.size(); i++) {
                if(companies.get(i).getId() == companyId){
                    ownAndSubCompanies.add(companies.get(i));
                }
            }
            result.put("data", companyArray);
            result.put("data2", ownAndSubCompanies);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    // 获取公司列表
    @ResponseBody
    @RequestMapping(path = "/list", method = RequestMethod.POST)
    public Object list(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String companyIdStr = request.getParameter("ef_companyId");
        String companyName = request.getParameter("ef_companyName");
        try {
            // The root id and title come from the request rather than from the list, so the title
            // is whatever ef_companyName holds. A missing or non-numeric ef_companyId is reported
            // as failed.
            int companyId = Integer.parseInt(companyIdStr);
            List<Company> companies = companyService.listCompanies();
            JSONObject curCompany = new JSONObject();
            curCompany.put("id", companyId);
            curCompany.put("title", companyName);
            JSONArray comp = ProcessDataUtil.processCompanies(companies, companyId);
            curCompany.put("children", comp);
            JSONArray companyArray = new JSONArray();
            companyArray.add(curCompany);
            result.put("data", companyArray);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }

    // 获取公司列表
    @ResponseBody
    @RequestMapping(path = "/list2", method = RequestMethod.POST)
    public Object list2(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        String companyIdStr = request.getParameter("ef_companyId");
        String companyName = request.getParameter("ef_companyName");
        try {
            int companyId = Integer.parseInt(companyIdStr);
            List<Company> companies = companyService.listCompanies();
            JSONObject curCompany = new JSONObject();
            curCompany.put("id", companyId);
            curCompany.put("title", companyName);
            // As in alllist2, children is the flat list of all companies, while data2 holds only
            // the requested company and its descendants.
            curCompany.put("children", companies);
            JSONArray companyArray = new JSONArray();
            companyArray.add(curCompany);
            //获取全部下级公司及本公司
            List<Company> ownAndSubCompanies = processCompanyList(companies, companyId);
            for (int i = 0; i < companies.size(); i++) {
                if(companies.get(i).getId() == companyId){
                    ownAndSubCompanies.add(companies.get(i));
                }
            }
            result.put("data", companyArray);
            result.put("data2", ownAndSubCompanies);
            // The parsed root id is echoed back so the caller can see which company data2 was
            // built from.
            result.put("companyId", companyId);
            result.put("state", "success");
        } catch (Exception e) {
            result.put("state", "failed");
            result.put("message", e.getMessage());
        }
        return result;
    }


    /**
     * 递归获取全部下级公司(平铺列表)
     */
    public static List<Company> processCompanyList(List<Company> companyList,int companyId){
        // Walks depth-first: each direct child is added, followed by its whole subtree, before the
        // next child. With A and C under the root and B under A, the result is A, B, C. The pId
        // links must form a tree, since the recursion has no visited set.
        List<Company> subCompanies = new ArrayList<>();
        for(Company cy : companyList){
            // If getpId and getId return boxed Integers, == still works here because companyId is
            // an int and forces unboxing.
            if(cy.getpId() == companyId){
                subCompanies.add(cy);
                List<Company> lowerCompanies = processCompanyList(companyList,cy.getId());
                for(int i=0;i<lowerCompanies.size();i++){
                    subCompanies.add(lowerCompanies.get(i));
                }
            }
        }
        return subCompanies;
    }

    public static JSONArray processCompanies(List<Company> companyList, int companyId) {
        // Builds the top level of a nested tree. Each direct child of companyId gets id, title and
        // pId, and gets a children array only when existSonCompany finds one, so leaf nodes have
        // no children key.
        JSONArray result = new JSONArray();
        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            int pId = company.getpId();
            if (pId == companyId) {
                JSONObject object = new JSONObject();
                object.put("id", company.getId());
                object.put("title", company.getCompanyName());
                object.put("pId", company.getpId());
                if (existSonCompany(company.getId(), companyList)) {
                    JSONArray childrenCompany = processCompany(company.getId(), companyList);
                    object.put("children", childrenCompany);
                }
                result.add(object);
            }
        }
        return result;
    }


    public static JSONArray processCompany(int companyId, List<Company> companyList) {
        // Works like processCompanies for the deeper levels, but these nodes carry no pId. Both
        // branches add the node; they differ only in whether a children key is set.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            if (company.getpId() == companyId) {
                JSONObject companyObj = new JSONObject();
                companyObj.put("id", company.getId());
                companyObj.put("title", company.getCompanyName());
                if (existSonCompany(company.getId(), companyList)) {
                    JSONArray children = processCompany(company.getId(), companyList);
                    companyObj.put("children", children);
                    jsonArray.add(companyObj);
                } else {
                    jsonArray.add(companyObj);
                }
            }
        }
        return jsonArray;
    }

    // 是否存在子公司
    public static boolean existSonCompany(int id, List<Company> companyList) {
        // Each call scans the whole list and counts the companies whose pId equals id; any count
        // above zero means true.
        int index = 0;
        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            int pId = company.getpId();
            if (pId == id) {
                index++;
            }
        }
        return index == 0 ? false : true;
    }
}
