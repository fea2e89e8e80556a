-- 账户与系统管理: 用户、公司、部门、角色、OEM、系统设置、邮件服务器、日志、密钥

CREATE TABLE IF NOT EXISTS sys_company (
  id int NOT NULL AUTO_INCREMENT,
  companyName varchar(255) DEFAULT NULL,
  pId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) DEFAULT NULL,
  account varchar(255) DEFAULT NULL,
  password varchar(255) DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  departmentId int NOT NULL DEFAULT 0,
  userType int NOT NULL DEFAULT 0,
  email varchar(255) DEFAULT NULL,
  wechat varchar(255) DEFAULT NULL,
  talkding varchar(255) DEFAULT NULL,
  openid varchar(255) DEFAULT NULL,
  isLocked tinyint(1) NOT NULL DEFAULT 0,
  isFrozen tinyint(1) NOT NULL DEFAULT 0,
  wrongNum int NOT NULL DEFAULT 0,
  frozenTime varchar(255) DEFAULT NULL,
  lastModifyTime varchar(255) DEFAULT NULL,
  home varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_department (
  id int NOT NULL AUTO_INCREMENT,
  departmentName varchar(255) DEFAULT NULL,
  pId int NOT NULL DEFAULT 0,
  companyId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user_role_rel (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  roleId int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_oem (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) DEFAULT NULL,
  company varchar(255) DEFAULT NULL,
  team varchar(255) DEFAULT NULL,
  product varchar(255) DEFAULT NULL,
  path varchar(255) DEFAULT NULL,
  isshowpclogin int NOT NULL DEFAULT 0,
  isshowpcleftmenu int NOT NULL DEFAULT 0,
  isshowico int NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_setting (
  id int NOT NULL AUTO_INCREMENT,
  isonlylogin int NOT NULL DEFAULT 0,
  loginOutTime int NOT NULL DEFAULT 0,
  pwdRegularUpdate int NOT NULL DEFAULT 0,
  updateCycleDay int NOT NULL DEFAULT 0,
  beforeDayRemind int NOT NULL DEFAULT 0,
  isPwdStrengthConfine int NOT NULL DEFAULT 0,
  isLengthConfine int NOT NULL DEFAULT 0,
  minLength int NOT NULL DEFAULT 0,
  isHaveNumber int NOT NULL DEFAULT 0,
  isHaveSmallLetter int NOT NULL DEFAULT 0,
  isHaveBigLetter int NOT NULL DEFAULT 0,
  isHaveChar int NOT NULL DEFAULT 0,
  isOpenPwdLock int NOT NULL DEFAULT 0,
  pwdErrorCnt int NOT NULL DEFAULT 0,
  lastModifyTime varchar(255) DEFAULT NULL,
  companyid int NOT NULL DEFAULT 0,
  viewUserRootDirName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_mail_config (
  id int NOT NULL AUTO_INCREMENT,
  companyid int NOT NULL DEFAULT 0,
  gateway varchar(255) DEFAULT NULL,
  port int NOT NULL DEFAULT 0,
  account varchar(255) DEFAULT NULL,
  password varchar(255) DEFAULT NULL,
  isssl int NOT NULL DEFAULT 0,
  memo varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_log (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  userName varchar(255) DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  company varchar(255) DEFAULT NULL,
  module varchar(255) DEFAULT NULL,
  operationTime varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_tb_log (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  userName varchar(255) DEFAULT NULL,
  companyId int NOT NULL DEFAULT 0,
  templateId int NOT NULL DEFAULT 0,
  templateName varchar(255) DEFAULT NULL,
  tbTime varchar(255) DEFAULT NULL,
  tbSql longtext,
  state varchar(255) DEFAULT NULL,
  connName varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ef_sys_private (
  id int NOT NULL AUTO_INCREMENT,
  localId int NOT NULL DEFAULT 0,
  privateKey text,
  colDef1 varchar(255) DEFAULT NULL,
  colDef2 varchar(255) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 初始数据: 总公司、其系统设置(同/company/save新建公司时的设置)、其管理员 admin / Admin@123、OEM信息
INSERT IGNORE INTO sys_company (id, companyName, pId) VALUES (1, 'SolroNor', 0);

INSERT IGNORE INTO sys_setting (id, updateCycleDay, beforeDayRemind, lastModifyTime, companyid, viewUserRootDirName)
VALUES (1, 365, 10, DATE_FORMAT(NOW(), '%Y-%m-%d %H:%i:%s'), 1, '根目录');

INSERT IGNORE INTO sys_user (id, name, account, password, companyId, departmentId, userType, isLocked, isFrozen, wrongNum)
VALUES (1, '管理员', 'admin', '6F143F9B0E6FB8E8256E31346D82A841', 1, 0, 1, 0, 0, 0);

INSERT IGNORE INTO sys_oem (id, name, company, team, product, path, isshowpclogin, isshowpcleftmenu, isshowico)
VALUES (1, 'EFRS', 'SolroNor', 'SolroNor', 'EFRS', '/oem', 1, 1, 1);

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

-- 数据源: 数据集定义

CREATE TABLE IF NOT EXISTS sys_ds (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  name varchar(255) DEFAULT NULL,
  connName varchar(255) DEFAULT NULL,
  dsSql text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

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

