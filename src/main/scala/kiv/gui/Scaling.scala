package kiv.gui

import java.awt.{GraphicsEnvironment, Toolkit}

/** How much larger than on a screen of 96 dots per inch text and windows are shown. */
object Scaling {
  /** The screen's resolution over 96 dots per inch, at least 1; 1 where there is no screen. */
  val fontscale: Double =
    if (GraphicsEnvironment.isHeadless) 1.0
    else math.max(1.0, Toolkit.getDefaultToolkit.getScreenResolution / 96.0)

  /** Windows grow with the text they show. */
  val geometryscale: Double = fontscale

  /** The pixel sizes of the text and the titles of the HTML that the windows show. */
  val htmlfontsize: Int = (12 * fontscale).toInt
  val htmltitlefontsize: Int = (14 * fontscale).toInt
}
