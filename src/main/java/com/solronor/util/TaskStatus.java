package com.solronor.util;

/**
 * 任务状态枚举。
 */
public enum TaskStatus {
	
    PENDING,   	// 任务已创建，但未执行
    RUNNING,   	// 任务正在执行
    COMPLETED, 	// 任务已完成
    CANCELLED;	// 任务被取消
    
}
