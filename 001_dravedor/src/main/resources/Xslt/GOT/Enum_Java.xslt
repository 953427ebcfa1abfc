<?xml version="1.0" encoding="UTF-8"?>
<!-- Enum实体的类：每个EnumItem一个int常量，值为其Value -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="PackagePrefix"/>
	<xsl:param name="EntitySimpleName"/>
	<xsl:param name="LowerLayer"/>
	<xsl:param name="LowerLayerPackagePrefix"/>
	<xsl:template match="/*">
		<xsl:value-of select="concat('package ', $PackagePrefix, '.enums;&#10;&#10;')"/>
		<xsl:value-of select="concat('/** ', Properties/Property[Name='Label']/Value, ' */&#10;')"/>
		<xsl:value-of select="concat('public class ', $EntitySimpleName)"/>
		<xsl:if test="$LowerLayer != ''">
			<xsl:value-of select="concat(' extends ', $LowerLayerPackagePrefix, '.layers.', $LowerLayer, '.enums.', $EntitySimpleName)"/>
		</xsl:if>
		<xsl:text> {&#10;</xsl:text>
		<xsl:for-each select="EnumItem">
			<xsl:value-of select="concat('&#9;public static final int ', @name, ' = ', Properties/Property[Name='Value']/Value, ';&#10;')"/>
		</xsl:for-each>
		<xsl:text>}&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
