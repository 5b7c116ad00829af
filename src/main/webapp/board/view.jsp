<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<title>Board view</title>
</head>
<body>
<h1>Board view</h1>
<p>A child menu of Board.</p>
<p>Item: ${id}</p>
</body>
</html>
