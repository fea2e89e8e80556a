-- 模板、模板目录、组合报表、发送规则、用户目录、显示顺序、模板缓存与访问统计

CREATE TABLE IF NOT EXISTS sys_template (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) DEFAULT NULL,
  path varchar(255) DEFAULT NULL,
  userId int NOT NULL DEFAULT 0,
  typeId int NOT NULL DEFAULT 0,
  clientType varchar(255) DEFAULT NULL,
  status tinyint(1) NOT NULL DEFAULT 0,
  isOpen varchar(255) DEFAULT NULL,
  isCache varchar(255) DEFAULT NULL,
  cacheTime varchar(255) DEFAULT NULL,
  createTime varchar(255) DEFAULT NULL,
  template_order int NOT NULL DEFAULT 0,
  template_num varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_template_type (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) DEFAULT NULL,
  pid int NOT NULL DEFAULT 0,
  userId int NOT NULL DEFAULT 0,
  order_num int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role_template_rel (
  id int NOT NULL AUTO_INCREMENT,
  roleId int NOT NULL DEFAULT 0,
  tplId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_combine_templates (
  id int NOT NULL AUTO_INCREMENT,
  templateIds varchar(255) DEFAULT NULL,
  rowNumber int NOT NULL DEFAULT 0,
  params text,
  ratio varchar(255) DEFAULT NULL,
  cname varchar(255) DEFAULT NULL,
  userId int NOT NULL DEFAULT 0,
  templateNames text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_send_rule (
  id int NOT NULL AUTO_INCREMENT,
  templateId int NOT NULL DEFAULT 0,
  roles text,
  users text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user_share_template (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  sharedId int NOT NULL DEFAULT 0,
  templateId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_share_datasource (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  sharedId int NOT NULL DEFAULT 0,
  connName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_userdir (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  pid int NOT NULL DEFAULT 0,
  tempDirName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user_temp_dir (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  tempId int NOT NULL DEFAULT 0,
  tempdirId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_mobile_userdir (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  pid int NOT NULL DEFAULT 0,
  tempDirName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_mobile_user_temp_dir (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  tempId int NOT NULL DEFAULT 0,
  tempdirId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_pc_temp_order (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  tempId int NOT NULL DEFAULT 0,
  type varchar(255) DEFAULT NULL,
  tempOrder int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_mobile_temp_order (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  tempId int NOT NULL DEFAULT 0,
  type varchar(255) DEFAULT NULL,
  tempOrder int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_template_count (
  id int NOT NULL AUTO_INCREMENT,
  templateId int NOT NULL DEFAULT 0,
  previewTimes int NOT NULL DEFAULT 0,
  lastViewTime varchar(255) DEFAULT NULL,
  lastViewUserId int NOT NULL DEFAULT 0,
  lastViewUserName varchar(255) DEFAULT NULL,
  lastViewCompanyId int NOT NULL DEFAULT 0,
  lastViewCompanyName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_template_cache (
  id int NOT NULL AUTO_INCREMENT,
  templateId int NOT NULL DEFAULT 0,
  serNum varchar(255) DEFAULT NULL,
  paramStr text,
  cacheTime varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
