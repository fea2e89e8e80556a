/*
 * Quartz job that, on each run, fetches the "userService" bean from the Spring context and calls
 * clearNumber and then clearFozenNumber on it.
 */
package com.solronor.scheduling;

import com.solronor.service.IUserService;
import com.solronor.util.SpringContextJobUtil;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class FrozenJob implements Job {
	IUserService userService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		userService = (IUserService) SpringContextJobUtil.getBean("userService");
		userService.clearNumber();
		userService.clearFozenNumber();
	}
}
