-- 报表输出: SQL日志, 模板记录(快照), 导出任务队列
CREATE TABLE IF NOT EXISTS sys_sql_log (
  id int NOT NULL AUTO_INCREMENT,
  templateName varchar(255) DEFAULT NULL,
  pathId int NOT NULL DEFAULT 0,
  params text,
  dataSql longtext,
  createTime varchar(255) DEFAULT NULL,
  userId int NOT NULL DEFAULT 0,
  userName varchar(255) DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  companyName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_template_record (
  id int NOT NULL AUTO_INCREMENT,
  templateId int NOT NULL DEFAULT 0,
  templateName varchar(255) DEFAULT NULL,
  userId int NOT NULL DEFAULT 0,
  userName varchar(255) DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  serNum varchar(255) DEFAULT NULL,
  paramStr text,
  cacheTime varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_task (
  id int NOT NULL AUTO_INCREMENT,
  taskId varchar(255) DEFAULT NULL,
  templateId varchar(255) DEFAULT NULL,
  params text,
  taskStatus varchar(255) DEFAULT NULL,
  createTime varchar(255) DEFAULT NULL,
  userId varchar(255) DEFAULT NULL,
  userName varchar(255) DEFAULT NULL,
  pathId varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
