/*
 * Registers Quartz cron jobs for task configuration records, with the same flow as the sync
 * variant. Each record's name serves as both the job key and the trigger key. Each record's rule
 * is its cron expression. The record itself goes into the job data map for QuartzJobFactory to
 * read. shutDown looks up the scheduler bean named "quartzScheduler" from the Spring context and
 * shuts it down.
 */
package com.solronor.scheduling;

import com.solronor.entity.TaskConfig;
import com.solronor.mapper.TaskConfigMapper;
import com.solronor.util.SpringUtil;

import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.context.ApplicationContext;

public class TaskJobService{
    public void initJob(Scheduler scheduler,TaskConfigMapper taskConfigDao) throws Exception {
        List<TaskConfig> taskConfigs = taskConfigDao.queryAll();
        for (TaskConfig job:taskConfigs) {
            addJob(job,scheduler);
        }
    }

    public static void shutDown() throws SchedulerException {
        ApplicationContext appContext = SpringUtil.getAppContext();
        // This requires the Spring context to be available through SpringUtil and to hold a bean
        // with exactly that name.
        Scheduler scheduler = (Scheduler) appContext.getBean("quartzScheduler");
        scheduler.shutdown();
    }

    public static void addJob(TaskConfig job,Scheduler scheduler) throws SchedulerException {
        if (job == null) {
            return;
        }

        // Names act as keys in the default group, so a second config with a name already scheduled
        // is skipped silently rather than replacing the first.
        TriggerKey triggerKey = TriggerKey.triggerKey(job.getName());

        CronTrigger trigger = (CronTrigger)scheduler.getTrigger(triggerKey);
        Class clazz = QuartzJobFactory.class;
        if (null == trigger){
            System.out.println("添加定时任务："+job.getName());
            JobDetail jobDetail = JobBuilder.newJob(clazz).withIdentity(job.getName()).
                    build();
            // Stored under "sendMailTask", the key the job class must use to fetch its config.
            jobDetail.getJobDataMap().put("sendMailTask", job);

            // A malformed rule throws a runtime exception, which propagates out and stops initJob
            // before the remaining configs are added.
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(job.getRule());

            trigger = TriggerBuilder.newTrigger().withIdentity(job.getName()).withSchedule(scheduleBuilder)
                    .build();

            scheduler.scheduleJob(jobDetail, trigger);

        }

    }

    public static void removeJob(JobKey jobKey,TriggerKey triggerKey,Scheduler scheduler){
        try {
            // Pause, unschedule, then delete; a checked or runtime failure in any step is wrapped
            // in a RuntimeException.
            scheduler.pauseTrigger(triggerKey);
            scheduler.unscheduleJob(triggerKey);
            scheduler.deleteJob(jobKey);

        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

}
