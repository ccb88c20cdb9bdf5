<%@ page contentType="text/html;charset=GBK" import="java.util.*" %>
<%
	List<String> names = Collections.list(session.getAttributeNames());
	Collections.sort(names);
	for (String name : names) {
		out.println(name + "=" + session.getAttribute(name));
	}
%>
