/*
 * Three-valued truth values: true, false and unknown. They are held as the three companion
 * singletons and recognised by reference identity, so a separately built Boolbot with the same
 * number counts as none of them. Binary operations take their argument by name, so andbot skips
 * evaluating it when this is false, and orbot when this is true.
 */
package kiv.tl

import kiv.util.KivType

case class Boolbot(boolbot_int : Int) extends KivType {
  import Boolbot._
  def trup : Boolean = this eq truebot

  def falp : Boolean = this eq falsebot

  def unkp : Boolean = this eq unknownbot

  def andbot(y : => Boolbot) = {
    if (falp) {
      falsebot
    } else {
      y match {
        case bb if bb.falp => falsebot
        case bb if trup && bb.trup => truebot
        case _ => unknownbot
      }
    }
  }
  def orbot(y : => Boolbot) = {
    if (trup) {
      truebot
    } else {
      y match {
        case bb if bb.trup => truebot
        case bb if falp && bb.falp => falsebot
        case _ => unknownbot
      }
    }
  }
  def notbot : Boolbot =
    if (falp) truebot else if (trup) falsebot else unknownbot
  def chsbot(y : => Boolbot) =
    // Keeps a known value only if both sides are the same singleton; otherwise unknown.
    if (unkp) unknownbot else if (this eq y) this else unknownbot
  def joinfbot(y : => Boolbot) =
    // False wins on either side, and unknown results only when both are unknown; e.g. true joined
    // with unknown gives true.
    if (falp) falsebot
    else y match {
      case bb if bb.falp => falsebot
      case bb if unkp && bb.unkp => unknownbot
      case _ => truebot
  }
}

object Boolbot {
  val truebot = Boolbot(1)
  val falsebot = Boolbot(-1)
  val unknownbot = Boolbot(0)
}
