/*
 * Quartz job that rebuilds the whole schedule when the task-change flag reads "1". It clears every
 * job, then registers the cleanup, unfreeze, configured, sync and restart jobs again, and finally
 * resets the flag to "0". If any step throws, only the restart job is registered again and the
 * flag stays "1", so the next firing retries the rebuild.
 */
package com.solronor.scheduling;

import com.solronor.mapper.SysSynTaskMapper;
import com.solronor.mapper.TaskConfigMapper;
import com.solronor.service.ITaskConfigService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class RestartJob implements Job {
	@Autowired
	ITaskConfigService taskConfigService;
	@Autowired
	TaskConfigMapper taskConfigDao;

	@Autowired
	SysSynTaskMapper sysSynTaskMapper;

	@Autowired
	Scheduler scheduler;

	@Autowired
	AutowireCapableBeanFactory beanFactory;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// 检查是否有任务配置发生变化
		String hasChange = taskConfigService.getTaskChangeFlag();
		// 如果有任务配置发生变化
		if (hasChange.equals("1")) {
			try {
				// 清除调度器中的所有任务
				scheduler.clear();
				// 初始化清理任务与解冻任务(同启动时)
				DeleteJobService.initJob(scheduler);
				// createBean autowires the new FrozenJobService instance, unlike the services
				// constructed with new.
				beanFactory.createBean(FrozenJobService.class).initJob();
				// 初始化任务
				new TaskJobService().initJob(scheduler, taskConfigDao);
				// 初始化同步任务
				new SynJobService().initJob(scheduler, sysSynTaskMapper);
				// 初始化重启任务
				new RestartJobService().initJob(scheduler);
				// 改变任务配置标志位
				taskConfigService.changeTaskFlag("0");
			} catch (Exception e) {
				e.printStackTrace();
				// 出错时保留重启任务,下次再重新初始化
				try {
					new RestartJobService().initJob(scheduler);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
