/*
 * Builds small HTML and XML strings with lformat: anchor tags, with xmllinkand adding .xml to the
 * target, and an XML declaration followed by a stylesheet instruction.
 */
package kiv.latex

import kiv.printer.Prettyprint.lformat

object HtmlFct {

  def htmllink(link : String, text : String) : String =
    lformat("<a href=\"~A\">~A</a>", link, text)

  def xmllinkand(link : String, text : String) : String =
    lformat("<a href=\"~A.xml\">~A</a>", link, text)

  def xml_page_header(xsl_file : String) : String = {
    // A name already ending in .xsl is kept as is; otherwise .xsl is added, so "style" becomes
    // "style.xsl".
    var n = if (kiv.util.MoreStringFct.string_ends_with(xsl_file, ".xsl"))
              xsl_file
            else
              lformat("~A.xsl", xsl_file)
    lformat("<?xml version=\"1.0\" encoding=\"UTF-8\"?>~%<?xml-stylesheet type=\"text/xsl\" href=\"~A\"?>~%", n)
  }

}
