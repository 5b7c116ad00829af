<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><html>
<head>
<title>Broken page</title>
</head>
<body>
<h1>Broken page
<p>The markup check lists the errors of this page.</span>
<table><tr><td>cell</tr>
</body>
</html>
