<?xml version="1.0" encoding="utf-8"?>
<!-- Stand-in for the Android build's manifest merger: the host's manifest with the plug-in's
     permissions and application parts added. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="plugin"/>
    <xsl:variable name="lib" select="document($plugin)/manifest"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <xsl:copy-of select="$lib/uses-permission"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/manifest/application">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:copy-of select="$lib/application/*"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
