-- 数据源: 数据集定义

CREATE TABLE IF NOT EXISTS sys_ds (
  id int NOT NULL AUTO_INCREMENT,
  userId int NOT NULL DEFAULT 0,
  name varchar(255) DEFAULT NULL,
  connName varchar(255) DEFAULT NULL,
  dsSql text,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
