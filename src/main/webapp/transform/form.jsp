<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html>
<head>
<title>Form check</title>
</head>
<body>
<h1>Form check</h1>
<p>The fields bound in this form are kept in session attribute form.itemForm (the BLD in form.itemForm:bld).</p>
<form action="#" method="post" data-bldinfo="samples/itemList">
<input type="hidden" name="formId" value="itemForm"/>
<input type="text" name="keyword" data-bind="keyword"/>
<select name="sort" data-bind="item.sort^asc"><option>asc</option></select>
</form>
</body>
</html>
