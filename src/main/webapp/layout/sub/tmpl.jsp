<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="cv" uri="/WEB-INF/coreview.tld" %><!DOCTYPE html>
<html>
	<head>
		<meta charset="UTF-8"/>
		<cv:head/>
	</head>
	<body class="layout-sub">
		<div id="menu">
			<%@ include file="/WEB-INF/layout/menu.jspf" %>
		</div>

		<div id="content">
			<cv:content fragment="body" alternativeTag="true"/>
		</div>
	</body>
</html>
