<%@ page contentType="text/html;charset=GBK" %>
<html><body>index: <a href="login.jsp">login</a></body></html>
