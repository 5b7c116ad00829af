<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
	<head>
		<title>Board</title>
	</head>
	<body>
		<h1>Board</h1>
		<p>Layout "sub", compacted (menu param compact=true).</p>
		<p>Command preTask: ${requestScope['sample.preTask']}</p>
	</body>
</html>
