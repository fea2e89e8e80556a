/*
 * Integration tests of the export task endpoints, run in a fixed order with the server restarted
 * between them. The first queues exports, polls until they settle, downloads a result, cancels a
 * task held behind a busy executor, and leaves one running and one waiting row in sys_task. After
 * the restart that @DirtiesContext forces, the second expects both rows to have run to completion.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The Excel export queue, and its recovery when the server starts again. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportQueueTest extends OutputSupport {

	/**
	 * Static, so the second test can find the tasks that the first inserted.
	 */
	static String account = unique("q");
	static int tpl;

	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	ExecutorService taskExecutor;

	/** the user's tasks as taskId -> task, once none of them is waiting or running */
	Map<String, JSONObject> settled(String userId) throws Exception {
		// Polls up to 100 times, 100 ms apart, about 10 seconds in all; an empty list keeps
		// waiting.
		for (int i = 0; i < 100; i++) {
			JSONArray tasks = JSONArray.parseArray(getText("/task/list?taskUserId={u}&token={t}", userId, tsToken(0)));
			Map<String, JSONObject> byId = new HashMap<>();
			tasks.forEach(o -> byId.put(((JSONObject) o).getString("taskId"), (JSONObject) o));
			// Settled means every task shows one of the two end statuses, done or cancelled.
			if (!tasks.isEmpty() && byId.values().stream().allMatch(x -> x.getString("taskStatus").matches("已完成|已取消"))) {
				return byId;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("tasks of " + userId + " did not finish");
	}

	@Test
	@Order(1)
	@DirtiesContext // the next test starts the server again
	void queuedExportListCancelAndDownload() throws Exception {
		int user = designer(account);
		tpl = template(user, account + "T");
		// Queues an export of tpl with Region=East; the answer's userId echoes taskUserId.
		JSONObject task = post("/task/addTask", "templateId", "" + tpl, "params", "Region=East;", "taskUserId", account, "token", tsToken(0));
		assertEquals(account, task.getString("userId"));
		JSONObject done = settled(account).get(task.getString("taskId"));
		assertEquals("已完成", done.getString("taskStatus"));
		assertTrue(getText("/task/listTasks?token={t}", tsToken(0)).contains(task.getString("taskId")));
		// The finished file holds both the parameter value and the template name.
		String xlsx = xlsxText(getBytes("/task/downloadFile?pathId={p}&fileName=out&token={t}", done.getString("pathId"), tsToken(0)));
		assertTrue(xlsx.contains("East") && xlsx.contains(account + "T"), xlsx);

		String cancel = "/task/cancelTask?taskId={id}&taskUserId={u}&token={t}";
		// A finished task can no longer be cancelled.
		assertEquals("任务不存在或无法取消", JSONObject.parseObject(getText(cancel, task.getString("taskId"), account, tsToken(0))).getString("message"));
		// A pathId that climbs out of the export folder gives an empty body.
		assertEquals(0, getBytes("/task/downloadFile?pathId={p}&token={t}", "../../x", tsToken(0)).length);
		assertEquals(DENIED, getText("/task/list?taskUserId={u}&token={t}", account, tsToken(1_801_000)));
		// a task still waiting can be cancelled, and then is not run
		CountDownLatch busy = new CountDownLatch(1);
		taskExecutor.submit(() -> busy.await(10, TimeUnit.SECONDS)); // holds the single export thread
		JSONObject waiting = post("/task/addTask", "templateId", "" + tpl, "params", "Region=West;", "taskUserId", account, "token", tsToken(0));
		// Cancelling under another taskUserId is refused, so only the owner can cancel.
		assertEquals("任务不存在或无法取消", JSONObject.parseObject(getText(cancel, waiting.getString("taskId"), "other", tsToken(0))).getString("message"));
		assertEquals("任务已取消", JSONObject.parseObject(getText(cancel, waiting.getString("taskId"), account, tsToken(0))).getString("message"));
		busy.countDown();
		// This empty job runs behind the export on the single thread, so its finishing shows that
		// the queue ahead of it has been worked through.
		taskExecutor.submit(() -> { }).get(); // the queue has run
		assertEquals("已取消", settled(account).get(waiting.getString("taskId")).getString("taskStatus"));
		// An unknown template id leaves the task cancelled.
		JSONObject unknown = post("/task/addTask", "templateId", "999999", "params", "", "taskUserId", account + "X", "token", tsToken(0));
		assertEquals("已取消", settled(account + "X").get(unknown.getString("taskId")).getString("taskStatus"));

		// the server stops with one task running and one waiting
		String insert = "INSERT INTO sys_task (taskId, templateId, params, taskStatus, createTime, userId) VALUES (?,?,?,?,NOW(),?)";
		// Written straight into sys_task under the separate user account + R, so the second test's
		// settled check sees only these two rows.
		jdbc.update(insert, account + "-run", "" + tpl, "Region=West;", "执行中", account + "R");
		jdbc.update(insert, account + "-wait", "" + tpl, "Region=South;", "等待中", account + "R");
	}

	@Test
	@Order(2)
	void startupRunsTheWaitingTasks() throws Exception {
		// Both rows, including the one left running, were run once the restarted server came up.
		Map<String, JSONObject> tasks = settled(account + "R");
		assertEquals("已完成", tasks.get(account + "-run").getString("taskStatus"));
		JSONObject waited = tasks.get(account + "-wait");
		assertEquals("已完成", waited.getString("taskStatus"));
		assertTrue(xlsxText(getBytes("/task/downloadFile?pathId={p}&token={t}", waited.getString("pathId"), tsToken(0))).contains("South"));
	}
}
