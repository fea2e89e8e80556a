/*
 * Registers RestartJob on the given scheduler under the name "RestartJob" to fire every five
 * minutes, at second 0 of minutes 0, 5, 10 and so on. initJob skips registration when that trigger
 * already exists, so calling it again is harmless. The static shutDown stops the whole scheduler
 * passed in.
 */
package com.solronor.scheduling;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class RestartJobService {

	// 直接初始化任务
	public void initJob(Scheduler scheduler) throws Exception {
		// 构建触发器 TriggerKey
		TriggerKey triggerKey = TriggerKey.triggerKey("RestartJob");
		// 通过 TriggerKey 获取触发器
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
		// 如果触发器为空，则表示任务未配置
		if (null == trigger) {
			// 在控制台打印要添加的任务信息
			System.out.println("添加定时任务：" + "RestartJob");
			// 构建任务详细信息
			JobDetail jobDetail = JobBuilder.newJob(RestartJob.class).withIdentity("RestartJob").build();

			// 构建触发器的调度规则
			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 */5 * * * ?");
			// 构建触发器
			trigger = TriggerBuilder.newTrigger().withIdentity("RestartJob").withSchedule(scheduleBuilder).build();
			// 调度任务
			scheduler.scheduleJob(jobDetail, trigger);
		}
	}

	// 关闭调度器的方法
	public static void shutDown(Scheduler scheduler) throws SchedulerException {
		scheduler.shutdown();
	}

}
