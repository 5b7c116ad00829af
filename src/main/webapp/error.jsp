<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	Object err = request.getAttribute("exception");
%><!DOCTYPE html>
<html>
<head>
<title>Error</title>
</head>
<body>
<h1>Sorry, this page could not be shown.</h1>
<p class="error"><%= (err == null) ? "" : err.getClass().getName() %></p>
</body>
</html>
