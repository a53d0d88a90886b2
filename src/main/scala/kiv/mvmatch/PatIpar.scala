/*
 * Pattern nodes for the ten interleaving variants of two labelled programs, one case class for
 * each combination of fair or unfair, no, left or right precedence, and blocked or not. Every
 * variant carries the same four parts: two label patterns and two program patterns. Only the class
 * and its kind test tell the variants apart. Each variant is typed as unit, whatever the types of
 * its component programs, unlike the sequential forms, which take their type from a subprogram.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.signature.GlobalSig
import kiv.util.KivType

/* The patterns of interleaving lbl1 :: prog1 ||| lbl2 :: prog2, one per fairness and precedence (as IntPar). */

/* fair, same precedence */
case class PatIpar(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  /**
   * Only this variant's own kind test answers true; each sibling overrides a different one.
   */
  override def patiparp = true
  /**
   * Unit, independent of the types of patprog1 and patprog2.
   */
  def typ : Type = GlobalSig.unit_type
}

/* fair, left first */
case class PatIparl(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  /**
   * Left-first differs from PatIpar only by its class and this flag.
   */
  override def patiparlp = true
  def typ : Type = GlobalSig.unit_type
}

/* fair, right first */
case class PatIparr(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patiparrp = true
  def typ : Type = GlobalSig.unit_type
}

/* fair, left first, blocked */
case class PatIparlb(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patiparlbp = true
  def typ : Type = GlobalSig.unit_type
}

/* fair, right first, blocked */
case class PatIparrb(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patiparrbp = true
  def typ : Type = GlobalSig.unit_type
}

/* unfair, same precedence */
case class PatNfipar(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  /**
   * The unfair forms mirror the fair ones field for field; only their nf kind tests separate them.
   */
  override def patnfiparp = true
  def typ : Type = GlobalSig.unit_type
}

/* unfair, left first */
case class PatNfiparl(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patnfiparlp = true
  def typ : Type = GlobalSig.unit_type
}

/* unfair, right first */
case class PatNfiparr(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patnfiparrp = true
  def typ : Type = GlobalSig.unit_type
}

/* unfair, left first, blocked */
case class PatNfiparlb(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patnfiparlbp = true
  def typ : Type = GlobalSig.unit_type
}

/* unfair, right first, blocked */
case class PatNfiparrb(override val patlbl1 : PatExpr, override val patprog1 : PatPExpr, override val patlbl2 : PatExpr, override val patprog2 : PatPExpr) extends KivType with PatProg {
  override def patnfiparrbp = true
  def typ : Type = GlobalSig.unit_type
}

