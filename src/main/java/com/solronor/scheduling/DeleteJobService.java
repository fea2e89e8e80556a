/*
 * Registers DeleteJob on a Quartz scheduler under the name "DeleteJob" to fire every day at
 * 01:00:00, and hands it a directory path two levels above the classpath root. initJob adds the
 * job only when no trigger of that name exists, so calling it again adds nothing. removeJob takes
 * a job off by its trigger and job keys, and shutDown stops the scheduler passed in.
 */
package com.solronor.scheduling;

import com.solronor.entity.TaskConfig;

import java.io.File;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class DeleteJobService {

	// 静态方法，用于初始化定时任务
	public static void initJob(Scheduler scheduler) throws Exception {
		// 获取类路径下的资源对象
		Resource resource = new ClassPathResource("");
		// 获取文件对象
		String path = resource.getFile().getAbsolutePath();

		// getFile above works only when the classpath root is a directory on disk. Inside a jar it
		// throws, and initJob passes the exception on to its caller.
		File classDir = new File(path);
		File webInfDir = classDir.getParentFile();
		// The grandparent of the classpath root becomes rootPath. getParentFile returns null when
		// there are fewer levels, and the next call would then fail.
		File rootDir = webInfDir.getParentFile();
		String rootPath = rootDir.getAbsolutePath();
		// 构建触发器的 TriggerKey
		TriggerKey triggerKey = TriggerKey.triggerKey("DeleteJob");
		// 通过 TriggerKey 获取触发器
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
		// 如果触发器为空，则创建并添加新的任务
		if (null == trigger) {
			// 在控制台打印要添加的任务信息
			System.out.println("add task:" + "delete task");
			// 构建作业详情对象
			JobDetail jobDetail = JobBuilder.newJob(DeleteJob.class).withIdentity("DeleteJob").build();
			JobDataMap jobDataMap = jobDetail.getJobDataMap();
			// Putting the path in the JobDetail's data map means every run of the job gets it
			// under the key "path".
			jobDataMap.put("path", rootPath);
			// 构建触发器的调度规则
			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 0 1 * * ?");
			// 构建触发器
			trigger = TriggerBuilder.newTrigger().withIdentity("DeleteJob").withSchedule(scheduleBuilder).build();
			// 将作业详情和触发器加入调度器
			scheduler.scheduleJob(jobDetail, trigger);
		}
	}

	// 关闭调度器的方法
	public void shutDown(Scheduler scheduler) throws SchedulerException {
		// This shuts down the given scheduler itself, so every job on it stops firing, not only
		// DeleteJob.
		scheduler.shutdown();
	}

	// 静态方法，用于添加定时任务
	public static void addJob(TaskConfig job, Scheduler scheduler) throws SchedulerException {

	}

	// 移除定时任务的方法
	public void removeJob(JobKey jobKey, TriggerKey triggerKey, Scheduler scheduler) {
		// The order is pause the trigger, unschedule it, then delete the job by its key.
		try {
			// 输出要删除的任务信息
			System.out.println("删除定时任务：" + jobKey.getName());
			// 暂停任务触发器
			scheduler.pauseTrigger(triggerKey);
			// 移除任务的调度
			scheduler.unscheduleJob(triggerKey);
			// 删除任务
			scheduler.deleteJob(jobKey);

		} catch (Exception e) {
			// Any failure, including a null key, is rethrown unchecked, so callers don't declare
			// SchedulerException.
			throw new RuntimeException(e);
		}
	}
}
