<?xml version="1.0" encoding="UTF-8"?>
<!-- Class实体的类<名称>，只在新增时生成一次，供手写代码 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:template match="/*">
		<xsl:value-of select="concat('package ', $PackagePrefix, '.classes;&#10;&#10;')"/>
		<xsl:value-of select="concat('import ', $PackagePrefix, '.classes.base.Base', $EntitySimpleName, ';&#10;&#10;')"/>
		<xsl:value-of select="concat('public class ', $EntitySimpleName, ' extends Base', $EntitySimpleName, ' {&#10;}&#10;')"/>
	</xsl:template>
</xsl:stylesheet>
