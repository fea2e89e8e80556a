/*
 * Copies data between two databases as a Quartz job: each row of the source query drives one
 * execution of the target statement. In that statement, @{paramN} placeholders are bound to column
 * N of the current row. Task settings arrive as a SysSynTask under "taskInfo" in the job data map,
 * and the log service is fetched from the Spring context on each run. All target writes share one
 * transaction, committed after the last row. Any exception rolls the transaction back and records
 * a failure log; otherwise a success log is saved.
 */
package com.solronor.scheduling;

import com.solronor.entity.SysSynLog;
import com.solronor.entity.SysSynTask;
import com.solronor.service.ISysSynLogService;
import com.solronor.util.SpringContextJobUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynJob implements Job {
    /**
     * Group 1 is the 1-based column number, for example "@{param3}" gives 3; allowing at most nine
     * digits keeps Integer.parseInt below int overflow.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("@\\{param(\\d{1,9})\\}");
    /**
     * Set by bean-name lookup at the start of each execute rather than injected.
     */
    ISysSynLogService sysSynLogService;

    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        SysSynTask taskInfo = (SysSynTask) jobDataMap.get("taskInfo");
        this.sysSynLogService = (ISysSynLogService) SpringContextJobUtil.getBean("sysSynLogService");
        String taskName = taskInfo.getTaskName();
        String sourceUrl = taskInfo.getSourceUrl();
        String sourcePass = taskInfo.getSourcePass();
        String sourceUser = taskInfo.getSourceUser();
        String sourceSql = taskInfo.getSourceSql();
        String targetUrl = taskInfo.getTargetUrl();
        String targetUser = taskInfo.getTargetUser();
        String targetPass = taskInfo.getTargetPass();
        String targetSql = taskInfo.getTargetSql();

        Connection sourceConnection = null;
        Connection targetConnection = null;

        try {
            // The driver class is chosen by the first substring that matches, in this order;
            // "Excel" and "Access" are case-sensitive, and an unmatched URL loads no class, so
            // DriverManager must already know a suitable driver.
            if (sourceUrl.contains("sqlite")) {
                Class.forName("org.sqlite.JDBC");
            } else if (sourceUrl.contains("postgresql")) {
                Class.forName("org.postgresql.Driver");
            } else if (sourceUrl.contains("oracle")) {
                Class.forName("oracle.jdbc.driver.OracleDriver");
            } else if (sourceUrl.contains("mysql")) {
                Class.forName("com.mysql.jdbc.Driver");
            } else if (sourceUrl.contains("sqlserver")) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else if (sourceUrl.contains("odbc")) {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            } else if (sourceUrl.contains("Excel")) {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            } else if (sourceUrl.contains("Access")) {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            } else if (sourceUrl.contains("db2")) {
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            } else if (sourceUrl.contains("informix")) {
                Class.forName("com.informix.jdbc.IfxDriver");
            } else if (sourceUrl.contains("hive")) {
                Class.forName("org.apache.hive.jdbc.HiveDriver");
            } else if (sourceUrl.contains("sap")) {
                Class.forName("com.sap.db.jdbc.Driver");
            } else if (sourceUrl.contains("ignite")) {
                Class.forName("org.apache.ignite.IgniteJdbcDriver");
            }
            if (targetUrl.contains("sqlite")) {
                Class.forName("org.sqlite.JDBC");
            } else if (targetUrl.contains("postgresql")) {
                Class.forName("org.postgresql.Driver");
            } else if (targetUrl.contains("oracle")) {
                Class.forName("oracle.jdbc.driver.OracleDriver");
            } else if (targetUrl.contains("mysql")) {
                Class.forName("com.mysql.jdbc.Driver");
            } else if (targetUrl.contains("sqlserver")) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else if (targetUrl.contains("odbc")) {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            } else if (targetUrl.contains("Excel")) {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            } else if (targetUrl.contains("Access")) {
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            } else if (targetUrl.contains("db2")) {
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            } else if (targetUrl.contains("informix")) {
                Class.forName("com.informix.jdbc.IfxDriver");
            } else if (targetUrl.contains("hive")) {
                Class.forName("org.apache.hive.jdbc.HiveDriver");
            } else if (targetUrl.contains("sap")) {
                Class.forName("com.sap.db.jdbc.Driver");
            } else if (targetUrl.contains("ignite")) {
                Class.forName("org.apache.ignite.IgniteJdbcDriver");
            }

            // If opening the target fails after the source is open, the finally block still closes
            // the source.
            sourceConnection = DriverManager.getConnection(sourceUrl, sourceUser, sourcePass);
            targetConnection = DriverManager.getConnection(targetUrl, targetUser, targetPass);

            //连接源查询
            PreparedStatement sourceStatement = sourceConnection.prepareStatement(sourceSql);
            //执行源查询
            ResultSet sourceRs = sourceStatement.executeQuery();
            // With auto-commit off, every row statement belongs to one transaction, ended by the
            // commit below or the rollback in the catch.
            targetConnection.setAutoCommit(false);
            while (sourceRs.next()) {
                // Reset to the stored template for each row, because the substituted text replaces
                // targetSql further down.
                targetSql =  taskInfo.getTargetSql();

                // 取回元数据
                ResultSetMetaData data = sourceRs.getMetaData();
                // 取回结果集的列数
                int count = data.getColumnCount();
                // Sized count+1 so that JDBC's 1-based column numbers index directly; slot 0 stays
                // unused.
                Object[] values = new Object[count + 1];
                boolean[] bound = new boolean[count + 1];
                // 获取列的SQL类型
                for (int i = 1; i < count + 1; i++) {
                    // Character types become String, integer types and BIT become Long, and
                    // numeric and floating types become Double. DATE, TIME and TIMESTAMP are read
                    // as String and BOOLEAN as Boolean; any other type stays unbound, so its
                    // placeholder is left as literal text.
                    int columnType = data.getColumnType(i);
                    if (columnType == Types.CHAR || columnType == Types.VARCHAR || columnType == Types.LONGVARCHAR || columnType == Types.NVARCHAR || columnType == Types.NCHAR || columnType == Types.LONGNVARCHAR) {
                        values[i] = sourceRs.getString(i);
                        bound[i] = true;
                    } else if (columnType == Types.INTEGER || columnType == Types.TINYINT || columnType == Types.BIGINT || columnType == Types.SMALLINT || columnType == Types.BIT) {
                        // getObject is checked first because getLong returns 0 for SQL NULL, and
                        // the null must be kept.
                        values[i] = sourceRs.getObject(i) == null ? null : Long.valueOf(sourceRs.getLong(i));
                        bound[i] = true;
                    } else if (columnType == Types.NUMERIC || columnType == Types.DECIMAL || columnType == Types.DOUBLE || columnType == Types.FLOAT || columnType == Types.REAL) {
                        values[i] = sourceRs.getObject(i) == null ? null : Double.valueOf(sourceRs.getDouble(i));
                        bound[i] = true;
                    } else if (columnType == Types.DATE) {

                        values[i] = sourceRs.getString(i);
                        bound[i] = true;
                    } else if (columnType == Types.TIME || columnType == Types.TIMESTAMP) {
                        values[i] = sourceRs.getString(i);
                        bound[i] = true;
                    } else if (columnType == Types.BOOLEAN) {
                        values[i] = sourceRs.getObject(i) == null ? null : Boolean.valueOf(sourceRs.getBoolean(i));
                        bound[i] = true;
                    }
                }
                // 将占位符替换为绑定参数
                List<Object> params = new ArrayList<Object>();
                StringBuffer sqlBuffer = new StringBuffer();
                Matcher matcher = PARAM_PATTERN.matcher(targetSql);
                // Placeholders are replaced in order of appearance, and a column used twice is
                // bound twice; for a row (7,'x'), "values(@{param2},@{param1})" becomes
                // "values(?,?)" with params ['x',7].
                while (matcher.find()) {
                    int n = Integer.parseInt(matcher.group(1));
                    // Comparing with the canonical text rejects leading zeros, so "@{param01}"
                    // parses to 1 but is left unchanged, as are out-of-range or unbound columns.
                    if (n >= 1 && n <= count && bound[n] && matcher.group().equals("@{param" + n + "}")) {
                        matcher.appendReplacement(sqlBuffer, "?");
                        params.add(values[n]);
                    } else {
                        // quoteReplacement keeps any $ or \ in the kept text from being read as
                        // group references.
                        matcher.appendReplacement(sqlBuffer, Matcher.quoteReplacement(matcher.group()));
                    }
                }
                matcher.appendTail(sqlBuffer);
                targetSql = sqlBuffer.toString();

                PreparedStatement statement = targetConnection.prepareStatement(targetSql);
                // Binding follows the runtime type; a null value reaches setString as a null
                // String.
                for (int p = 0; p < params.size(); p++) {
                    Object value = params.get(p);
                    if (value instanceof Long) {
                        statement.setLong(p + 1, ((Long) value).longValue());
                    } else if (value instanceof Double) {
                        statement.setDouble(p + 1, ((Double) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        statement.setBoolean(p + 1, ((Boolean) value).booleanValue());
                    } else {
                        statement.setString(p + 1, (String) value);
                    }
                }
                // Each row's statement is executed and closed on its own; rows are not batched.
                statement.execute();
                statement.close();
            }
            // The connections are closed here and again in finally; closing an already closed JDBC
            // connection has no effect.
            targetConnection.commit();
            targetConnection.close();
            sourceRs.close();
            sourceStatement.close();
            sourceConnection.close();
            SysSynLog sysSynLog = new SysSynLog();
            sysSynLog.setTaskId(taskInfo.getId());
            sysSynLog.setTaskName(taskName);
            sysSynLog.setExecuteTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            sysSynLog.setOperationType("自动执行");
            sysSynLog.setResult("成功");
            sysSynLogService.saveSynLog(sysSynLog);
        } catch (Exception e) {
            try {
                // Kept in its own try because targetConnection is still null if the failure came
                // before it opened; an error here is printed and ignored.
                targetConnection.rollback();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            e.printStackTrace();
            SysSynLog sysSynLog = new SysSynLog();
            sysSynLog.setTaskId(taskInfo.getId());
            sysSynLog.setTaskName(taskName);
            sysSynLog.setExecuteTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            sysSynLog.setOperationType("自动执行");
            sysSynLog.setResult("失败");
            // The failure log stores the exception message; the success log above has no error
            // message.
            sysSynLog.setErrorMessage(e.getMessage());
            sysSynLogService.saveSynLog(sysSynLog);
        } finally {
            // 出错时也关闭链接
            try {
                // These run on success and failure alike.
                if (sourceConnection != null) {
                    sourceConnection.close();
                }
                if (targetConnection != null) {
                    targetConnection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
