/*
 * Quartz job that takes the TaskConfig stored under "sendMailTask" in the merged job data map,
 * where trigger data overrides job detail data, and runs it through TaskUtils.invokeMethod.
 */
package com.solronor.scheduling;

import com.solronor.entity.TaskConfig;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJobFactory implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
// 从上下文中获取合并后的作业数据映射，并获取名为 "sendMailTask" 的任务实例
        TaskConfig scheduleJob = (TaskConfig) context.getMergedJobDataMap().get("sendMailTask");
// 将获取到的任务实例作为参数传递给 TaskUtils 类的 invokeMethod 方法
        TaskUtils.invokeMethod(scheduleJob);
    }
}
