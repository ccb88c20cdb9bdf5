<%@ page contentType="text/html;charset=GBK" %><%@ taglib prefix="ws" uri="/garbefen-tags" %>
<ws:dobex var="rs" bex="echo"><ws:param name="a" value="1"/><ws:param name="b" value="${param.b}"/></ws:dobex>
forlist: <ws:forlist name="rs" var="row">a=${row.a} b=${row.b} i=${i};</ws:forlist>
<ws:dobex var="sets" bex="multi"><ws:param name="x" value="1,2"/><ws:param name="y" value="3,4,5"/></ws:dobex>
forMulList: <ws:forMulList name="sets" var="row" index="1">${row.name}=${row.value}@${i};</ws:forMulList>
<script>
<ws:dictList name="StudentStatus;Sex"/>;
<ws:dodictbex kjaxDict="kd" dict="StudentStatus" code="code" name="name" bex="dictRows"><ws:param name="dict" value="StudentStatus"/></ws:dodictbex>;
</script>
<select name="sex"><ws:select name="Sex" all="-1"/></select>
