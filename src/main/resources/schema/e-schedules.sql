-- 定时任务(邮件推送)、任务与模板关系、任务变更标志、同步任务与同步日志

CREATE TABLE IF NOT EXISTS sys_task_config (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) DEFAULT NULL,
  rule varchar(255) DEFAULT NULL,
  roles text DEFAULT NULL,
  users text DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_task_template_rel (
  id int NOT NULL AUTO_INCREMENT,
  taskId int NOT NULL DEFAULT 0,
  tplId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 定时任务已修改标志(一行, id=1): 1 = RestartJob 需重建任务
CREATE TABLE IF NOT EXISTS sys_task_flag (
  id int NOT NULL AUTO_INCREMENT,
  flag varchar(255) NOT NULL DEFAULT '0',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_syn_task (
  id int NOT NULL AUTO_INCREMENT,
  companyId int NOT NULL DEFAULT 0,
  taskName varchar(255) DEFAULT NULL,
  taskDes varchar(255) DEFAULT NULL,
  sourceName varchar(255) DEFAULT NULL,
  sourceUrl varchar(1000) DEFAULT NULL,
  sourceUser varchar(255) DEFAULT NULL,
  sourcePass varchar(255) DEFAULT NULL,
  sourceSql text DEFAULT NULL,
  targetName varchar(255) DEFAULT NULL,
  targetUrl varchar(1000) DEFAULT NULL,
  targetUser varchar(255) DEFAULT NULL,
  targetPass varchar(255) DEFAULT NULL,
  targetSql text DEFAULT NULL,
  targetQuery text DEFAULT NULL,
  taskSchedule varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_syn_log (
  id int NOT NULL AUTO_INCREMENT,
  taskId int NOT NULL DEFAULT 0,
  taskName varchar(255) DEFAULT NULL,
  executeTime varchar(255) DEFAULT NULL,
  operationType varchar(255) DEFAULT NULL,
  result varchar(255) DEFAULT NULL,
  errorMessage text DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
