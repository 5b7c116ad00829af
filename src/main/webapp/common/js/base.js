// base script: a tiny namespace for the site scripts
var site = window.site || {};

site.ready = function (callback) {
	if (document.readyState !== "loading") {
		callback();
	} else {
		document.addEventListener("DOMContentLoaded", callback);
	}
};
