/*
 * Gives a match case's computed and transient variables from its program, without the variables
 * bound by its pattern.
 */
package kiv.expr

import kiv.prog._
import scala.collection.mutable.{HashSet, ListBuffer}

trait FreeMatchCase { this: MatchCase =>
  def cotr_case: (HashSet[Xov], ListBuffer[Xov]) =
    {val vrsvdlvars = matchPat.vars
    val (co1,tr1) =  prog.cotr_prog_h
    (co1 --= vrsvdlvars,tr1 --= vrsvdlvars)
  }
  def trans_case: ListBuffer[Xov] =
    {val vrsvdlvars = matchPat.vars
    val (_,tr1) =  prog.cotr_prog_h
    tr1 --= vrsvdlvars
  }
}
