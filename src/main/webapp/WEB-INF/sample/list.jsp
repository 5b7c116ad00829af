<%@ page language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head>
<title>sample list</title>
</head>
<body>
<form method="get">
keyword <input type="text" name="keyword" value="<c:out value='${param.keyword}'/>"/>
<input type="submit" value="search"/>
</form>
<table border="1">
<thead>
<tr>
	<th>no</th>
	<th>name</th>
</tr>
</thead>
<tbody>
<c:forEach var="row" items="${output}">
<tr>
	<td><c:out value="${row.no}"/></td>
	<td><c:out value="${row.name}"/></td>
</tr>
</c:forEach>
</tbody>
</table>
</body>
</html>
