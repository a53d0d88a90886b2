package kiv.proof

import kiv.lemmabase.RenameLemmasComment
import kiv.util.{KivType, Typeerror}

/**
 * The comment of an inner node of a proof tree: a plain text (for nodes made by a fixed
 * transformation such as "normalize"), or the history and goal info of the rule application
 * that made the node (Cosicomment), with a text that the user may edit.
 */
sealed abstract class Comment extends KivType with RenameLemmasComment {
  def textp() : Boolean = false
  def cosicommentp() : Boolean = false
  def string : String = throw Typeerror(List(simpleClassName + ".string undefined"))
  def comhist : History = throw Typeerror(List(simpleClassName + ".comhist undefined"))
  def cominfo : Goalinfo = throw Typeerror(List(simpleClassName + ".cominfo undefined"))
  def comtext : String = throw Typeerror(List(simpleClassName + ".comtext undefined"))
}

case class Text(override val string : String) extends Comment {
  override def textp() = true
}

case class Cosicomment(override val comhist : History,
                       override val cominfo : Goalinfo,
                       override val comtext : String) extends Comment {
  override def cosicommentp() = true
}
