<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL of the sitemap menu "board-view": copies the page and adds a note at the end of the body -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="*[local-name()='body']">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
			<p class="xsl">Transformed by board-view.xsl</p>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
