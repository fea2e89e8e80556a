<%-- Bar.jsp - a plain stand-in for the Bar chart plugin's page (proprietary), the url /plugin/storageOption answers
     (<pluginHtmlPath>/<type>.jsp; the build puts it into the web root's plugin/): it shows the option stored in the
     session under the uuid, as view/plugin/pluginTemplate.jsp does. --%>
<%@ include file="/view/plugin/pluginTemplate.jsp" %>
