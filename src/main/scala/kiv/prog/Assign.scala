package kiv.prog

import kiv.latex.LatexSequentAssign
import kiv.expr._
import kiv.printer._
import kiv.util._

import kiv.spec._
import kiv.rule.EquationAssign
import kiv.dataasm.checkGhostcodeAssign
import kiv.dataasm.refinement._
import kiv.signature.CurrentsigAssign

/*X Assignment $x := t$ or choose assignment $x := \chosen z. \phi$.
\begin{ldata}[$\List{x}$ a list of program variables, $t$ a term with $FV (t)\ieq\List{x}$,
and $\phi$ a formula with $FV(\chosen z.\phi)\ieq\List{x}$.]
\tupel{\admall{x}{}} (as a data type, assignments for lists of variables would be defined here,
\ie assignments to a list of variables were subtypes of \classcon{assign})
\subasg{x}{t} and \casg{x}{t} with $x\mbox{''}\not\in\vek{x}$
\end{ldata}
Convention: $v$ denotes a program- or logical variable, $x$ a {\em program variable}.
For upward compatibility, the present version only allows assignments to individual program variables.
*/
sealed abstract class Assign extends KivType with AllvarsAssign with BoundAssign with RemnumexprAssign with ACImatchAssign with EqualmodACAssign with EqualmodRenAssign with VarsAssign with
CurrentsigAssign with AcmatchAssign with TypeSubstAssign with ApplyMorphismAssign with ApplyMappingAssign with
PrecalltocallAssign with DetermAssign with LegalpAssign with CallstoChooseAssign with DLTLprogpAssign
with InstAssign with SubstReplAssign with SubstTermAssign with FunctAssign with FreeAssignOld with FreeAssign with
EquationAssign with rmghostAssign with DefOpArgsAssign with VariablesAssign with checkGhostcodeAssign with LatexSequentAssign
with DeterminizeAssign with LinearizeAssign {
  // Asg and Casg each override only their own predicate, so at most one of these is true for them.
  def asgp: Boolean = false
  def casgp: Boolean = false
  def rasgp: Boolean = false
  // These accessors throw a Typeerror naming the concrete class unless overridden: Asg overrides
  // vari and term, Casg overrides vari and chooseterm, so test asgp or casgp before calling.
  def term: PExpr = throw Typeerror(List(this.simpleClassName + ".term undefined"))
  def termAsExpr: Expr = throw Typeerror(List(this.simpleClassName + ".termAsExpr undefined"))
  def chooseterm: Expr = throw Typeerror(List(this.simpleClassName + ".chooseterm undefined"))
  def vari: Xov = throw Typeerror(List(this.simpleClassName + ".vari undefined"))
  // Rasg has no right-hand term and yields None.
  def optassignterm: Option[PExpr] =
    this match {
      case x : Asg => Some(x.term)
      case x : Casg => Some(x.chooseterm)
      case _ : Rasg => None
    }
}

case class Asg(override val vari: Xov, override val term: PExpr)
     extends Assign {
  override def asgp = true
  override def termAsExpr : Expr =
    // A right-hand side for which exprp is false is rejected with a Typeerror; Casg's version
    // never throws.
    if (term.exprp) term.asInstanceOf[Expr]
    else throw Typeerror("right hand side of assignment which is not an expression not supported")

    override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_asg(container,pos,this)
}

case class Casg(override val vari: Xov, override val chooseterm: Expr)
     extends Assign {
  override def casgp = true
  override def termAsExpr : Expr = chooseterm

  override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_casg(container,pos,this)

}

/**
 * Random assignment x := ?: vari gets an arbitrary value.
 */
case class Rasg(override val vari: Xov)
     extends Assign {
  override def rasgp = true

  override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_rasg(container,pos,this)
}
