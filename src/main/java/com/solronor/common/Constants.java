/*
 * Groups shared constant values: maps from numeric error codes to Chinese messages for a report
 * engine and for a WeChat access-token call, database type and column type names, Java type name
 * strings, global parameter keys, and common prefixes and config paths. Instance initializers of
 * anonymous HashMap subclasses fill the maps once, when the interface is loaded; get returns null
 * for any code not listed.
 */
package com.solronor.common;

import java.util.HashMap;
import java.util.Map;

public interface Constants {
	
	interface Engine {
		/**
		 * Codes are negative and grouped by range: -1xx engine start and export, -2xxx report
		 * parameters, -3xxx files, sheets and local data, -40xx fill-in SQL, and -41xx data
		 * validation.
		 */
		public static final Map<Integer,String> ERROR = new HashMap<Integer,String>(){
			static final long serialVersionUID = 5907377205209972644L;
			{
				put(-101, "引擎未启动");
				put(-101, "引擎未启动");
				put(-102, "导出目录不存在");
				put(-103, "导出的报表JSON文件不存在");
				put(-104, "导出HTML文件失败");
				put(-105, "未找到内核目录");
				put(-106, "没有权限调用内核库");
				put(-107, "调用导出时，附加的EXE参数数量不够");
				put(-108, "分配共享内存失败");
				put(-109, "创建共享内存失败");
				put(-110, "外部传给引擎的帐号信息格式错误");
				put(-111, "导出SheetNameInfo出错");
				put(-2001, "参数依赖互相循环");
				put(-2002, "参数数据库连接失败");
				put(-2003, "报表参数中下拉数据从数据库读取失败");
				put(-3001, "写报表参数XML失败");
				put(-3002, "写报表数据JSON失败");
				put(-3003, "未找到任一导出文件");
				put(-3004, "无此SHEET名称");
				put(-3005, "SHEET空指针");
				put(-3006, "SHEETNAME循环引用");
				put(-3007, "父单元格循环设置");
				put(-3008, "公式循环引用");
				put(-3009, "文件格式错误");
				put(-3010, "模板文件不存在");
				put(-3011, "打开文件错误");
				put(-3012, "保存文件错误");
				put(-3013, "数据库连接失败");
				put(-3014, "打开导出数据JSON文件失败");
				put(-3015, "导出当前页JSON失败");
				put(-3016, "导出控件数据字典失败");
				put(-3017, "写子报表数据JSON失败");
				put(-3018, "下载json数据时失败");
				put(-3019, "localsqlitedb连接失败");
				put(-3020, "执行sql语句时失败");
				put(-3021, "创建本地表失败");
				put(-3022, "插入本地表数据失败");
				put(-3023,"未找到ds信息");
				put(-4001, "填报SQL语句未准备成功");
				put(-4002, "填报时连接名出错");
				put(-4003, "填报连接名不存在");
				put(-4004, "填报SQL语句为空");
				put(-4005, "填报数据库连接失败");
				put(-4006, "填报SQL执行失败");
				put(-4007, "填报数据提交失败");
				put(-4101, "数据校验时，当前页报表文件不存在");
				put(-4102, "读数据校验文件失败");
				put(-4103, "当前页数据格式错误");
			}
		};
	}
	
	interface Wechat {
		public static final Map<Integer,String> ACCESS_TOKEN_ERROR = new HashMap<Integer,String>(){
			
			private static final long serialVersionUID = -6362104923085138606L;

			{
				put(-1, "系统繁忙，此时请开发者稍候再试");
				// Zero is success in this map too, so a message exists even for a successful
				// result.
				put(0, "请求成功");
				put(40001, "AppSecret错误或者AppSecret不属于这个公众号，请开发者确认AppSecret的正确性");
				put(40002, "请确保grant_type字段值为client_credential");
				put(40164, "调用接口的IP地址不在白名单中，请在接口IP白名单中进行设置。");
			}
		};
	}
	
	interface DB {
		/**
		 * Values differ in casing and SQL SERVER has a space, so a string compared with equals
		 * must match these forms exactly.
		 */
		interface Type {
			String SQLITE = "SQLITE";
			String MYSQL = "MYSQL";
			String POSTGRESQL = "PostgreSQL";
			String SQL_SERVER = "SQL SERVER";
			String ORACLE = "Oracle";
		}
		
		interface TableColumnType {
			String STRING = "String";
			String INT = "Int";
			String DOUBLE = "Double";
			String BOOL = "Bool";
			String DATE = "Date";
			String DATETIME = "DateTime";
			String BINARY = "Binary";
		}
	}
	
	interface DATATYPE
    {
        String INT = "int";
        /**
         * Wrapper entries match Class.toString output, such as "class java.lang.Integer", while
         * int, double and boolean match primitive type names, so fields of type int and Integer
         * are told apart.
         */
        String INTEGER = "class java.lang.Integer";
        String DOUBLE1 = "double";
        String DOUBLE = "class java.lang.Double";
        String STRING = "class java.lang.String";
        String BOOLEAN1 = "boolean";
        String BOOLEAN = "class java.lang.Boolean";
        String DATE = "class java.util.Date";
    }
    interface GLOBALPARAM
    {
        String CLASSPATH = "classpath";
        String EXPORTPATH = "exportpath";
        String CACHEPATH = "cachepath";
        String CELPATH = "celpath";
        String FONTPATH = "fontPath";
        String THEMEPATH = "themePath";
        String HISTORY = "history";
        String TIMEOUT = "timeOut";
    }
    interface THIRDPARAM{
    	String TOKENNAME = "thirdCitificate";
    }
    interface COMMON
    {
        String GETPREFIX = "get";
        String ISPREFIX = "is";
        String APPCONFIG = "/WEB-INF/classes/application.properties";
        String SYSCONFIG = "/WEB-INF/classes/sys.properties";
    }
}
