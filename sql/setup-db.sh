#!/bin/sh
# 创建运行库mps、测试库mps_test和配置文件中的数据库用户，并重新导入表结构（可重复执行）
set -e
cd "$(dirname "$0")"
mysql -e "CREATE DATABASE IF NOT EXISTS mps DEFAULT CHARSET utf8mb4;
CREATE DATABASE IF NOT EXISTS mps_test DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'mps'@'localhost' IDENTIFIED BY 'mps';
GRANT ALL PRIVILEGES ON mps.* TO 'mps'@'localhost';
GRANT ALL PRIVILEGES ON mps_test.* TO 'mps'@'localhost';"
mysql mps < schema.sql
mysql mps_test < schema.sql
