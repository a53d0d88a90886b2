package kiv.mvmatch

import kiv.expr.Type
import kiv.prog.Prog
import kiv.util.KivType

/* A concrete program inside a pattern; it matches only itself. */
case class PatCP(prog : Prog) extends KivType with PatProg {
  override def patconcreteprogp = true
  def typ : Type = prog.typ
}
