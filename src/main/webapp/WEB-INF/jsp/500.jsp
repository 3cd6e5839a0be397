<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%
Integer status = (Integer) request.getAttribute("ErrorStatus");
if (status != null) response.setStatus(status);
%>error <%= status %>
