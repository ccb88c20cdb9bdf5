<%@ page contentType="text/html;charset=GBK" %>
<html><body>error: ${wsresult.prompt}</body></html>
