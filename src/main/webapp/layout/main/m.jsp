<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="cv" uri="/WEB-INF/coreview.tld" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1"/>
<cv:head/>
</head>
<body class="layout-mobile">
<cv:content fragment="body" alternativeTag="true"/>
<div id="menu">
<%@ include file="/WEB-INF/layout/menu.jspf" %>
</div>
</body>
</html>
