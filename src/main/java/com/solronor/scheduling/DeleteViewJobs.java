/*
 * Spring-scheduled task that deletes files whose names start with "view_" from every
 * cel/<company>/<user> directory under the classpath root. Its cron expression fires once a day at
 * 02:00, and @Async lets the run leave the scheduler thread when async execution is enabled. Any
 * exception, such as a classpath root that is not a file-system directory, is swallowed, and the
 * next day's run simply tries again.
 */
package com.solronor.scheduling;

import java.io.File;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DeleteViewJobs {

	@Scheduled(cron = "0 0 2 * * ?") // 每天2点执行一次
	@Async
	public void configureTasks() {
		try {
			Resource resource = new ClassPathResource("");
			// 获取文件对象
			String path = resource.getFile().getAbsolutePath();
			// 删除插件生的的视图cel
			String celPath = path + File.separator + "cel";
			File celDir = new File(celPath);
			if (celDir.exists() && celDir.isDirectory()) {
				File[] files = celDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					File companyDir = files[i];
					if (companyDir.exists() && companyDir.isDirectory()) {
						File[] users = companyDir.listFiles();
						for (int j = 0; j < users.length; j++) {
							File user = users[j];
							if (user.exists() && user.isDirectory()) {
								File[] cels = user.listFiles();
								for (int m = 0; m < cels.length; m++) {
									File cel = cels[m];
									String celName = cel.getName();
									if (celName.startsWith("view_")) {
										cel.delete();
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
