/*
 * Represents a lemma's goal as a sealed family: a sequent, a Gen, a precondition paired with a
 * procedure declaration, or an Op, plus four case objects that each mark one kind of missing goal.
 * Callers test the kind with the boolean predicates and then read the matching accessor. Each
 * predicate defaults to false, and each subclass sets one of them to true. Any accessor a subclass
 * does not override throws a Typeerror. Each content-bearing class passes printing to its own
 * Prepenv method.
 */
package kiv.lemmabase  
import kiv.prog.{Procdecl, RemoveAnnotationsLemmagoal}
import kiv.expr.{Expr, Op, Xov}
import kiv.proof._
import kiv.util.{Primitive, KivType}
import kiv.latex.LatexSequentLemmagoal
import kiv.printer.Prepenv
import kiv.signature.CurrentsigLemmagoal
import kiv.signature.SignatureFctLemmagoal
import kiv.spec.Gen
import kiv.util.Typeerror
import kiv.proof.TreeConstrs.mkseq

sealed abstract class Lemmagoal extends KivType
                            with CurrentsigLemmagoal
                            with SignatureFctLemmagoal 
                            with LatexSequentLemmagoal
                            with RemoveAnnotationsLemmagoal  {
  def seqgoalp = false
  def gengoalp = false
  def declgoalp = false
  def noethgoalp = false
  def nogoalseqp = false
  def nogoaldeclp = false
  def nogoalgenp = false
  def nogoalnoethp = false
  def nogoalassertionp = false
  
  /**
   * The message starts with the runtime class name, so Gengoal(g).goalseq fails with
   * "Gengoal.goalseq undefined".
   */
  def goalseq : Seq = throw Typeerror(List(simpleClassName + ".goalseq undefined"))
  def goalgen : Gen = throw Typeerror(List(simpleClassName + ".goalgen undefined"))
  def goalpre : Expr = throw Typeerror(List(simpleClassName + ".goalpre undefined"))
  def goaldecl : Procdecl = throw Typeerror(List(simpleClassName + ".goaldecl undefined"))
  def goalnoeth : Op = throw Typeerror(List(simpleClassName + ".goalnoeth undefined"))
  def goalassertion : Expr = throw Typeerror(List(simpleClassName + ".goalassertion undefined"))
  
  /**
   * True for the four Nogoal objects and false for every goal that carries content.
   */
  def nogoalp = nogoalseqp || nogoaldeclp || nogoalgenp || nogoalnoethp || nogoalassertionp

  /**
   * Only a sequent goal is rebuilt, around its remnumexpr sequent; every other goal comes back as
   * the same instance.
   */
  def remnumexpr : Lemmagoal = if (seqgoalp) Seqgoal(goalseq.remnumexpr) else this

  /**
   * Lazy, so it is built once per goal; any non-sequent goal gets a sequent made from two empty
   * lists.
   */
  lazy val goal_to_seq : Seq = if(seqgoalp) goalseq else mkseq(Nil, Nil)
  
  def vars : List[Xov] = this match {
    case Seqgoal(sq) => sq.vars
    // Combines the precondition's variables with all parameters of the declaration's formal
    // parameter list.
    case dg@Declarationgoal(_, _) => Primitive.detunion(dg.goalpre.vars, dg.goaldecl.fpl.allparams)
    case Noethgoal(_) | Gengoal(_) => Nil
    // Together with the cases above, this covers every subclass, so the match cannot fail.
    case Nogoaldecl | Nogoalgen | Nogoalnoeth | Nogoalseq => Nil
  }
}
  
case class Seqgoal(override val goalseq : Seq) extends Lemmagoal {
  override def seqgoalp = true
  
  override def prep(container:Any, pos: Int, pe:Prepenv) = pe.prep_seqgoal(container, pos, this)
}

case class Gengoal(override val goalgen : Gen) extends Lemmagoal {
  override def gengoalp = true
  
  override def prep(container:Any, pos: Int, pe:Prepenv) = pe.prep_gengoal(container, pos, this)
}

case class Declarationgoal(override val goalpre : Expr, 
                           override val goaldecl : Procdecl) extends Lemmagoal {
  override def declgoalp = true
  
  override def prep(container:Any, pos: Int, pe:Prepenv) = pe.prep_declgoal(container, pos, this)
}

case class Noethgoal(override val goalnoeth : Op) extends Lemmagoal {
  override def noethgoalp = true

  override def prep(container:Any, pos: Int, pe:Prepenv) = pe.prep_noethgoal(container, pos, this)
}

case object Nogoaldecl extends Lemmagoal {
  def Nogoaldecl : Lemmagoal = this
  override def nogoaldeclp = true
}

case object Nogoalnoeth extends Lemmagoal {
  def Nogoalnoeth : Lemmagoal = this
  override def nogoalnoethp = true
}

case object Nogoalseq extends Lemmagoal {
  def Nogoalseq : Lemmagoal = this
  override def nogoalseqp = true
}

case object Nogoalgen extends Lemmagoal {
  def Nogoalgen : Lemmagoal = this
  override def nogoalgenp = true
}
