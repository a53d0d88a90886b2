package kiv.proof

import kiv.expr.{Expr, Op}
import kiv.instantiation.Substlist
import kiv.prog.Procdecl
import kiv.spec.Gen
import kiv.util.{KivType, Typeerror}

/**
 * What a goal of a proof tree stands for: the main goal info, or the lemma that closes a lemma
 * goal (a lemma of the theorem base, a proof lemma given by its tree path, a lemma of a used
 * specification, or a local simplifier rule). The goal type of a goal is the one of its info.
 * Accessors that a kind does not provide throw a Typeerror.
 */
abstract class Goaltypeinfo extends KivType {
  def goaltype : Goaltype

  def pllemmagoaltypeinfop() : Boolean = false
  def speclemmagoaltypeinfop() : Boolean = false
  def prooflemmagoaltypeinfop() : Boolean = false
  def localdecltypeinfop() : Boolean = false
  def localgentypeinfop() : Boolean = false
  def locallessprdtypeinfop() : Boolean = false

  def thelemmagtinfo : String = throw Typeerror(List(simpleClassName + ".thelemmagtinfo undefined"))
  def thespeclemmagtinfo : Seq = throw Typeerror(List(simpleClassName + ".thespeclemmagtinfo undefined"))
  def pllemmagtiseq : Seq = throw Typeerror(List(simpleClassName + ".pllemmagtiseq undefined"))
  def pllemmagtisulist : Substlist = throw Typeerror(List(simpleClassName + ".pllemmagtisulist undefined"))
  def theusedpre : Expr = throw Typeerror(List(simpleClassName + ".theusedpre undefined"))
  def theuseddecl : Procdecl = throw Typeerror(List(simpleClassName + ".theuseddecl undefined"))
  def theusedgen : Gen = throw Typeerror(List(simpleClassName + ".theusedgen undefined"))
  def theusedlessprd : Op = throw Typeerror(List(simpleClassName + ".theusedlessprd undefined"))
}

/** The info of a main goal. */
case object Maingoaltypeinfo extends Goaltypeinfo {
  override def goaltype : Goaltype = Maingoaltype
}

/** The goal is closed by the lemma of this name in the theorem base. */
case class Lemmagoaltypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def goaltype : Goaltype = Lemmagoaltype
}

/** The goal is closed by the proof lemma at this tree path of the current proof. */
case class Prooflemmagoaltypeinfo(theprooflemmagtinfo : List[Int]) extends Goaltypeinfo {
  override def prooflemmagoaltypeinfop() = true
  override def goaltype : Goaltype = Lemmagoaltype
}

/** The goal is closed by the instance (under the substitution) of a lemma of a used specification. */
case class Pllemmagoaltypeinfo(override val pllemmagtiseq : Seq,
                               override val pllemmagtisulist : Substlist,
                               pllemmagtispecname : String,
                               pllemmagtiinstname : String,
                               override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def pllemmagoaltypeinfop() = true
  override def goaltype : Goaltype = Speclemmagoaltype
}

/* The goal is closed by a local simplifier rule, i.e. a lemma of the theorem base used as a
   rewrite, forward, elimination, generator or well-founded order rule. */

case class Localsimptypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def goaltype : Goaltype = Lemmagoaltype
}

case class Localsimptypeinfowithfeature(override val thelemmagtinfo : String,
                                        theusedfeature : String) extends Goaltypeinfo {
  override def goaltype : Goaltype = Lemmagoaltype
}

case class Localforwardtypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def goaltype : Goaltype = Lemmagoaltype
}

case class Localelimtypeinfo(override val thelemmagtinfo : String) extends Goaltypeinfo {
  override def goaltype : Goaltype = Lemmagoaltype
}

case class Localgentypeinfo(override val thelemmagtinfo : String,
                            override val theusedgen : Gen) extends Goaltypeinfo {
  override def localgentypeinfop() = true
  override def goaltype : Goaltype = Lemmagoaltype
}

case class Locallessprdtypeinfo(override val thelemmagtinfo : String,
                                override val theusedlessprd : Op) extends Goaltypeinfo {
  override def locallessprdtypeinfop() = true
  override def goaltype : Goaltype = Lemmagoaltype
}
