<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="count"/>
  <xsl:template match="/items">
    <list count="{$count}">
      <xsl:for-each select="item"><name><xsl:value-of select="@name"/></name></xsl:for-each>
    </list>
  </xsl:template>
</xsl:stylesheet>
