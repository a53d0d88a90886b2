/*
 * Formula identifiers are integer lists: the companion builds the empty one and one-number ones,
 * append_fmaid concatenates two identifiers and inc_fmaid adds a number.
 */
package kiv.proofreuse

import kiv.util._
import kiv.printer._

//--------------------------------
//Formula identifiers for storing proof modulatization
//--------------------------------
object Fmaidentifier {
  val null_fmaid = Fmaidentifier(Nil)
  def new_fmaid(no:Int) = Fmaidentifier(List(no))
}
case class Fmaidentifier(thefmaid: List[Int]) extends KivType
{override def prep(container:Any,pos:Int,pe:Prepenv) = pe.prep_fmaidentifier(container,pos,this)
 def append_fmaid(y:Fmaidentifier) = Fmaidentifier(thefmaid:::y.thefmaid)
 /**
  * Adds the number at the front, so Fmaidentifier(List(2,3)).inc_fmaid(1) gives List(1,2,3).
  */
 def inc_fmaid(no:Int) = Fmaidentifier(List(no):::thefmaid)
 }
