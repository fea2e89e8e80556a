/*
 * Every Sunday at noon, deletes the entries in the "logs" folder under the classpath root whose
 * last modification is more than seven days old. The bean exists only when the delSysLogs property
 * evaluates to true. @Async lets the work run off the scheduling thread. Any exception is
 * swallowed silently.
 */
package com.solronor.scheduling;

import java.io.File;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("${delSysLogs} == true")
public class DeleteLogJobs {

	@Scheduled(cron = "0 0 12 ? * SUN") // 每周日中午12点执行一次
	@Async
	public void configureTasks() {
		try {
			Resource resource = new ClassPathResource("");
			// 获取文件对象
			String path = resource.getFile().getAbsolutePath();
			String logsPath = path + File.separator + "logs";
			File logsDir = new File(logsPath);
			if (logsDir.exists() && logsDir.isDirectory()) {
				File[] files = logsDir.listFiles();
				for (File file : files) {
					long createTime = file.lastModified();
					long curTime = System.currentTimeMillis();
					System.out.println(file.getName());
					// 7 * 24 * 3600 * 1000 = 604,800,000 ms. That fits in an int, so comparing it
					// with the long difference is exact.
					if (curTime - createTime > 7 * 24 * 3600 * 1000) {
						file.delete();
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
