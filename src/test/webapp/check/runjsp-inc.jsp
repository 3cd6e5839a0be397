<%@ page contentType="text/plain;charset=UTF-8" %><% application.setAttribute("runjsp.k", request.getAttribute("k")); %>INCLUDED
