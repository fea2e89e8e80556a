/*
 * Holds an in-memory queue of tasks, each built from a template id and params, plus a map from
 * task id to task so a task can be found without walking the queue. addTask creates and persists a
 * new task. RecoverTask re-enters a task under a known id without saving it. cancelTask changes
 * only a waiting task to cancelled and drops it from the queue while keeping it in the map. The
 * mutators are synchronized so the queue, the map and the shared date formatter change together,
 * while getAllTasks reads the map without the lock.
 */
package com.solronor.service.impl;

import com.solronor.entity.Task;
import com.solronor.mapper.TaskMapper;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskQueueService {

    @Autowired
    TaskMapper taskMapper;

    // 存储任务的队列
    private final Queue<Task> taskQueue = new ConcurrentLinkedQueue<>();

    // 用于通过任务ID快速查找任务
    private final ConcurrentMap<String, Task> taskMap = new ConcurrentHashMap<>();

    // 日期格式化对象
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 添加任务方法
     * @param templateId 任务的模板ID
     * @param params     任务的参数
     * @param userId     创建任务的用户ID
     * @param userName   创建任务的用户名
     * @return 返回添加的任务
     */
    public synchronized Task addTask(String templateId, String params, String userId, String userName) {
        // A random UUID gives each new task a fresh key into taskMap.
        String taskId = UUID.randomUUID().toString();
        Task task = new Task();
        task.setTaskId(taskId);
        task.setTemplateId(templateId);
        task.setParams(params);
        // New tasks start in the 等待中 state, the only one cancelTask will act on.
        task.setTaskStatus("等待中");
        // Every use of the shared SimpleDateFormat sits inside a synchronized method, since that
        // class must not be used by two threads at once. The fixed-width, year-first pattern also
        // makes string order match time order for sorting.
        task.setCreateTime(sdf.format(new Date()));
        task.setUserId(userId);
        task.setUserName(userName);
        // The task enters the queue and map before it is saved, so if save throws, it stays in
        // memory anyway.
        taskQueue.add(task);
        taskMap.put(taskId, task);
        taskMapper.save(task);
        return task;
    }

    /**
     * 恢复任务方法
     * @param templateId 任务的模板ID
     * @param params     任务的参数
     * @return 返回添加的任务
     */
    public synchronized Task RecoverTask(String taskId, String templateId, String params, String userId, String userName) {
        // Keeps the caller's taskId and skips taskMapper.save, so it is meant for tasks already
        // stored. createTime is reset to now, so a recovered task sorts as newest.
        Task task = new Task();
        task.setTaskId(taskId);
        task.setTemplateId(templateId);
        task.setParams(params);
        task.setTaskStatus("等待中");
        task.setCreateTime(sdf.format(new Date()));
        task.setUserId(userId);
        task.setUserName(userName);
        taskQueue.add(task);
        taskMap.put(taskId, task);
        return task;
    }

    /**
     * 取消任务方法
     * @param taskId 任务的ID
     * @return 返回任务是否成功取消
     */
    public synchronized boolean cancelTask(String taskId) {
        Task task = taskMap.get(taskId);
        // Returns false for an unknown id or any status other than 等待中. Cancelling the same task
        // twice therefore returns true, then false.
        if (task != null && task.getTaskStatus().equals("等待中")) {
            task.setTaskStatus("已取消");
            // The task leaves the queue but stays in taskMap, so getAllTasks still lists it with
            // its cancelled status.
            taskQueue.remove(task);
            taskMapper.updateStatus(task);
            return true;
        }
        return false;
    }

    /**
     * 获取所有任务
     * @return 所有任务的列表，按创建时间的逆序排序
     */
    public List<Task> getAllTasks() {
        // Takes an unlocked view of the map values and sorts them by the createTime string, newest
        // first.
        return taskMap.values().stream()
                .sorted(Comparator.comparing(Task::getCreateTime).reversed())
                .collect(Collectors.toList());
    }
}
