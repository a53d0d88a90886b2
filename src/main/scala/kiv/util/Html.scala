/*
 * Builds HTML strings for display by splicing text into fixed templates with lformat; htmlize and
 * htmlize_title make whole documents sized by the scaled font settings, and the remaining helpers
 * make fragments to nest inside them.
 */
package kiv.util

import kiv.gui.Scaling._
import kiv.printer.Prettyprint._

object Html {

  def htmlize(str: String): String = {
    lformat("<HTML><DIV style=\"font-size:~Apx\">~A</DIV></HTML>", htmlfontsize, str)
  }

  def htmlize_title(title: String, str: String): String = {
    lformat("<HTML><p style=\"font-size:~Apx\">~A</p><DIV style=\"font-size:~Apx\">~A</DIV></HTML>", htmltitlefontsize, title, htmlfontsize, str)
  }

  def bold(str: String): String = {
    lformat("<b>~A</b>", str)
  }

  def redbg(str: String): String = {
    lformat("<p style=\"background-color:#ee6363\">~A</p>", str)
  }

  def greenbg(str: String): String = {
    lformat("<p style=\"background-color:#7bfb00\">~A</p>", str)
  }

  def yellowbg(str: String): String = {
    lformat("<p style=\"background-color:yellow\">~A</p>", str)
  }

  def nobgcolor(str: String): String = {
  lformat("<p>~A</p>", str)
}

  def html_ul(strs: List[String]): String = {
    // Each element of strs becomes one list item inside the ul element.
    lformat("<ul>~{<li> ~A </li>~}</ul>", strs)
  }
}
