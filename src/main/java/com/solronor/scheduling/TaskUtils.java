/*
 * Runs a scheduled mail task by fetching the sendMailTask bean from Spring and calling its init
 * with the job.
 */
package com.solronor.scheduling;

import com.solronor.entity.TaskConfig;
import com.solronor.util.SpringContextJobUtil;

public class TaskUtils {
    public static void invokeMethod(TaskConfig scheduleJob) {
        //获取spring bean
        SendMailTask sendMailTask =(SendMailTask) SpringContextJobUtil.getBean("sendMailTask");
		sendMailTask.init(scheduleJob);
    }
}
