package com.solronor.core;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.charset.StandardCharsets;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * EFReport报表引擎的接口，使用JNA框架
 *
 */
public interface ReportEngineLibrary extends Library {

	/**
	 * 设置动态库的路径
	 */
	// classes文件的路径
	String classesPath = StringUtils.uriDecode(ClassUtils.getDefaultClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
	// 操作系统为Windows
	String efPath = System.getProperty("os.name").toLowerCase().contains("windows") ? classesPath.substring(1, classesPath.length()) : classesPath.substring(0, classesPath.length());
	/**
	 * On Windows, URL.getPath returns a form like "/C:/app/WEB-INF/classes/". Dropping the leading
	 * slash and turning each "/" into "\" gives "C:\app\WEB-INF\classes\". The replacement string
	 * "\\\\" is a single literal backslash once Java and regex escaping are applied. The value
	 * relies on the trailing separator that a directory resource URL carries.
	 */
	String path = System.getProperty("os.name").toLowerCase().contains("windows") ? efPath.replaceAll("/", "\\\\") : efPath;
	/**
	 * On Windows the library is loaded by its full path inside the classes directory, for example
	 * "C:\app\WEB-INF\classes\SolroNorEngine". Elsewhere only the bare name is given, so JNA looks
	 * it up on jna.library.path and the system library path, as libSolroNorEngine.so on Linux, and
	 * the classes directory is not consulted.
	 */
	String enginePath = System.getProperty("os.name").toLowerCase().contains("windows") ? path + "SolroNorEngine" : "SolroNorEngine";

	/**
	 * JNA binds each method of this interface to the exported native function with the same name,
	 * so renaming a method or changing a parameter type breaks the binding. Under JNA's default
	 * mapping a Java boolean is passed as a native int and a long as a 64-bit integer. Loading
	 * happens once, when the interface is first used. If loading fails, the interface cannot
	 * initialise and every later use fails as well.
	 */
	ReportEngineLibrary instance = Native
			.loadLibrary(enginePath, ReportEngineLibrary.class);

	/**
	 * 是否允许手机平台的报表解密 根据提供的芯片序列号判断，如果加密提供手机平台的加密报表则需要有授权
	 * 
	 * @param str
	 *            传入的md5之后的芯片序列号
	 * @return
	 */
	int Er_IsMobilePlatformAllowed(String str);

	/**
	 * 获取某一模块的可用次数 根据提供的芯片序列号判断
	 * 
	 * @param str
	 * @return
	 */
	int Er_GetAllowedClientCount(String str);

	/**
	 * 初始化EFReport引擎
	 * 
	 * @param editorminipath
	 * @param customname
	 * @param custompassword
	 * @param customid
	 * @param uploaddatakey
	 * @param alloweduploaddatacount
	 * @return
	 */
	int Er_InitReportEngine(String editorminipath, String customname, String custompassword,
			String customid, String uploaddatakey, int alloweduploaddatacount);

	/**
	 * Function: 导出报表为Json字符串 返回值 0 表示OK；-1表示错误
	 * 
	 * @param efpath
	 *            ：报表路径
	 * @param reportparam
	 *            ：报表格式参数
	 * @param dbparam
	 *            ：数据源参数
	 * @param cellmergeparam
	 *            ：单元格合并参数
	 * @param isallconvert
	 *            ：是否全文替换
	 * @param rowparam
	 *            ：动态行参数
	 * @param isblockmem
	 *            ：是否从阻塞内存加载报表
	 * @param blockMemTableName
	 *            ：阻塞内存表名
	 * @param iscloudreport
	 *            ：是否云报表
	 * @param whereparam
	 *            ：查询条件
	 * @param navigateparam
	 *            ：附加参数
	 * @param errorXmlInfo
	 *            ：错误文件路径，如果为空则为EFStore下的Error.xml
	 * @return
	 */
	int Er_ExportReportJson(String efpath, String reportparam, String dbparam, String cellmergeparam,
			boolean isallconvert, String rowparam, boolean isblockmem, String blockMemTableName,
			boolean iscloudreport, String whereparam, String navigateparam, String errorXmlInfo);

	/**
	 * 
	 * Function: 根据当前页面号，只导出当前页面
	 * 
	 * @param anumber
	 * @param temproutpath
	 * @param reporttype
	 * @return
	 */
	int Er_ExportCurrPageReportJsonByName(int anumber, String temproutpath, int reporttype);

	/**
	 * Function: 导出报表为PDF文件 返回值 0 表示OK；-1表示错误
	 * 
	 * @param efpath
	 *            ：报表路径
	 * @param reportparam
	 *            ：报表格式参数
	 * @param dbparam
	 *            ：数据源参数
	 * @param cellmergeparam
	 *            ：单元格合并参数
	 * @param isallconvert
	 *            ：是否全文替换
	 * @param rowparam
	 *            ：动态行参数
	 * @param iscloudreport
	 *            ：是否云报表
	 * @param whereparam
	 *            ：查询条件
	 * @param navigateparam
	 *            ：附加参数
	 * @param errorXmlInfo
	 *            ：错误文件路径，如果为空则为EFStore下的Error.xml
	 * @return
	 */
	int Er_ExportReportPDF(String efpath, String reportparam, String dbparam, String cellmergeparam,
			boolean isallconvert, String rowparam, boolean iscloudreport, String whereparam,
			String navigateparam, String errorXmlInfo);

	/**
	 * Function: 导出报表为Excel文件 返回值 0 表示OK；-1表示错误
	 * 
	 * @param efpath
	 *            ：报表路径
	 * @param reportparam
	 *            ：报表格式参数
	 * @param dbparam
	 *            ：数据源参数
	 * @param cellmergeparam
	 *            ：单元格合并参数
	 * @param isallconvert
	 *            ：是否全文替换
	 * @param rowparam
	 *            ：动态行参数
	 * @param iscloudreport
	 *            ：是否云报表
	 * @param whereparam
	 *            ：查询条件
	 * @param navigateparam
	 *            ：附加参数
	 * @param errorXmlInfo
	 *            ：错误文件路径，如果为空则为EFStore下的Error.xml
	 * @return
	 */
	int Er_ExportReportXLS(String efpath, String reportparam, String dbparam, String cellmergeparam,
			boolean isallconvert, String rowparam, boolean iscloudreport, String whereparam,
			String navigateparam, String errorXmlInfo);

	/**
	 * Function: 导出报表Excel-多页，多Sheet
	 * 
	 * @param efpath
	 * @param reportparam
	 * @param dbparam
	 * @param cellmergeparam
	 * @param isallconvert
	 * @param rowparam
	 * @param iscloudreport
	 * @param whereparam
	 * @param navigateparam
	 *            可传入startRow,startCol,endRow,endCol; for example：[1,1,0,0] 支持单Sheet
	 * @param errorXmlInfo
	 */
	int Er_ExportReportXLSByPageSheet(String efpath, String reportparam, String dbparam,
			String cellmergeparam, boolean isallconvert, String rowparam, boolean iscloudreport,
			String whereparam, String navigateparam, String errorXmlInfo);

	/**
	 * Function: 根据当前页面号，导出指定的页面 返回值 0 表示OK；-1表示错误
	 * 
	 * @param pagenumber
	 *            > 0 表示按照第pagenumber页,小于0表示附加参数
	 * @param index
	 *            0和大于0表示导出转换后的Html,1表示导出转换前Html
	 * @return
	 */
	int Er_ExportReportHtml(int pagenumber, int index);

	/**
	 * Function: 导出报表为Word文件 返回值 0 表示OK；-1表示错误
	 * 
	 * @param efpath
	 *            ：报表路径
	 * @param reportparam
	 *            ：报表格式参数
	 * @param dbparam
	 *            ：数据源参数
	 * @param cellmergeparam
	 *            ：单元格合并参数
	 * @param isallconvert
	 *            ：是否全文替换
	 * @param rowparam
	 *            ：动态行参数
	 * @param iscloudreport
	 *            ：是否云报表
	 * @param whereparam
	 *            ：查询条件
	 * @param navigateparam
	 *            ：附加参数
	 * @param errorXmlInfo
	 *            ：错误文件路径，如果为空则为EFStore下的Error.xml
	 * @return
	 */
	int Er_ExportReportDOC(String efpath, String reportparam, String dbparam, String cellmergeparam,
			boolean isallconvert, String rowparam, boolean iscloudreport, String whereparam,
			String navigateparam, String errorXmlInfo);

	/**
	 * 设置报表导出的格式
	 * 
	 * @param exportstr
	 *            > 0 表示按照第exportstr页（与当前页面导出不同，用于格式设置）,小于等于0表示附加参数
	 * @return
	 */
	int Er_ReportExportType(int exportstr);

	/**
	 * 是否允许数据上传
	 * 
	 * @param alloweduploaddatacount
	 *            --客户端提供的校验结构的指针
	 * @param md5str
	 *            --客户端提供的芯片序列号
	 * @param serialie
	 *            --客户端提供的设备序列号
	 * @param ostype
	 *            --客户端提供的设备操作系统
	 * @param clientData
	 *            --客户端提供的数据密钥
	 */
	int Er_CheckUploadDataVaild(int alloweduploaddatacount, String md5str, String serialie,
			String ostype, String clientData);

	/**
	 * 上传数据文件
	 * 
	 * @param uploadtype
	 *            --上传类型，为1时表示文件或目录上传到服务器，过程中带zip压缩文件处理；为2时表示普通Text数据或文件上传到服务器
	 * @param uploaddata
	 *            --文件或目录路径，当为1和2时；或者还可以是普通的Text数据
	 * @return
	 */
	int Er_UploadData(String uploadtype, String uploaddata);

	/**
	 * 获取EF第一个版本号
	 */
	int Er_GetVerNo1();

	/**
	 * 获取EF第二个版本号
	 */
	int Er_GetVerNo2();

	/**
	 * 是否允许消息推送功能
	 * 
	 * @param clientData
	 *            --客户端提供的数据密钥
	 * @return
	 */
	int Er_IsMessagePushAllowed(String clientData);

	/**
	 * 是否允许报表数据上传功能
	 * 
	 * @param clientData
	 * @return
	 */
	int Er_IsUploadDataAllowed(String clientData);

	/**
	 * 解析多Sheet的名称，可用于Excel导出的Sheet名称进行设置
	 * 
	 * @param clientData
	 * @return
	 */
	int Er_ParseMultiSheetName(String clientData);

	/*
	 * _For data service_.
	 */

	/**
	 * 获取连接数据库信息 _For data service_.获取连接数据库信息
	 * 
	 * @param withoutpwd
	 *            无密码
	 * @return
	 */
	int Er_GetConnInfo(boolean withoutpwd);

	/**
	 * _For data service_.保存连接数据库信息
	 * 
	 * @param connstr
	 * @return 返回值-1表示错误
	 */
	int Er_SaveConnInfo(String connstr);

	/**
	 * _For data service_.获取所有表名
	 * 
	 * @param connstr
	 * @param identrytype
	 * @return
	 */
	int Er_GetTableNames(String connstr, String identrytype);

	/**
	 * _For data service_.根据表名获取所有字段名
	 * 
	 * @param connstr
	 * @param identrytype
	 * @param identryname
	 * @return
	 */
	int Er_GetColumnNames(String connstr, String identrytype, String identryname);

	/**
	 * _For data service_.根据SQL名获取所有DataType数据源
	 * 
	 * @param connstr
	 * @param identrytype
	 * @param identryname
	 * @param pageindex
	 * @return
	 */
	int Er_GetDBDataNames(String connstr, String identrytype, String identryname, int pageindex);

	/**
	 * 插件反映的图片，只在复杂模式下使用
	 * 
	 * @param filename
	 *            ：保存图片的文件路径
	 * @param positionx
	 *            ：在excel中的位置x
	 * @param positiony
	 *            ：在excel中的位置y
	 * @param width
	 *            ：插件的宽
	 * @param height
	 *            ：插件的高
	 * @param istemp
	 * @return
	 */
	int Er_ExportPluginImage(String filename, int positionx, int positiony, int width, int height,
			String istemp);

	/**
	 * 根据提供的网站名称设置EFReport引擎
	 * 
	 * @param name
	 *            --网站名称
	 * @param clientData
	 *            --客户端提供的加密key
	 * @return
	 */
	int Er_SetWebsiteName(String name, String clientData);

	/**
	 * 返回当前网站名称
	 * 
	 * @return --返回值：网站名称
	 */
	String Er_GetWebsiteName();

	/**
	 * 返回js和css资源文件的路径
	 * 
	 * @return
	 */
	String Er_GetJsResourcePath();

	/**
	 * 导出当前页面的Json
	 */
	int Er_ExportCurrPageJson(String efpath);

	/**
	 * 根据模板获取数据
	 */
	int Er_GetDataByTemplet(String efpath,String param,String cellmergeparam,String columnparam,String dbparam);
	
	/**
	 * 根据传递的dbparam,生成完整的报表参数,包括栏目网格和流水网格的参数
	 * @param efpath
	 * @param dbparam
	 * @param rowparam
	 * @param navigateparam
	 * @return
	 */
	int Er_GenerateReportParamJson(String efpath,String dbparam,String rowparam,String navigateparam);
	
    /**
     * 解压加密文件
     * @param param
     * @return
     */
    int Er_UncompressModelFile(String param);
    
    
    /**
     * 压缩编码之后的字符串
     * @param param
     * @return
     */
    int Er_CompressStr(String param);
    
    
    /**
     * 解压加密字符串
     * @param param
     * @return
     */
    int Er_UncompressStr(String param);
    
    /**
     * 生成机器码
     * @return
     */
    int Er_generateMachineInfo();
    
    /**
     * 生成服务器密钥
     * @param param
     * @return
     */
    int Er_GenerateServerKey(String param);
    
    /**
     * 获取限制日期
     * @return
     */
    long Er_GetLimitDate();

}
