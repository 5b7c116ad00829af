<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<title>Board admin</title>
</head>
<body>
<h1>Board admin</h1>
<p>Shown only when the menu authorizer (coreview.sampleAuthorizer) allows it.</p>
</body>
</html>
