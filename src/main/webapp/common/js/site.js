// marks the body once the page is loaded
site.ready(function () {
	var bodyElement = document.body;
	bodyElement.className = bodyElement.className + " ready";
});
