/*
 * Runs a scheduled report-mailing job: it checks with the report engine that message push is
 * allowed, reloads the task's stored settings, and finds its templates and recipients. For each
 * template, the engine first exports the report as JSON so its TriggerAlert value can be read. If
 * the template is not skipped, a PDF is exported and mailed to each recipient, one mail at a time.
 * All paths come from three directories held in CacheManager, and the mail title is the OEM name
 * followed by the task name.
 */
package com.solronor.scheduling;

import com.alibaba.fastjson.JSONObject;
import com.solronor.common.Constants;
import com.solronor.core.ReportEngineLibrary;
import com.solronor.entity.TaskConfig;
import com.solronor.entity.Template;
import com.solronor.entity.User;
import com.solronor.mapper.OemMapper;
import com.solronor.mapper.TaskConfigMapper;
import com.solronor.mapper.TemplateMapper;
import com.solronor.mapper.UserMapper;
import com.solronor.service.MailService;
import com.solronor.util.CacheManager;
import com.solronor.util.DateUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
@Service("sendMailTask")
public class SendMailTask {
    /**
     * One static engine instance serves every call; paths passed to it are URL-encoded first.
     */
    private static final ReportEngineLibrary engine = ReportEngineLibrary.instance;
    private static final Logger logger = LoggerFactory.getLogger(SendMailTask.class);
    @Autowired
    private TaskConfigMapper taskConfigDao;
    @Autowired
    private TemplateMapper templateDao;
    @Autowired
    private UserMapper userDao;
    @Autowired
    private MailService mailService;
    @Autowired
    private OemMapper oemMapper;

    /**
     * Only prints a start line with the current time; it does no mailing work.
     */
    public void run() {

        try {
            System.out.println("开始任务：测试任务："+DateUtils.getDateString(DateUtils.datetimeFormat));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point reached through TaskUtils.invokeMethod; only the id and name of the passed job
     * are used, and all other settings are reloaded from the task mapper.
     */
    public void init(TaskConfig scheduleJob) {
        System.out.println("当前执行定时任务:" + scheduleJob.getName());
        System.out.println("系统当前时间" + new Date().toString());
        System.out.println("======开始【定时发送邮件】任务,任务名称：【" + scheduleJob.getName() + "】,"
                + "开始时间：" + DateUtils.getDateString(DateUtils.datetimeFormat));
        // The engine directory also holds the per-company conn/<companyId>/conn.json, and the
        // engine writes each export into a subdirectory of exportDir named by the number it
        // returns.
        String engineDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath");
        String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
        String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
        int isMessagePushAllowed;
        // Any exception from the permission check counts as 0, so the method returns before
        // reading anything from the database.
        try {
            isMessagePushAllowed = engine.Er_IsMessagePushAllowed(URLEncoder.encode(engineDir, "UTF-8"));
        } catch (Exception e) {
            isMessagePushAllowed = 0;
        }
        if (0 == isMessagePushAllowed) {
            System.out.println("无权限启动邮件推送服务....");
            return;
        }
        TaskConfig item = this.taskConfigDao.load(scheduleJob.getId());
        int taskCompanyId = item.getCompanyId();
        List<Template> templates = this.templateDao.loadByTaskId(item.getId());
        List<User> users;
        // Roles win over users: the comma-separated user list is read only when roles are blank,
        // so "2,5" in roles gives ["2","5"] and any users are ignored.
        if(StringUtils.isNotBlank(item.getRoles())){
            users = this.userDao.loadUserContact(item.getRoles().split(","),null);
        }else{
            users = this.userDao.loadUserContact(null,item.getUsers().split(","));
        }
        String title = this.oemMapper.getOem().getName() + item.getName();
        // With no recipients, no template is exported at all.
        if (!users.isEmpty()) {
            for (int i = 0; i < templates.size(); i++) {
                Template template = templates.get(i);
                // The template path uses the template owner's company and id, while the task's own
                // company id is only handed to the mail service.
                int userId = template.getUserId();
                User templateUser = userDao.loadById(userId);
                int companyId = templateUser.getCompanyId();
                String tpl = null;
                try {
                    // Only the stored template path is encoded, giving for example
                    // tplDir/3/17/<encoded path> for company 3 and user 17.
                    tpl = tplDir + File.separator + companyId + File.separator + userId + File.separator + URLEncoder.encode(template.getPath(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    System.out.println(template.getName() + " 执行失败{}" + e.getMessage());
                    continue;
                }

                // One attachment row: [0][0] is the displayed name, and [0][1] is set to the
                // exported PDF for each recipient, so the same array is reused across the user
                // loop.
                String[][] attachments = new String[1][2];
                attachments[0][0] = template.getName() + ".pdf";

                try {
                    String json = null;
                    String connPath = engineDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
                    int pid = this.engine.Er_ExportReportJson(URLEncoder.encode(connPath, "UTF-8"), "localhost", tpl, "", false, "", false, "", false, "", "", "");
                    File dir = new File(exportDir + File.separator + pid);
                    // A reportModel.rpt file is preferred; otherwise the first file whose text
                    // after the first dot is "bin" is converted, so "page1.bin" leads to reading
                    // "page1.json", while "a.b.bin" is not matched.
                    if (dir.isDirectory()) {
                        File[] files;
                        boolean isRpt = false;
                        files = dir.listFiles();
                        File rptFile = null;
                        for (int j = 0; j < files.length; j++) {
                            File file = files[j];
                            String name = file.getName();
                            if ("reportModel.rpt".equals(name)) {
                                isRpt = true;
                                rptFile = file;
                                break;
                            }
                        }
                        if (isRpt) {
                            json = FileUtils.readFileToString(rptFile, "UTF-8");
                        } else {
                            for (int j = 0; j < files.length; j++) {
                                File file = files[j];
                                String name = file.getName();
                                String[] names = name.split("\\.");
                                if (names.length != 1) {
                                    String prefix = names[0];
                                    String suffix = names[1];
                                    if ("bin".equals(suffix)) {
                                        this.engine.Er_ExportCurrPageJson(URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                                        json = FileUtils.readFileToString(new File(exportDir + File.separator + pid, prefix + ".json"), "UTF-8");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // If no JSON was found, including when the export directory does not exist,
                    // the template is skipped and nothing is mailed.
                    if (json == null) {
                        continue;
                    }
                    JSONObject val = (JSONObject) JSONObject.parse(json);
                    // Only the exact string "false" suppresses mailing; a missing key or any other
                    // value goes on to the PDF export.
                    if (val.containsKey("TriggerAlert")) {
                        if (val.getString("TriggerAlert").equals("false")) {
                            logger.error(template.getName() + " triggerAlert为false，不发邮件");
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // An exception in the JSON step is only logged, and control still falls
                    // through to the PDF export and mailing below.
                    logger.error(template.getName() + " 执行失败{}", e.getMessage());
                }
                int pathId = 0;
                // A fresh PDF export runs for every recipient, so the engine is called once per
                // user per template.
                for (User user : users) {
                    try {
                        String connPath = engineDir + File.separator + "conn" + File.separator + companyId + File.separator + "conn.json";
                        pathId = this.engine.Er_ExportReportPDF(URLEncoder.encode(connPath, "UTF-8"), "localhost", tpl, "", true, "", false, "", "", "");
                        // A negative id is an engine error code, looked up in
                        // Constants.Engine.ERROR; only this recipient is skipped.
                        if (pathId < 0) {
                            logger.error(template.getName() + " 执行失败{}", Constants.Engine.ERROR.get(Integer.valueOf(pathId)));
                            continue;
                        }
                        attachments[0][1] = exportDir + File.separator + pathId + File.separator + "exportReport.pdf";
                        System.out.println("获取附件");
                        String[] dest = new String[1];
                        String[] wechats = new String[1];
                        // Each mail carries a single address, so every recipient gets a separate
                        // message.
                        dest[0] = user.getEmail();
                        wechats[0] = user.getOpenid();
                        this.mailService.sendMail(title, attachments, dest, taskCompanyId);
                        System.out.println("开始发送邮件");
                    } catch (Exception e) {
                        logger.error(template.getName() + " 执行失败{}", e.getMessage());
                    }
                }
            }
        }
        logger.info("===任务结束,任务名称：【" + scheduleJob.getName() + "】," + "结束时间：" + DateUtils.getDateString(DateUtils.datetimeFormat));
    }


}
