<%@ page contentType="text/html;charset=GBK" %><%@ taglib prefix="ws" uri="/garbefen-tags" %>
<ws:dobex var="rs"/>
