/*
 * Exposes HTTP endpoints that queue report-export tasks, list and cancel them, and download the
 * finished spreadsheets. A submit call records the task through the queue service and hands it to
 * the shared thread pool, where processTask runs the report engine and copies the resulting
 * workbook into the expTaskTemp folder under the class directory. processTask writes each status
 * change through the mapper, which the listing endpoints read back. The pathId that processTask
 * stores is the key that downloadFile later turns back into a file name in that same folder.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONObject;
import com.solronor.core.ReportEngineLibrary;
import com.solronor.entity.Task;
import com.solronor.entity.Template;
import com.solronor.entity.User;
import com.solronor.mapper.TaskMapper;
import com.solronor.service.ITemplateService;
import com.solronor.service.IUserService;
import com.solronor.service.impl.TaskQueueService;
import com.solronor.util.CacheManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

// 控制器
@Controller
@RequestMapping("/task")
public class TaskController {

    @Autowired
    private TaskQueueService taskQueueService;

    @Autowired
    private ExecutorService taskExecutor; // 引入线程池

    @Autowired
    private ITemplateService templateService;

    @Autowired
    private IUserService userService;

    @Autowired
    private TaskMapper taskMapper;

    /**
     * A single static engine instance is shared by every request and every pool thread that runs
     * processTask.
     */
    private static final ReportEngineLibrary engine = ReportEngineLibrary.instance;


    @PostMapping("/addTask")
    public ResponseEntity<?> submitTask(@RequestParam String templateId,
                                        @RequestParam String params,
                                        HttpServletRequest request) {
        // The owner is taken from a plain request parameter, so a missing taskUserId stores a null
        // user id.
        String userId = request.getParameter("taskUserId");
        Task task = taskQueueService.addTask(templateId, params, userId,null);
        // The remote address is read on the request thread, because the servlet request object
        // should not be used once this method has returned.
        String remoteIp = request.getRemoteAddr();
        taskExecutor.submit(() -> processTask(task,remoteIp)); // 提交任务到线程池
        // Replies at once with the task as queued; the export finishes later on the pool thread.
        return ResponseEntity.ok(task);
    }

    @GetMapping("/listTasks")
    @ResponseBody
    public List<Task> listTasks(HttpServletRequest request) {
        List<Task> tasks = new ArrayList<>();
        try{
            // Returns every task from the mapper with no user filter; any exception yields an
            // empty list.
            tasks = taskMapper.list();
        }catch (Exception e){

        }
        return tasks;
    }

    @GetMapping("/list")
    @ResponseBody
    public List<Task> list(HttpServletRequest request) {
        List<Task> tasks = new ArrayList<>();
        String userId = request.getParameter("taskUserId");
        try{
            Map<String,Object> param = new HashMap<>();
            param.put("userId",userId);
            List<Task> allTasks = taskMapper.listByUserId(param);
            for(int i = 0;i < allTasks.size();i ++) {
                Task task = allTasks.get(i);
                // Filters the mapper's rows again by exact user id, so rows with a null user id
                // are never returned. An exception part-way through returns the tasks gathered so
                // far.
                if(task.getUserId() != null && task.getUserId().equals(userId)) {
                    tasks.add(task);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return tasks;
    }

    @GetMapping("/cancelTask")
    @ResponseBody
    public Object cancelTask(@RequestParam String taskId, HttpServletRequest request) {
        JSONObject res = new JSONObject();
        try {
            String userId = request.getParameter("taskUserId");
            boolean canDel = false;
            // Ownership is checked against the queue service's task list, not the mapper, and the
            // task must match both id and user.
            List<Task> allTasks = taskQueueService.getAllTasks();
            for(int i = 0;i < allTasks.size();i ++) {
                Task task = allTasks.get(i);
                // A task with a null user id throws here, and the catch block turns that into the
                // failure response.
                if(task.getTaskId().equals(taskId) && task.getUserId().equals(userId)) {
                    canDel = true;
                    break;
                }
            }
            if(canDel) {
                boolean success = taskQueueService.cancelTask(taskId);
                if (success) {
                    res.put("state","success");
                    res.put("message","任务已取消");
                    return res;
                } else {
                    res.put("state","failed");
                    res.put("message","任务不存在或无法取消");
                    return res;
                }
            }else{
                // Every failure path gives the same message, so the caller cannot tell a missing
                // task from one owned by another user.
                res.put("state","failed");
                res.put("message","任务不存在或无法取消");
                return res;
            }
        }catch (Exception e){
            res.put("state","failed");
            res.put("message","任务不存在或无法取消");
        }
        return res;
    }

    private void processTask(Task task, String remoteIp) {
        // A task cancelled before the pool thread starts is skipped without touching the database.
        if ("已取消".equals(task.getTaskStatus())) return; // 已取消的任务不再执行
        task.setTaskStatus("执行中");
        taskMapper.updateStatus(task);
        try{
            String params = task.getParams();
            String templateId = task.getTemplateId();
            // A non-numeric template id throws NumberFormatException, which the catch block
            // records as the cancelled status.
            int idNum = Integer.parseInt(templateId);
            Template template = templateService.load(idNum);
            // Directories are built from the template owner's user and company ids, not from the
            // user who submitted the task.
            int userId = template.getUserId();
            User user = userService.loadById(userId);
            int companyId = user.getCompanyId();
            String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");

            String templateDir = tplDir + File.separator + companyId + File.separator + userId;
            String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();

            String connPath = classDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
            String tpl = "";
            tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";

            int pathId = 0;
            // With no params the engine gets an empty string; otherwise the params are URL-encoded
            // like the connection path.
            if(params == null) {
                pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp,
                        tpl, "", false, "", false, "", "", "");
            }else {
                pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp,
                        tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", "", "");
            }

            //pathId 只能是个数字，返回的时候客户端看的到的是整个串，不是数字
            File excelFile = new File(exportDir + File.separator+pathId, "exportReport.xlsx");
            long curTime = System.currentTimeMillis();
            String fileName = template.getName() + "-" + curTime + ".xlsx";
            // For a template named Sales and a curTime of 1000, the workbook is copied to
            // expTaskTemp/Sales-1000.xlsx.
            File destFile = new File(classDir + File.separator + "expTaskTemp" + File.separator + fileName);
            FileUtils.copyFile(excelFile, destFile);
            // The stored pathId leaves out the extension; downloadFile appends .xlsx to rebuild
            // the file name, so Sales-1000 maps back to the copied file.
            task.setPathId(template.getName() + "-" + curTime);
            task.setTaskStatus("已完成");
            taskMapper.updateStatus(task);
        }catch (Exception e){
            // Any failure, including a missing engine output file or a failed copy, leaves the
            // task in the cancelled status rather than in the running status.
            task.setTaskStatus("已取消");
            taskMapper.updateStatus(task);
        }
    }

    /**
     * Streams a copied workbook as an attachment; the optional fileName parameter sets only the
     * name the browser saves, not the file that is read.
     */
    @ResponseBody
    @RequestMapping(path = "/downloadFile", method = RequestMethod.GET)
    public void downloadMergePDF(@RequestParam(name = "pathId", required = true) String pathId,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
        String fileName = request.getParameter("fileName");
        try {
            File baseDir = new File(classDir + File.separator +"expTaskTemp");
            File file = new File(baseDir, pathId+".xlsx");
            // 只允许下载导出目录下的文件
            if (!baseDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                return;
            }
            byte[] data = FileUtils.readFileToByteArray(file);
            String expFileName;
            if(fileName == null) {
                expFileName = pathId+".xlsx";
            }else {
                expFileName = fileName + ".xlsx";
            }
            // The chosen name is URL-encoded before it goes into the Content-disposition header,
            // so spaces become plus signs.
            fileName = URLEncoder.encode(expFileName, "UTF8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(data.length));
            final ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data, os);
            os.flush();
            os.close();
        }catch (Exception e) {
            // Read or write errors are only printed, so the client may get an empty response.
            e.printStackTrace();
        }
    }
}
