/*
 * Registers Quartz cron jobs for sync task records loaded through the mapper, one job and one
 * trigger per record. initJob passes each loaded record to addJob, which schedules a record only
 * when its trigger key is not yet known to the scheduler, so calling it again adds no duplicates.
 * removeJob takes the keys it should remove, and shutDown has an empty body.
 */
package com.solronor.scheduling;

import com.solronor.entity.SysSynTask;
import com.solronor.mapper.SysSynTaskMapper;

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

public class SynJobService {
    public void initJob(Scheduler scheduler,SysSynTaskMapper sysSynTaskMapper) throws Exception {

        List<SysSynTask> sysSynTasks = sysSynTaskMapper.listSynTasks();
        for (SysSynTask job:sysSynTasks) {
            addJob(job,scheduler);
        }

    }

    public static void shutDown() throws SchedulerException {
    }

    public static void addJob(SysSynTask sysSynTask,Scheduler scheduler) throws SchedulerException {
        if (sysSynTask == null) {
            return;
        }

        // Job and trigger share the name "syn" plus the record id in the default group, so id 5
        // gives "syn5" for both, and removeJob needs keys built from that same string.
        TriggerKey triggerKey = TriggerKey.triggerKey("syn"+sysSynTask.getId());

        CronTrigger trigger = (CronTrigger)scheduler.getTrigger(triggerKey);
        // An existing trigger is left untouched even if the record's cron text has changed since
        // it was scheduled.
        if (null == trigger){
            System.out.println("添加定时任务："+sysSynTask.getTaskName());
            JobDetail jobDetail = JobBuilder.newJob(SynJob.class).withIdentity("syn"+sysSynTask.getId()).build();
            // The job reads the whole record from its data map under "taskInfo" when it fires.
            jobDetail.getJobDataMap().put("taskInfo", sysSynTask);

            // An invalid cron expression throws a runtime exception here, which ends initJob's
            // loop and leaves the later records unscheduled.
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(sysSynTask.getTaskSchedule());

            trigger = TriggerBuilder.newTrigger().withIdentity("syn"+sysSynTask.getId()).withSchedule(scheduleBuilder)
                    .build();

            scheduler.scheduleJob(jobDetail, trigger);

        }

    }

    public static void removeJob(JobKey jobKey,TriggerKey triggerKey,Scheduler scheduler){
        try {
            System.out.println("删除定时任务："+jobKey.getName());
            // The trigger is paused and unscheduled before the job is deleted, and any failure is
            // rethrown unchecked.
            scheduler.pauseTrigger(triggerKey);
            scheduler.unscheduleJob(triggerKey);
            scheduler.deleteJob(jobKey);

        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

}
