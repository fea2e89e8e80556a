/*
 * Quartz job that deletes stale files under a base directory read from the job data map key "path"
 * and under the classpath root. It first empties and removes export subfolders not modified for
 * more than 25 hours. It then removes "view_" files from cel/company/user folders, clears the
 * classpath temp folder, and empties dated backupcel folders older than a month. The last three
 * sweeps each sit in their own try block, so an exception in one is swallowed and the next still
 * runs.
 */
package com.solronor.scheduling;

import com.solronor.service.IUserService;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class DeleteJob implements Job {
	@Autowired
	IUserService userService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		String path = jobDataMap.getString("path");
		String exportPath = path + File.separator + "export";
		File file = new File(exportPath);
		int count = 0;
		List<String> allNames = new ArrayList<String>();

		// The threshold in milliseconds is 25 * 3600 * 1000 = 90,000,000, which fits easily in int
		// arithmetic.
		int deleteHours = 25; // 25小时
		if (file.exists() && file.isDirectory()) {
			File[] allDir = file.listFiles();
			for (File dir : allDir) {
				// Age is measured from the last modification time, so a folder whose contents
				// changed recently is kept even if it was created long ago.
				long createTime = dir.lastModified();// 文件夹的修改时间
				long curTime = System.currentTimeMillis();
				if ((curTime - createTime) > deleteHours * 3600 * 1000) {
					if (dir.isDirectory()) {
						String name = dir.getName();
						allNames.add(name);
						// File.delete removes a directory only when it is empty, so the folder's
						// direct children are deleted first.
						File[] dirFiles = dir.listFiles();
						for (int i = 0; i < dirFiles.length; i++) {
							File fil = dirFiles[i];
							fil.delete();
						}
					}
					dir.delete();
					// Each expired entry is counted here whether or not the delete succeeded; the
					// total is printed below.
					count = count + 1;
				}
			}
		}
		System.out.println(userService);
		System.out.println("delete " + count + " dirs");
		try {
			// getFile throws when the classpath root is not a file-system directory, which ends
			// this block before the cel sweep runs.
			Resource resource = new ClassPathResource("");
			// 获取文件对象
			resource.getFile().getAbsolutePath();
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
									// Only files named with the "view_" prefix in
									// cel/<company>/<user> are removed; other files stay.
									if (celName.startsWith("view_")) {
										cel.delete();
									}
								}
							}
						}
					}
				}
			}
		}catch (Exception e) {
		}
	
		try {
			//删除temp
			Resource resource = new ClassPathResource("");
			// 获取文件对象
			String classPath = resource.getFile().getAbsolutePath();
			// The temp folder is resolved against the classpath root, not against the job's "path"
			// value.
			String tempPath = classPath + File.separator + "temp";
			File tempDir = new File(tempPath);
			if (tempDir.exists() && tempDir.isDirectory()) {
				File[] temps = tempDir.listFiles();
				for (File temp : temps) {
					// Only direct entries are deleted; a subdirectory that still has contents is
					// left in place.
					temp.delete();
				}
			}
		}catch (Exception e) {
		}
		//删除一个月前视图备份
		try {
			String backUpPath = path + File.separator + "backupcel";
			File backUpDir = new File(backUpPath);
			File[] companys = backUpDir.listFiles();
			for (int i = 0; i < companys.length; i++) {
				File company = companys[i];
				if (company.exists() && company.isDirectory()) {
					File[] users = company.listFiles();
					for (File user:users) {
						if (user.exists() && user.isDirectory()) {
							File[] days = user.listFiles();
							for (File day:days) {
								if (day.exists() && day.isDirectory()) {
									// Each day folder name must match yyyy-MM-dd; a name that does
									// not parse throws, and the outer catch ends the rest of the
									// backup sweep.
									String dateStr = day.getName();
									// 设置日期格式
									DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
									// 将字符串日期解析为LocalDate对象
									LocalDate inputDate = LocalDate.parse(dateStr,formatter);
									// 获取当前日期
									LocalDate currentDate = LocalDate.now();
									// 比较日期
									boolean isMoreThanOneMonthApart = inputDate.plusMonths(1).isBefore(currentDate);
									if (isMoreThanOneMonthApart) {
										File[] cels = day.listFiles();
										for (File cel:cels) {
											cel.delete();
										}
									}
									// Folders emptied above are removed here; for recent folders
									// that still hold files, this delete fails and the folder
									// stays.
									day.delete();
								}
							}
						}
					}
				}
			}
		}catch (Exception e) {
		}
	
	}
}
