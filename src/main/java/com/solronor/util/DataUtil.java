/*
 * Stand-alone program that opens a JDBC connection to MySQL and inserts 12000 test rows one
 * statement at a time. It prints timing marks to the console along the way.
 */
package com.solronor.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class DataUtil {

    /*
    * 模拟jdbc插入数据
    * */

    public static void main(String[] args) throws Exception {
        // 获取当前线程的名称
        String name = Thread.currentThread().getName();
        // The timestamps are printed with the current thread's name as a prefix.
        long start = System.currentTimeMillis();
        System.out.println(name + "-" + "start:" + start);

        // 取得连接
        Connection connection = DriverManager.getConnection("jdbc:mysql://203.0.113.10:3306/test?useUnicode=true&characterEncoding=UTF-8&useSSL=false&serverTimezone=Asia/Shanghai", "root", "<password>");
        long connect = System.currentTimeMillis();
        System.out.println(name + "-" + "connect:" + (connect-start));

        Statement statement = connection.createStatement();
        long create = System.currentTimeMillis();
        // The loop runs for i from 10000 to 21999, giving 12000 rows; each row stores i as the id,
        // i as a quoted string for tenant_id, and 1 for flow_type.
        for (int i = 10000; i < 22000; i++) {
            String sql = "insert into uic_material_day_water(id , tenant_id , flow_type) values (" + i + ",'" +i+ "',1)" ;
            statement.execute(sql);
        }
        // The create mark is taken before the loop, so this figure covers only statement creation
        // and not the inserts.
        System.out.println(name + "-" + "create:" + (create-connect));
    }
}
