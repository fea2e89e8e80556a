/*
 * Tests the scheduled mail-task flow end to end, against the running server and an in-process
 * GreenMail SMTP server. Tasks are added and edited over HTTP and are only given a Quartz job once
 * the RestartJob watcher or /task/restart runs. The test then fires those jobs directly through
 * the Scheduler and deletes the tasks again. The helpers await, scheduled and cron read the
 * scheduler state. parts flattens a nested multipart so the mail test can count page images and
 * compare the PDF attachment byte for byte.
 */
package com.solronor.scheduling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solronor.ServerTest;
import com.solronor.entity.MailConfig;
import com.solronor.mapper.MailConfigMapper;
import com.solronor.mapper.TaskConfigMapper;
import com.solronor.service.MailService;

/** Scheduled mail tasks: /task/add, the restart watcher, the licence gate of a run, and MailService against GreenMail. */
@ExtendWith(OutputCaptureExtension.class)
class MailTaskTest extends ServerTest {

	/**
	 * GreenMail listens on a dynamically chosen SMTP port and accepts the same account and
	 * password that config stores, so MailService can log in to it.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("efrs@localhost", "secret"));

	@Autowired
	Scheduler scheduler;
	@Autowired
	TaskConfigMapper taskConfigMapper;
	@Autowired
	MailConfigMapper mailConfigMapper;
	@Autowired
	MailService mailService;

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds at most, then asserts once more, so a
	 * condition that never turns true fails the test instead of hanging it.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * A BooleanSupplier lambda cannot throw the checked exception of checkExists, so any failure
	 * is rethrown unchecked.
	 */
	boolean scheduled(String name) {
		try {
			return scheduler.checkExists(JobKey.jobKey(name));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Assumes the trigger has the job's name and is a CronTrigger: if it is absent this throws
	 * NullPointerException, and if it is another type, ClassCastException.
	 */
	String cron(String name) throws Exception {
		return ((CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey(name))).getCronExpression();
	}

	@Test
	void addedTaskGetsItsJobFromTheRestartWatcherAndARunStopsAtTheLicenceCheck(CapturedOutput output) throws Exception {
		// startup scheduled the cleanup jobs, the nightly unfreezing and the watcher
		assertEquals("0 0 1 * * ?", cron("DeleteJob"));
		assertEquals("0 0 0 * * ?", cron("FrozenJob"));
		assertEquals("0 */5 * * * ?", cron("RestartJob"));

		String token = adminToken();
		String name = unique("mail");
		JSONObject added = post("/task/add", "name", name, "rule", "0 0 3 * * ?", "roles", "", "users", "1", "tpls", "7,8", "token", token);
		assertEquals("success", added.getString("state"), added.toJSONString());
		// Adding a task sets the change flag to "1". The watcher is expected to reset it to "0"
		// once it has scheduled the task.
		assertEquals("1", taskConfigMapper.getTaskChangeFlag());
		// Adding again under the same name with no id is rejected with the duplicate-name message,
		// even with a different rule.
		assertEquals("存在同名的定时任务", post("/task/add", "name", name, "rule", "0 0 4 * * ?", "users", "1", "tpls", "7", "token", token)
				.getString("message"));
		int id = idOf(get("/task/listTaskConifg", "token", token).getJSONArray("data"), "name", name);
		JSONObject loaded = get("/task/get/" + id, "token", token);
		// The template ids are sent as the comma list "7,8" and come back as a JSON array.
		assertEquals("[7,8]", loaded.getString("tpls"));
		// editing keeps its own name
		assertEquals("success", post("/task/add", "id", "" + id, "name", name, "rule", "0 0 5 * * ?", "users", "1", "tpls", "8", "token", token)
				.getString("state"));
		// Neither adding nor editing schedules a job by itself.
		assertFalse(scheduled(name));

		// Firing RestartJob by hand saves waiting up to five minutes for its cron. The job must
		// then carry the last edit's rule, 0 0 5, not the first one.
		scheduler.triggerJob(JobKey.jobKey("RestartJob"));
		await(() -> scheduled(name) && "0".equals(taskConfigMapper.getTaskChangeFlag()));
		assertEquals("0 0 5 * * ?", cron(name));

		scheduler.deleteJob(JobKey.jobKey(name));
		// The check follows the call without awaiting, so /task/restart has to recreate the
		// deleted job before it answers.
		assertEquals("success", get("/task/restart", "token", token).getString("state"));
		assertTrue(scheduled(name));

		scheduler.triggerJob(JobKey.jobKey(name));
		// Waits for the run to log the task name and then the refusal message. The extra half
		// second gives any end-of-task line time to appear. The next check looks at both streams
		// and expects no such line and no mail.
		await(() -> output.getOut().contains("当前执行定时任务:" + name) && output.getOut().contains("无权限启动邮件推送服务"));
		Thread.sleep(500);
		assertFalse(output.toString().contains("===任务结束,任务名称：【" + name));
		assertEquals(0, greenMail.getReceivedMessages().length);

		// Deleting removes both the Quartz job and the database row.
		assertEquals("删除成功", post("/task/del", "id", "" + id, "token", token).getString("message"));
		assertFalse(scheduled(name));
		assertNull(taskConfigMapper.load(id));
		// a task that is gone is not deleted again
		assertEquals(0, post("/task/del", "id", "" + id, "token", token).getIntValue("state"));
	}

	@Test
	void mailServiceSendsThePdfAndItsPagesThroughTheCompanysMailConfig(@TempDir Path dir) throws Exception {
		// Company 6600 gets a config on port 1, so a config picked for the wrong company would not
		// reach GreenMail. The id check below shows the lookup cannot work by row id by accident.
		int companyId = 6601;
		MailConfig other = config(6600, 1);
		mailConfigMapper.create(other);
		MailConfig mc = config(companyId, greenMail.getSmtp().getPort());
		mailConfigMapper.create(mc);
		assertTrue(mc.getId() != companyId);

		// A two-page blank PDF. The mail is expected to carry this file unchanged, plus one PNG
		// per page.
		File pdf = dir.resolve("exportReport.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		String[][] attachments = { { "月报.pdf", pdf.getPath() } };
		String[] dest = { "a@example.com", "b@example.com" };
		assertEquals("邮件发送成功", mailService.sendMail("EFRS月报", attachments, dest, companyId));

		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail keeps one copy per recipient mailbox, so two messages arrive for one send.
		// Both recipients are in the TO header of the first.
		assertEquals(2, received.length);
		MimeMessage m = received[0];
		assertEquals("【EFRS月报】", m.getSubject());
		assertEquals("[a@example.com, b@example.com]", Arrays.toString(m.getRecipients(RecipientType.TO)));
		assertTrue(m.getFrom()[0].toString().contains("efrs@localhost"));
		int images = 0;
		byte[] attached = null;
		// Walks every leaf part. PNG parts count as page images. The part whose decoded file name
		// equals the attachment name is read back; decoding is needed because a non-ASCII file
		// name is MIME-encoded, and parts without a name are skipped.
		for (Part part : parts((Multipart) m.getContent(), new ArrayList<>())) {
			if (part.getContentType().startsWith("image/png")) {
				images++;
			} else if ("月报.pdf".equals(part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName()))) {
				attached = part.getInputStream().readAllBytes();
			}
		}
		assertEquals(2, images);
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), attached);

		// A company with no stored mail config makes sendMail throw, rather than return a message.
		assertThrows(IllegalArgumentException.class, () -> mailService.sendMail("x", attachments, dest, 6602));
	}

	/**
	 * Flattens depth-first, in part order: nested multiparts are recursed into and only leaf parts
	 * are added to the list, which is returned for chaining.
	 */
	static List<Part> parts(Multipart multipart, List<Part> into) throws Exception {
		for (int i = 0; i < multipart.getCount(); i++) {
			Part part = multipart.getBodyPart(i);
			if (part.getContent() instanceof Multipart) {
				parts((Multipart) part.getContent(), into);
			} else {
				into.add(part);
			}
		}
		return into;
	}

	/**
	 * Only the company id and the port differ between configs. The account matches the GreenMail
	 * user, so the login succeeds and it appears as the sender the test checks.
	 */
	static MailConfig config(int companyId, int port) {
		MailConfig mc = new MailConfig();
		mc.setCompanyid(companyId);
		mc.setGateway("127.0.0.1");
		mc.setPort(port);
		mc.setAccount("efrs@localhost");
		mc.setPassword("secret");
		mc.setMemo("EFRS");
		return mc;
	}
}
