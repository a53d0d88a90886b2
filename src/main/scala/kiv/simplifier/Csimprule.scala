package kiv.simplifier

import kiv.expr.{Expr, Op}
import kiv.lemmabase.{Gengoal, Lemmagoal, Noethgoal, Seqgoal}
import kiv.printer.Prettyprint.xformat
import kiv.prog.Procdecl
import kiv.proof.Seq
import kiv.spec.Gen
import kiv.util.{KivType, Typeerror}

/**
 * A rule the simplifier used: a simplifier, forward or elimination lemma (optionally named by
 * specification, instance and lemma), a generator, a less predicate, a declaration or an
 * assertion. Each predicate ending in p is false and each accessor throws Typeerror unless the
 * kind overrides it.
 */
abstract class Csimprule extends KivType {
  def csimpseqp: Boolean = false
  def csimpforwardp: Boolean = false
  def csimpelimp: Boolean = false
  def csimpnamedseqp: Boolean = false
  def csimpnamedforwardp: Boolean = false
  def csimpseqwithfeaturep: Boolean = false
  def csimpnamedseqwithfeaturep: Boolean = false
  def csimpgenp: Boolean = false
  def csimplesspredp: Boolean = false
  def csimpdeclp: Boolean = false
  def csimpassertionp: Boolean = false

  /** Whether the rule is a simplifier (rewrite) lemma, with or without name and feature. */
  def isrewritep: Boolean = csimpseqp || csimpnamedseqp || csimpseqwithfeaturep || csimpnamedseqwithfeaturep

  /** Whether the rule is a lemma sequent (thecsimpseq is defined). */
  def hascsimpseqp: Boolean = true

  def thecsimpseq: Seq = throw Typeerror(List(simpleClassName + ".thecsimpseq undefined"))
  def thecsimpspec: String = throw Typeerror(List(simpleClassName + ".thecsimpspec undefined"))
  def thecsimpinst: String = throw Typeerror(List(simpleClassName + ".thecsimpinst undefined"))
  def thecsimpname: String = throw Typeerror(List(simpleClassName + ".thecsimpname undefined"))
  def thefeature: String = throw Typeerror(List(simpleClassName + ".thefeature undefined"))
  def thecsimpgen: Gen = throw Typeerror(List(simpleClassName + ".thecsimpgen undefined"))
  def thecsimplesspred: Op = throw Typeerror(List(simpleClassName + ".thecsimplesspred undefined"))
  def thecsimppre: Expr = throw Typeerror(List(simpleClassName + ".thecsimppre undefined"))
  def thecsimpdecl: Procdecl = throw Typeerror(List(simpleClassName + ".thecsimpdecl undefined"))
  def thecsimpassertion: Expr = throw Typeerror(List(simpleClassName + ".thecsimpassertion undefined"))

  /** The lemma as a local simplifier rule, with its feature ("ls" if it has none). */
  def thelocalsimpseqwithfeatures: SeqWithFeatures =
    SeqWithFeatures(thecsimpseq, if (csimpseqwithfeaturep || csimpnamedseqwithfeaturep) List(thefeature) else List("ls"))

  /** The lemma the rule stems from. */
  def toLemmagoal: Lemmagoal = Seqgoal(thecsimpseq)

  /** The rule as it is printed (a lemma sequent ends with ";"). */
  lazy val pp_csimprule: String = xformat("~A;", thecsimpseq)
}

case class Csimpseq(override val thecsimpseq: Seq) extends Csimprule {
  override def csimpseqp = true
}

case class Csimpforward(override val thecsimpseq: Seq) extends Csimprule {
  override def csimpforwardp = true
}

case class Csimpelim(override val thecsimpseq: Seq) extends Csimprule {
  override def csimpelimp = true
}

case class Csimpnamedseq(override val thecsimpspec: String, override val thecsimpinst: String,
                         override val thecsimpname: String, override val thecsimpseq: Seq) extends Csimprule {
  override def csimpnamedseqp = true
}

case class Csimpnamedforward(override val thecsimpspec: String, override val thecsimpinst: String,
                             override val thecsimpname: String, override val thecsimpseq: Seq) extends Csimprule {
  override def csimpnamedforwardp = true
}

/** A simplifier rule with a feature (such as "tl"), which tells when it may be used. */
case class Csimpseqwithfeature(override val thecsimpseq: Seq, override val thefeature: String) extends Csimprule {
  override def csimpseqwithfeaturep = true
}

case class Csimpnamedseqwithfeature(override val thecsimpspec: String, override val thecsimpinst: String,
                                    override val thecsimpname: String, override val thecsimpseq: Seq,
                                    override val thefeature: String) extends Csimprule {
  override def csimpnamedseqwithfeaturep = true
}

case class Csimpgen(override val thecsimpgen: Gen) extends Csimprule {
  override def csimpgenp = true
  override def hascsimpseqp = false
  override def toLemmagoal: Lemmagoal = Gengoal(thecsimpgen)
  override lazy val pp_csimprule: String = xformat("~A;", thecsimpgen)
}

case class Csimplesspred(override val thecsimplesspred: Op) extends Csimprule {
  override def csimplesspredp = true
  override def hascsimpseqp = false
  override def toLemmagoal: Lemmagoal = Noethgoal(thecsimplesspred)
  override lazy val pp_csimprule: String = xformat("~A;", thecsimplesspred)
}
