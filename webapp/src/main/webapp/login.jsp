<%@ page contentType="text/html;charset=GBK" %>
<html><body>login: open a page with ?tokenid=T1</body></html>
