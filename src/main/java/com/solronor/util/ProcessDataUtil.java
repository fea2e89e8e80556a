/*
 * Builds nested JSON trees of "id", "title" and "children" nodes from flat company and department
 * lists, linking each node to its parent through pId. processCompaniesAndDepartments starts at
 * companies with pId 0. Under each company it places that company's top-level departments first
 * and then its subsidiary companies, with each department holding its sub-departments.
 * processCompanies and processCompany build a tree of companies only. Every level rescans the full
 * lists, and the parent links must not form a cycle, because the recursion keeps no record of
 * visited nodes.
 */
package com.solronor.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Company;
import com.solronor.entity.Department;

import java.util.List;

public class ProcessDataUtil {
    /**
     * Example: company 1 (pId 0) has child company 2. Department 10 belongs to company 1 with pId
     * 0, department 11 has pId 10, and department 12 belongs to company 2 with pId 0. The result
     * is company 1 with children [dept 10 [dept 11], company 2 [dept 12]].
     */
    public static JSONArray processCompaniesAndDepartments(List<Company> companyList, List<Department> departmentList) {
        JSONArray result = new JSONArray();

        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            int pId = company.getpId();
            if (pId == 0) {
                JSONObject object = new JSONObject();
                object.put("id", company.getId());
                object.put("title", company.getCompanyName());
                // Both branches always set "children", which is an empty array when a root has
                // neither departments nor subsidiaries.
                if (!existSonCompany(company.getId(),companyList)){
                    JSONArray children = processDepartments(company.getId(), departmentList);
                    object.put("children", children);
                }else {
//                    先加载部门
                    JSONArray childrenDepart = processDepartments(company.getId(), departmentList);
//                    再加载子公司和子公司部门
                    JSONArray childrenCompany = processCompanyAndDepartment(company.getId(), companyList,departmentList);
//                    合并公司和部门数据
                    childrenDepart.addAll(childrenCompany);
                    object.put("children",childrenDepart);
                }
                result.add(object);
            }
        }

        return result;
    }

    /**
     * Returns the companies whose pId equals companyId. Each one's children are its top-level
     * departments followed by its own subsidiaries, found by recursion.
     */
    public static JSONArray processCompanyAndDepartment(int companyId, List<Company> companyList, List<Department> departmentList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            if (company.getpId() == companyId) {
                JSONObject companyObj = new JSONObject();
                companyObj.put("id", company.getId());
                companyObj.put("title", company.getCompanyName());
                if (existSonCompany(company.getId(),companyList)){
//                    先加载部门，再加载子公司
                    JSONArray children = processDepartments(company.getId(), departmentList);
                    // Departments are listed before subsidiary companies within the same children
                    // array.
                    children.addAll(processCompanyAndDepartment(company.getId(), companyList,departmentList));
                    companyObj.put("children", children);
//                    加入到数组
                    jsonArray.add(companyObj);
                }else {
//                    加载部门
                    JSONArray childrenDepartments = processDepartments(company.getId(), departmentList);
                    companyObj.put("children", childrenDepartments);
//                    加入到数组
                    jsonArray.add(companyObj);

                }
            }
        }

        return jsonArray;
    }

    /**
     * Only departments of this company that have pId 0 become entries here, and deeper departments
     * are reached through process. A department with no sub-departments gets no "children" key.
     */
    public static JSONArray processDepartments(int companyId, List<Department> departmentList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < departmentList.size(); i++) {
            Department department = departmentList.get(i);
            if (department.getCompanyId() == companyId) {
                JSONObject departmentObj = new JSONObject();
                departmentObj.put("id", department.getId());
                departmentObj.put("title", department.getDepartmentName());
                if (existSonDepartment(department.getId(), departmentList) && department.getpId() == 0) {
                    // Sub-departments are matched by pId alone, without checking companyId.
                    JSONArray children = process(department.getId(), departmentList);
                    departmentObj.put("children", children);
                    jsonArray.add(departmentObj);
                } else if(department.getpId()==0){
                    jsonArray.add(departmentObj);
                }
            }
        }
        return jsonArray;
    }


    /**
     * Recursively collects the departments whose pId equals departmentId. A node gets a "children"
     * key only when it has children of its own.
     */
    public static JSONArray process(int departmentId, List<Department> departmentList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < departmentList.size(); i++) {
            Department department = departmentList.get(i);
            if (department.getpId() == departmentId) {
                JSONObject object = new JSONObject();
                object.put("id", department.getId());
                object.put("title", department.getDepartmentName());
                if (existSonDepartment(department.getId(), departmentList)) {
                    JSONArray children = process(department.getId(), departmentList);
                    object.put("children", children);
                    jsonArray.add(object);
                } else {
                    jsonArray.add(object);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Scans the whole list and returns true if at least one department names departmentId as its
     * parent.
     */
    public static boolean existSonDepartment(int departmentId, List<Department> departmentList){
        int sonCount = 0;
        for (int i = 0; i < departmentList.size(); i++) {
            Department department = departmentList.get(i);
            int parentId = department.getpId();
            if (parentId == departmentId) {
                sonCount = sonCount + 1;
            }
        }
        if (sonCount!=0){
            return true;
        }else {
            return false;
        }
    }


    /**
     * Unlike processCompaniesAndDepartments, the starting parent id is given by the caller and no
     * departments are included. Passing 0 yields the root companies.
     */
    public static JSONArray processCompanies(List<Company> companyList ,int companyId) {
        JSONArray result = new JSONArray();

        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            int pId = company.getpId();
            if (pId == companyId) {
                JSONObject object = new JSONObject();
                object.put("id", company.getId());
                object.put("title", company.getCompanyName());
                // Companies with no subsidiaries are added without a "children" key.
                if (existSonCompany(company.getId(),companyList)){
//                    先加载子公司
                    JSONArray childrenCompany = processCompany(company.getId(), companyList);
                    object.put("children",childrenCompany);
                }
                result.add(object);
            }
        }

        return result;
    }

    /**
     * Builds the same kind of company-only subtree as processCompanies, recursing through pId
     * until a company has no children.
     */
    public static JSONArray processCompany(int companyId, List<Company> companyList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            if (company.getpId() == companyId) {
                JSONObject companyObj = new JSONObject();
                companyObj.put("id", company.getId());
                companyObj.put("title", company.getCompanyName());
                if (existSonCompany(company.getId(),companyList)){
//                    加载子公司
                    JSONArray children = processCompany(company.getId(), companyList);
                    companyObj.put("children", children);
//                    加入到数组
                    jsonArray.add(companyObj);
                }else {
//                    加入到数组
                    jsonArray.add(companyObj);
                }
            }
        }

        return jsonArray;
    }

    /**
     * Returns true when any company's pId equals id, so a company with id 0 would count every root
     * company as its child.
     */
    public static boolean existSonCompany(int id, List<Company> companyList){
        int sonCount = 0;
        for (int i = 0; i < companyList.size(); i++) {
            Company company = companyList.get(i);
            int parentId = company.getpId();
            if (parentId == id) {
                sonCount = sonCount + 1;
            }
        }
        if (sonCount!=0){
            return true;
        }else {
            return false;
        }
    }

}
