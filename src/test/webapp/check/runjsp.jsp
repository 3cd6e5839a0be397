<%@ page contentType="text/plain;charset=UTF-8" import="com.cyvaza.wireless.util.Tools" %><%
Tools.runJsp(application, "/check/runjsp-inc.jsp", "k", "v");
%>k=<%= application.getAttribute("runjsp.k") %>
