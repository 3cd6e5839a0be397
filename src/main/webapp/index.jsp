<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
    <head>
        <meta charset="UTF-8">
        <title>wireless</title>
    </head>

    <body>
        <p>ctx=<%= request.getAttribute("ctx") %> ctxs=<%= request.getAttribute("ctxs") %></p>


    </body>
</html>
