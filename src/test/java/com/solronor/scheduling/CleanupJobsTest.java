/*
 * Runs each cleanup job directly and checks what it removed and what it kept. file() writes a
 * one-character file, creating its folders, and backdates its modification time, so the jobs' age
 * rules are tested without waiting. The view-cel, temp and log cases write under the classpath
 * root that classes() resolves. The restart test adds tasks through the HTTP API before it
 * rebuilds the schedule.
 */
package com.solronor.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.time.LocalDate;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ClassUtils;

import com.alibaba.fastjson.JSONObject;
import com.solronor.ServerTest;

/** The cleanup jobs, each run on files and rows of our own. */
class CleanupJobsTest extends ServerTest {

	/**
	 * One hour in milliseconds, the unit that File.setLastModified takes.
	 */
	static final long HOUR = 3600 * 1000L;

	@Autowired
	ApplicationContext context;
	@Autowired
	JdbcTemplate jdbc;

	/** a file (with its folders) last modified {@code hoursAgo} hours ago */
	static File file(File dir, String path, long hoursAgo) throws Exception {
		File f = new File(dir, path);
		FileUtils.writeStringToFile(f, "x", "UTF-8");
		// For hoursAgo 26 this sets the time 93,600,000 ms before now.
		f.setLastModified(System.currentTimeMillis() - hoursAgo * HOUR);
		return f;
	}

	static File classes() throws Exception {
		// Resolves the classpath root for the empty resource name to a folder; the view, temp and
		// log cases write under it.
		return new File(ClassUtils.getDefaultClassLoader().getResource("").toURI());
	}

	@Test
	void deleteJobRemovesOldExportsViewCelsTempFilesAndOldBackups(@TempDir File root) throws Exception {
		// The folder itself is backdated 26 hours, because writing the file sets the folder's time
		// to now; export/12 keeps a current folder time and survives even though its file is old.
		File oldExport = file(root, "export/11/exportReport.pdf", 26).getParentFile();
		oldExport.setLastModified(System.currentTimeMillis() - 26 * HOUR);
		File newExport = file(root, "export/12/exportReport.pdf", 26);
		File view = file(root, "cel/6603/5/view_a.cel", 0), cel = file(root, "cel/6603/5/a.cel", 0);
		// The nanoTime suffix keeps the name unique in the shared temp folder; the file is brand
		// new, yet the job still deletes it.
		File temp = file(classes(), "temp/sched-" + System.nanoTime() + ".txt", 0);
		// Backup day folders are named by ISO date; the one two months back is deleted and the one
		// three days back is kept.
		File oldDay = file(root, "backupcel/6603/5/" + LocalDate.now().minusMonths(2) + "/a.cel", 0).getParentFile();
		File recentDay = file(root, "backupcel/6603/5/" + LocalDate.now().minusDays(3) + "/a.cel", 0).getParentFile();

		JobExecutionContext job = mock(JobExecutionContext.class);
		// The job reads its root folder from the path entry of the job data.
		when(job.getJobDetail()).thenReturn(JobBuilder.newJob(DeleteJob.class).usingJobData("path", root.getPath()).build());
		new DeleteJob().execute(job);

		assertFalse(oldExport.exists());
		assertTrue(newExport.exists());
		assertFalse(view.exists());
		// Only cel files whose names start with view_ are removed; the plain a.cel stays.
		assertTrue(cel.exists());
		assertFalse(temp.exists());
		assertFalse(oldDay.exists());
		assertTrue(new File(recentDay, "a.cel").exists());
	}

	@Test
	void deleteViewJobsRemovesViewCelsAndDeleteLogJobsRemovesWeekOldLogs() throws Exception {
		File view = file(classes(), "cel/6604/5/view_b.cel", 0), cel = file(classes(), "cel/6604/5/b.cel", 0);
		// configureTasks is called directly on the bean instead of waiting for its schedule.
		context.getBean(DeleteViewJobs.class).configureTasks();
		assertFalse(view.exists());
		assertTrue(cel.exists());

		// delSysLogs=false: no such bean; the job itself keeps the last seven days
		assertTrue(context.getBeansOfType(DeleteLogJobs.class).isEmpty());
		// Eight and six days back sit on either side of the seven-day limit.
		File oldLog = file(classes(), "logs/sched-old.log", 8 * 24), newLog = file(classes(), "logs/sched-new.log", 6 * 24);
		new DeleteLogJobs().configureTasks();
		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());
	}

	@Test
	void restartJobKeepsTheCleanupJobsScheduled() throws Exception {
		// A task with a daily rule gives the rebuild at least one task to schedule.
		assertEquals("success", post("/task/add", "token", adminToken(), "name", unique("task"), "rule", "0 0 1 * * ?",
				"roles", "", "users", "", "tpls", "1").getString("state"));
		// createBean autowires the job, so it runs with the application's beans; a null execution
		// context is enough for it.
		context.getAutowireCapableBeanFactory().createBean(RestartJob.class).execute(null);
		Scheduler scheduler = context.getBean(Scheduler.class);
		assertTrue(scheduler.checkExists(JobKey.jobKey("DeleteJob")) && scheduler.checkExists(JobKey.jobKey("FrozenJob")));

		// a task whose rule never fires again fails the rebuild, and the watcher stays to retry it
		String token = adminToken(), name = unique("task");
		// The cron rule's year has passed, so its trigger can never fire.
		assertEquals("success", post("/task/add", "token", token, "name", name, "rule", "0 0 0 1 1 ? 2020",
				"roles", "", "users", "", "tpls", "1").getString("state"));
		context.getAutowireCapableBeanFactory().createBean(RestartJob.class).execute(null);
		assertTrue(scheduler.checkExists(JobKey.jobKey("RestartJob")));
		// The task is removed and the rebuild is run again, so the failing rule is not left behind
		// for other tests.
		post("/task/del", "id", "" + idOf(get("/task/listTaskConifg", "token", token).getJSONArray("data"), "name", name), "token", token);
		context.getAutowireCapableBeanFactory().createBean(RestartJob.class).execute(null);
	}

	@Test
	void frozenJobResetsWrongPasswordCountsAndFrozenUsers() throws Exception {
		String account = unique("frozen");
		JSONObject saved = saveUser(adminToken(), account, "Frozen@123", "4", "");
		assertEquals("success", saved.getString("state"), saved.toJSONString());
		// The counter, the frozen flag and the frozen time are set straight in the table to lock
		// the account.
		jdbc.update("UPDATE sys_user SET wrongNum = 3, isFrozen = 1, frozenTime = '2024-01-01 00:00:00' WHERE account = ?", account);

		new FrozenJob().execute(null);

		Map<String, Object> user = jdbc.queryForMap("SELECT wrongNum, isFrozen, frozenTime, name FROM sys_user WHERE account = ?", account);
		assertEquals(0, ((Number) user.get("wrongNum")).intValue());
		// isFrozen comes back as a boolean from the column, so false means the account is no
		// longer frozen.
		assertEquals(false, user.get("isFrozen"));
		assertEquals(null, user.get("frozenTime"));
		// The name is checked to show that the job changed only the lock fields.
		assertEquals(account, user.get("name"));
		// Logging in with the saved password then succeeds.
		assertEquals("success", login(account, "Frozen@123").getString("state"));
	}
}
