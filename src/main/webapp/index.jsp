<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// sample of a failing page: the filter shows its error-page inside the template
	if (request.getParameter("fail") != null) throw new IllegalStateException("sample page failure");
%><!DOCTYPE html>
<html>
<head>
<title>Home</title>
<meta name="description" content="coreview sample home"/>
</head>
<body>
<h1>Home</h1>
<p>This page is laid out by the default layout (mobile template for a mobile User-Agent).</p>
</body>
</html>
