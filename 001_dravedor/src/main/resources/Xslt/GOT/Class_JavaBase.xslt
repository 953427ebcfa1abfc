<?xml version="1.0" encoding="UTF-8"?>
<!-- Class实体的基类Base<名称>，每次保存时重新生成；提升的类继承下层的类 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer"/>
	<xsl:param name="LowerLayerPackagePrefix"/>
	<xsl:template match="/*">
		<xsl:value-of select="concat('package ', $PackagePrefix, '.classes.base;&#10;&#10;')"/>
		<xsl:value-of select="concat('/** ', Properties/Property[Name='Label']/Value, ' */&#10;')"/>
		<xsl:value-of select="concat('public class Base', $EntitySimpleName)"/>
		<xsl:if test="$LowerLayer != ''">
			<xsl:value-of select="concat(' extends ', $LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.classes.', $EntitySimpleName)"/>
		</xsl:if>
		<xsl:text> {&#10;}&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
