<%@ page contentType="text/html;charset=GBK" %><%@ taglib prefix="ws" uri="/garbefen-tags" %>
<script>
<ws:dataJSON var="data"/>;
var first = {<ws:dataSwap var="row"/>};
var rows = {<ws:dataSwapMul var="rows"/>};
var route = {<ws:route var="route"/>};
</script>
