/*
 * Manages Quartz jobs on a scheduler injected as "quartzScheduler". initJob registers FrozenJob
 * under the name "FrozenJob" to fire daily at midnight, unless a trigger of that name already
 * exists. addJob schedules a job from a TaskConfig on the scheduler passed to it, not the injected
 * one. removeJob and shutDown act on the injected scheduler.
 */
package com.solronor.scheduling;

import com.solronor.entity.TaskConfig;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class FrozenJobService {
	
	/**
	 * The class has no stereotype annotation, so this field is set only when Spring creates or
	 * configures the instance. An instance made with new leaves it null.
	 */
	@Autowired
    @Qualifier("quartzScheduler")
    private Scheduler scheduler;
	
	// 初始化定时任务
	public void initJob() throws Exception {
		// 构建触发器的 TriggerKey
        TriggerKey triggerKey = TriggerKey.triggerKey("FrozenJob");
        // 通过 TriggerKey 获取触发器
        CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
        // 如果触发器为空，则创建并添加新的任务
        if (null == trigger) {
            // 在控制台打印要添加的任务信息
            System.out.println("添加定时任务：" + "FrozenJob");
            // 构建作业详情对象
            JobDetail jobDetail = JobBuilder.newJob(FrozenJob.class).withIdentity("FrozenJob").build();
            // 构建触发器的调度规则
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 0 0 * * ?");
            // 构建触发器
            trigger = TriggerBuilder.newTrigger().withIdentity("FrozenJob").withSchedule(scheduleBuilder).build();
            // 将作业详情和触发器加入调度器
            scheduler.scheduleJob(jobDetail, trigger);
        }
	}

	// 关闭调度器的方法
	public void shutDown() throws SchedulerException {
		// This stops the shared scheduler, so every job on it halts, not only FrozenJob.
		scheduler.shutdown();
	}

	// 添加定时任务
    public void addJob(TaskConfig job, Scheduler scheduler) throws SchedulerException {
        // 如果任务为空，则直接返回
        if (job == null) {
            // With a non-null config, the job's name keys both the trigger and the job. Its rule
            // must be a valid cron expression or CronScheduleBuilder throws. The whole TaskConfig
            // is stored in the data map under "sendMailTask". If a trigger with that name already
            // exists, nothing changes, even when the rule differs.
            return;
        }
        // 构建触发器的 TriggerKey
        TriggerKey triggerKey = TriggerKey.triggerKey(job.getName());
        // 通过 TriggerKey 获取触发器
        CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
        // 获取作业的 Class 对象
		Class<? extends Job> clazz = QuartzJobFactory.class;

        // 如果触发器为空，则创建并添加新的任务
        if (null == trigger) {
            // 在控制台打印要添加的任务信息
            System.out.println("添加定时任务：" + job.getName());
            // 构建作业详情对象
            JobDetail jobDetail = JobBuilder.newJob(clazz).withIdentity(job.getName()).build();
            // 获取作业的数据映射
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // 将任务配置放入数据映射中
            jobDataMap.put("sendMailTask", job);
            // 构建触发器的调度规则
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(job.getRule());
            // 构建触发器
            trigger = TriggerBuilder.newTrigger().withIdentity(job.getName()).withSchedule(scheduleBuilder).build();
            // 将作业详情和触发器加入调度器
            scheduler.scheduleJob(jobDetail, trigger);
        }
    }

	// 移除定时任务的方法
	public void removeJob(JobKey jobKey, TriggerKey triggerKey) {
		// The trigger is paused, then unscheduled, and only then is the job deleted.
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
			// Scheduler failures surface unchecked, so callers need not handle SchedulerException.
			throw new RuntimeException(e);
		}
	}
}
