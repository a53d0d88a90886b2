package kiv.lemmabase

import kiv.expr.{NumOp, Op}
import kiv.spec.{MorphismFctExtralemmabase, SpecsFctExtralemmabase}
import kiv.util.{KivType, Typeerror}

/**
 * What a theorem base holds besides its lemmas: nothing, the heuristic information of its
 * specification (Specheuinfo), or a list of both.
 */
sealed abstract class Extralemmabase extends KivType with MorphismFctExtralemmabase with SpecsFctExtralemmabase {
  def noextralemmabasep : Boolean = false
  def extralemmabaselistp : Boolean = false
  def specheuinfop : Boolean = false

  def extralemmabaselist : List[Extralemmabase] =
    throw Typeerror(List(simpleClassName + ".extralemmabaselist undefined"))
  def prdslot : List[Op] = throw Typeerror(List(simpleClassName + ".prdslot undefined"))
  def sizeslot : List[Op] = throw Typeerror(List(simpleClassName + ".sizeslot undefined"))
  def constrslot : List[NumOp] = throw Typeerror(List(simpleClassName + ".constrslot undefined"))

  /** The heuristic information held here, empty if there is none. */
  def get_specheuinfo_extralemmabase : Extralemmabase =
    if (specheuinfop) this
    else if (extralemmabaselistp)
      extralemmabaselist.find(_.specheuinfop).getOrElse(Extralemmabase.empty_specheuinfo)
    else Extralemmabase.empty_specheuinfo

  /** The extra part of a base reloaded from disc replaces this one, unless it holds nothing. */
  def merge_extralemmabase(newextra : Extralemmabase) : Extralemmabase =
    if (newextra.noextralemmabasep) this else newextra
}

case object Noextralemmabase extends Extralemmabase {
  override def noextralemmabasep = true
}

case class Extralemmabaselist(override val extralemmabaselist : List[Extralemmabase]) extends Extralemmabase {
  override def extralemmabaselistp = true
}

/**
 * The heuristic information of a specification: the predicates, the size functions and the
 * constructor functions that the heuristics use; the last field is unused (always 0).
 */
case class Specheuinfo(override val prdslot : List[Op], override val sizeslot : List[Op],
                       override val constrslot : List[NumOp], intdummy : Int) extends Extralemmabase {
  override def specheuinfop = true
}

object Extralemmabase {
  val empty_specheuinfo : Extralemmabase = Specheuinfo(Nil, Nil, Nil, 0)
}
