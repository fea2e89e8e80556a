<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%-- 控件模板(/plugin/toTemplate): 显示 /plugin/storageOption 以 uuid 存入会话的控件 option --%>
<%
	String uuid = request.getParameter("uuid");
	Object option = uuid == null ? null : session.getAttribute(uuid);
	String text = option == null ? "" : option.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>控件模板</title>
</head>
<body>
<pre id="option"><%= text %></pre>
</body>
</html>
