/*
 * Helpers that prepare sequents for SMT. They chain and conditionally apply expression
 * transformers, rewrite expressions bottom-up over a fragment of operators, variables, numbers,
 * applications, lambdas and quantifiers, and classify expressions, sequents and types as in that
 * fragment or first-order. They also build SMT lemma infos, including per-sort constructor
 * case-split axioms. The rewriter and the classifiers throw Brancherror on expression or type
 * shapes they do not list.
 */
package kiv.smt

import kiv.util.Brancherror
import kiv.expr._
import kiv.lemmabase.{Lemmainfo, Lemmainfo0, SMTlemma, Seqgoal}
import kiv.proof.{Seq, TreeConstrs}

object ToolBox {

  /**
   * Applies fs left to right, so compose(f, g)(t) is g(f(t)); with no functions it is the
   * identity.
   */
  def compose[T](fs : T => T*) : T => T = t => fs.foldLeft(t)((t, f) => f(t))

  /**
   * The predicate is tested on each argument, unlike the Boolean overload, which chooses once when
   * the function is built.
   */
  def enableIf[T](p : T => Boolean, f : T => T) : T => T = t => if (p(t)) f(t) else t

  def enableIf[T](b : Boolean, f : T => T) : T => T = if(b) f else t => t

  implicit class PartialFunctionExtensions[A](f: PartialFunction[A, A]) {
    // applies f where it is defined, identity elsewhere
    def liftId: (A => A) = a => if (f.isDefinedAt(a)) f(a) else a
  }


  /**
   * Children are rewritten first, then f is applied to the rebuilt node; bound variable lists are
   * passed through untouched.
   */
  def replaceHOL(e : Expr, f : Expr => Expr) : Expr = e match {
    case i: InstOp => f(e)
    case x: Xov => f(e)
    case Numexpr(numexpr) => f(Numexpr(replaceHOL(numexpr, f)))
    case Ap(fct, termlist) => f(Ap(replaceHOL(fct,f), termlist.map(replaceHOL(_, f))))
    case l@Lambda(vl, lambdaexpr) => f(Lambda(vl, replaceHOL(lambdaexpr, f)))
    case All(vl, fma) => f(kiv.expr.All(vl, replaceHOL(fma, f)))
    case Ex(vl, fma) => f(kiv.expr.Ex(vl, replaceHOL(fma, f)))
    case e : Expr => throw new Brancherror()
  }

  /**
   * Nodes where f is undefined are rebuilt unchanged.
   */
  def replaceHOL(e : Expr, f : PartialFunction[Expr, Expr]) : Expr = replaceHOL(e, f.liftId)

  /**
   * Program and temporal formulas give false instead of throwing; any other unlisted shape still
   * throws.
   */
  def isHOL(e : Expr) : Boolean = e match {
    case i: InstOp => true
    case x: Xov => true
    case Numexpr(numexpr) => isHOL(numexpr)
    case Ap(fct, termlist) => isHOL(fct) && termlist.forall(isHOL)
    case l@Lambda(vl, lambdaexpr) => isHOL(lambdaexpr)
    case All(vl, fma) => isHOL(fma)
    case Ex(vl, fma) => isHOL(fma)
    case Boxe(prog, fma, exceptions) => false
    case Diae(prog, fma, exceptions) => false
    case Sdiae(a, fma, exceptions) => false
    case _: Rgbox0 => false
    case _: Rgdia0 => false
    case Varprogexpr(_, _) => false
    case Alw(fma) => false
    case Ev(fma) => false
    case e : Expr => throw new Brancherror()
  }

  def isHOL(seq : Seq) : Boolean = seq.ant.forall(isHOL) && seq.suc.forall(isHOL)

  /**
   * Keeps antecedent and succedent formulas that pass isHOL, in their original order.
   */
  def filterHOL(seq : Seq) : Seq = {
    val newAnt = seq.ant.filter(isHOL)
    val newSuc = seq.suc.filter(isHOL)
    TreeConstrs.mkseq(newAnt, newSuc)
  }

  /**
   * A function type counts only when every argument type and the result type are sorts.
   */
  def isFOL(t : Type) : Boolean = t match {
    case Sorttype(_) => true
    case Funtype(typelist, typ) => typelist.forall(_.sortp) && typ.sortp
    case t: Type => throw new Brancherror()
  }

  /**
   * Applications need an operator head of first-order type, and quantifiers may bind only
   * sort-typed variables; subterms are then checked with isHOL.
   */
  def isFOL(e : Expr) : Boolean = e match {
    case i: InstOp => i.typ.polysortp
    case x: Xov => x.typ.sortp
    case Numexpr(numexpr) => isHOL(numexpr)
    case Ap(fct, termlist) => fct.instopp && isFOL(fct.typ) && termlist.forall(isHOL)
    case l@Lambda(vl, lambdaexpr) => false
    case All(vl, fma) => vl.forall(_.typ.sortp) && isHOL(fma)
    case Ex(vl, fma) => vl.forall(_.typ.sortp) && isHOL(fma)
    case Sdiae(a, fma, exceptions) => false
    case Diae(prog, fma, exceptions) => false
    case e : Expr => throw new Brancherror()
  }

  def isFOL(seq : Seq) : Boolean = seq.ant.forall(isFOL) && seq.suc.forall(isFOL)

  /**
   * Collects the type constructors of every sort occurring in a sort or function type.
   */
  def usedSorts(t : Type) : Set[TyCo] = t match {
    case Sorttype(s) => Set(s)
    case Funtype(tl, t) => tl.flatMap(usedSorts).toSet ++ usedSorts(t)
    case t: Type => throw new Brancherror()
  }

  /**
   * For a sort with constructors nil and cons(a, l), this yields the axiom ⊢ x = nil ∨ ∃ x0, x1. x
   * = cons(x0, x1), named "costrcut " plus the sort name.
   */
  def generateConstructorCutAxiom(datatype : OldDatatype) : List[Lemmainfo0] = {
    import FormulaPattern._
    datatype.sortlist.map(sort => {
      val x = new Xov('x, sort.toType, false)
      val sortConstructors = datatype.constructorlist.filter(c => c.sort == sort)
      val (constants, functions) = sortConstructors.partition(c => !c.constrop.typ.funtypep)
      val constantsPhi = constants.map(c => Eq(x, c.constrop.toInstOp))
      val functionsPhi = for(fun <- functions) yield {
        val vars = for((t, i) <- fun.constrop.typ.typelist.zipWithIndex) yield new Xov(Symbol("x"+i), t, false)
        Ex(vars, Eq(x, ExprConstrs.OpAp(fun.constrop, vars)))
      }
      val suc = FormulaFct.mkrawdisjunction(constantsPhi++functionsPhi)
      val seq = TreeConstrs.mkseq(Nil, List(suc))
      create_smt_linfo("costrcut "+ sort.sortsym.name, seq)
    })
  }

  /**
   * Starts from null_lemmainfo; a null smtinfo is stored as None.
   */
  def create_smt_linfo (name : String, seq : Seq, smtinfo : SMTInfo = null, features : List[String] = Nil) = {
    Lemmainfo.null_lemmainfo.copy(lemmaname = name,
      lemmagoal = Seqgoal(seq),
      lemmatype = SMTlemma,
      smtinfos = if(smtinfo == null)None else Some(smtinfo),
      simpfeatures = features)
  }

}
