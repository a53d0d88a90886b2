/*
 * Gives every parsed program the same family of collecting queries as expressions: each matches
 * the statement kind and recurses into sub-programs and embedded expressions in a fixed order.
 * getAllPreExprs is the base; getAllPreAnyXov, getAllPreXov and getAllPreTypes just run the
 * expression query over its list. The other queries walk the program themselves. getFreePreXovs
 * also tracks which variables let, choose and forall bind, and getAllPreProc resolves precall
 * names through a map of known procedures. Unknown statement kinds, and kinds whose guards fail,
 * raise Typeerror with the class name and location.
 */
package kiv.parser

import kiv.expr.Xov
import kiv.util.Typeerror
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._

trait PreProgExtractFct { this: PreProg =>

  /**
   * Each embedded expression is returned whole, not broken into subexpressions. Callers flatMap an
   * expression query over the result.
   */
  def getAllPreExprs : List[PreExpr] = {
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getAllPreExprs
      // The atomic statement's expression comes before those of its body.
      case p: PreAtomic => p.expr :: p.prog.getAllPreExprs
      case p: BinaryPreProg => p.prog1.getAllPreExprs ++ p.prog2.getAllPreExprs
      case p: Interleaving => p.prog1.getAllPreExprs ++ p.prog2.getAllPreExprs
      // A missing prog2 adds nothing.
      case p: PreAnyIf => p.bxp.getAllPreExprs ::: (p.prog1.getAllPreExprs ++ p.prog2.map(_.getAllPreExprs).getOrElse(Nil))
      case p: PreAnyWhile => p.bxp.getAllPreExprs ::: p.prog.getAllPreExprs
      case p: PreAnyLet => p.patvdl.getAllPreExprs ::: p.prog.getAllPreExprs
      // The optional prog2 is searched last, after the chosen variables, the condition and the
      // main program.
      case p: PreAnyChoose => p.patchoosevl.getAllPreExprs ::: p.bxp.getAllPreExprs ::: p.prog.getAllPreExprs ::: p.prog2.toList.flatMap(_.getAllPreExprs)
      case p: PreLoop => p.cxp :: p.prog.getAllPreExprs
      // Matches only with a PreVl1 variable list, a non-null bxp and a PreProg body; otherwise the
      // node reaches the Typeerror case. bxp is listed before the variables.
      case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog.isInstanceOf[PreProg] =>
        p.bxp :: (p.patforallvl.getAllPreExprs ::: p.prog.getAllPreExprs)
      case p: PreCall => p.patapl.getAllPreExprs
      case p: PrePrecall => p.apl.getAllPreExprs
      case p: PreBcall => p.patcxp :: p.patapl.getAllPreExprs
      case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs)
      case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null => (p.patassignlist1 ++ p.patassignlist2).flatMap(_.getAllPreExprs) //what to do with the negated bool var - return the variable?
      case p: PreAwait => List(p.patbxp)
      case p: PreExprprog => List(p.patfma)
      //do we need to invest more effort here and actually try to parse the annotation text?
      case p: PreAnnotated =>
        // The optional action expression comes first, then the expressions of every assertion,
        // then those of the annotated program.
        p.optaction.toList ::: p.assertions.assertionlist.flatMap(_.getAllPreExprs) ::: p.optProg.toList.flatMap(_.getAllPreExprs)
      case p: PreReturnProg =>  p.optexpr.toList.flatMap(_.getAllPreExprs)
      case p: PreTryCatch => p.prog.getAllPreExprs ++ p.ehl.getAllPreExprs
      // A thrown exception counts as an expression only when it is a concrete PreOp; a PreOpmv
      // contributes nothing.
      case p: PreThrow => p.op match {
        case op: PreOp => List(op)
        case _: PreOpmv => Nil
      }
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreExprs"), location)
    }
  }

  /**
   * These three reuse getAllPreExprs, so anything that method leaves out is left out here too.
   */
  def getAllPreAnyXov: List[PreAnyXov] = {
    getAllPreExprs.flatMap(_.getAllPreAnyXov)
  }

  def getAllPreXov: List[PreXov] = {
    getAllPreExprs flatMap(_.getAllPreXov)
  }

  def getAllPreTypes: List[PreType] = {
    getAllPreExprs.flatMap(_.getAllPreTypes)
  }

  def getFreePreXovs : List[PreXov] = {
    this.getFreePreXovs(Nil)
  }

  /**
   * Reports PreXov occurrences not bound by boundXovs or by an enclosing let, choose or forall, in
   * traversal order. Call arguments are combined with detunionmap instead of plain concatenation.
   */
  def getFreePreXovs(boundXovs: List[Xov]) : List[PreXov] = {
    // extractXovs takes a list and returns the xovs of its PreXov elements
    def extractXovs(preExprs:List[PreExpr]) = preExprs.filterType[PreXov].map(_.xov)
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getFreePreXovs(boundXovs)
      case p: PreAtomic => p.expr.getFreePreXovs(boundXovs) ::: p.prog.getFreePreXovs(boundXovs)
      case p: BinaryPreProg => p.prog1.getFreePreXovs(boundXovs) ::: p.prog2.getFreePreXovs(boundXovs)
      case p: Interleaving => p.prog1.getFreePreXovs(boundXovs) ::: p.prog2.getFreePreXovs(boundXovs)
      case p: PreAnyIf => p.bxp.getFreePreXovs(boundXovs) ::: p.prog1.getFreePreXovs(boundXovs) ::: p.prog2.map(_.getFreePreXovs(boundXovs)).getOrElse(Nil)
      case p: PreAnyWhile =>
        p.bxp.getFreePreXovs(boundXovs) ::: p.prog.getFreePreXovs(boundXovs)
      case p: PreAnyLet =>
        // For let, the initializer terms are checked against the outer boundXovs, and only the
        // body sees the declared variables as bound. Example: in a let declaring x with
        // initializer x + 1, that inner x is free unless bound outside, while an x in the body is
        // not.
        val localVars = extractXovs(p.patvdl.getAllPreExprs)
        initTermsVdl(p.patvdl).flatMap(_.getFreePreXovs(boundXovs)) ::: p.prog.getFreePreXovs(detunion_eq(boundXovs, localVars))
      case p: PreAnyChoose => {
        val localVars = extractXovs(p.patchoosevl.getAllPreExprs)
        // For choose, the condition and the main program see the chosen variables as bound, but
        // prog2 is checked with the outer boundXovs only.
        val newBoundXovs = detunion_eq(boundXovs, localVars)
        p.bxp.getFreePreXovs(newBoundXovs) ::: p.prog.getFreePreXovs(newBoundXovs) :::
        p.prog2.toList.flatMap(_.getFreePreXovs(boundXovs))
      }
      case p: PreLoop => p.prog.getFreePreXovs(boundXovs) ::: p.cxp.getFreePreXovs(boundXovs)
      // The forall variables bind in both bxp and the body, and the variable list itself is not
      // reported.
      case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog != null =>
        val localVars = extractXovs(p.patforallvl.getAllPreExprs)
        val newBoundXovs = detunion_eq(boundXovs, localVars)
        p.bxp.getFreePreXovs(newBoundXovs) ++ p.prog.getFreePreXovs(newBoundXovs)
      // Each argument expression is searched under the unchanged boundXovs.
      case p: PreCall => detunionmap((a:PreExpr)=>a.getFreePreXovs(boundXovs), p.patapl.getAllPreExprs)
      case p: PrePrecall => detunionmap((a:PreExpr)=>a.getFreePreXovs(boundXovs), p.apl.getAllPreExprs)
      case p: PreBcall => detunionmap((a:PreExpr)=>a.getFreePreXovs(boundXovs), p.patapl.getAllPreExprs) ::: p.patcxp.getFreePreXovs(boundXovs)
      case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getFreePreXovs(boundXovs))
      case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null => (p.patassignlist1 ++ p.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getFreePreXovs(boundXovs)) //what to do with the negated bool var - return the variable?
      case p: PreAwait => p.patbxp.getFreePreXovs(boundXovs)
      case p: PreExprprog => p.patfma.getFreePreXovs(boundXovs)
      //do we need to invest more effort here and actually try to parse the annotation text?
      case p: PreAnnotated =>
        p.optaction.toList.flatMap(_.getFreePreXovs(boundXovs)) ::: p.assertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getFreePreXovs(boundXovs)) ::: p.optProg.toList.flatMap(_.getFreePreXovs(boundXovs))
      // A return without an expression has no free variables.
      case p: PreReturnProg => p.optexpr.map(_.getFreePreXovs(boundXovs)).getOrElse(Nil)
      case p: PreTryCatch => p.prog.getFreePreXovs(boundXovs) ::: p.ehl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs))
      // A throw reports no free variables.
      case _:PreThrow => Nil
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown PreProg of type " + c.simpleClassName + " in PreProg.getFreePreXovs"), location)
    }
  }

  /**
   * Unlike getFreePreXovs, this query searches the variable lists of let, choose and forall as
   * well as their bodies.
   */
  def getAllPreNumint: List[PreNumint] = {
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getAllPreNumint
      case p: PreAtomic => p.expr.getAllPreNumint ::: p.prog.getAllPreNumint
      case p: BinaryPreProg => p.prog1.getAllPreNumint ::: p.prog2.getAllPreNumint
      case p: Interleaving => p.prog1.getAllPreNumint ::: p.prog2.getAllPreNumint
      case p: PreAnyIf => p.bxp.getAllPreNumint ::: p.prog1.getAllPreNumint ::: p.prog2.map(_.getAllPreNumint).getOrElse(Nil)
      case p: PreAnyWhile => p.bxp.getAllPreNumint ::: p.prog.getAllPreNumint
      case p: PreAnyLet => p.patvdl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: p.prog.getAllPreNumint
      case p: PreAnyChoose => p.patchoosevl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: p.bxp.getAllPreNumint ::: p.prog.getAllPreNumint ::: p.prog2.toList.flatMap(_.getAllPreNumint)
      case p: PreLoop => p.prog.getAllPreNumint ::: p.cxp.getAllPreNumint
      case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog != null =>
        p.patforallvl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: p.bxp.getAllPreNumint ::: p.prog.getAllPreNumint
      case p: PreCall => p.patapl.getAllPreExprs.flatMap(_.getAllPreNumint)
      case p: PrePrecall => p.apl.getAllPreExprs.flatMap(_.getAllPreNumint)
      case p: PreBcall => p.patapl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: p.patcxp.getAllPreNumint
      case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumint)
      case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null => (p.patassignlist1 ++ p.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumint) //what to do with the negated bool var - return the variable?
      case p: PreAwait => p.patbxp.getAllPreNumint
      // Here PreExprprog matches only with a non-null patfma; otherwise it ends in Typeerror.
      case p: PreExprprog if p.patfma != null => p.patfma.getAllPreNumint
      //do we need to invest more effort here and actually try to parse the annotation text?
      case p: PreAnnotated =>
        // The action, every assertion's expressions and the annotated program are all searched.
        p.optaction.toList.flatMap(_.getAllPreNumint) ::: p.assertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumint) ::: p.optProg.toList.flatMap(_.getAllPreNumint)
      case p: PreReturnProg => p.optexpr.map(_.getAllPreNumint).getOrElse(Nil)
      // The try block's PreNumint results are joined with the handler list's expressions and the
      // whole list is queried again. A PreNumint yields itself, so the try-block results pass
      // through unchanged while the handler expressions get searched.
      case p: PreTryCatch => (p.prog.getAllPreNumint ::: p.ehl.getAllPreExprs).flatMap(_.getAllPreNumint)
      case _:PreThrow => Nil
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreNumint"), location)
    }
  }

  /**
   * Mirrors getAllPreNumint case for case, collecting PreNumstring, including the combined
   * re-query for PreTryCatch.
   */
  def getAllPreNumstring: List[PreNumstring] = {
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getAllPreNumstring
      case p: PreAtomic => p.expr.getAllPreNumstring ::: p.prog.getAllPreNumstring
      case p: BinaryPreProg => p.prog1.getAllPreNumstring ::: p.prog2.getAllPreNumstring
      case p: Interleaving => p.prog1.getAllPreNumstring ::: p.prog2.getAllPreNumstring
      case p: PreAnyIf => p.bxp.getAllPreNumstring ::: p.prog1.getAllPreNumstring ::: p.prog2.map(_.getAllPreNumstring).getOrElse(Nil)
      case p: PreAnyWhile => p.bxp.getAllPreNumstring ::: p.prog.getAllPreNumstring
      case p: PreAnyLet => p.patvdl.getAllPreExprs.flatMap(_.getAllPreNumstring) ::: p.prog.getAllPreNumstring
      case p: PreAnyChoose => p.patchoosevl.getAllPreExprs.flatMap(_.getAllPreNumstring) ::: p.bxp.getAllPreNumstring ::: p.prog.getAllPreNumstring ::: p.prog2.toList.flatMap(_.getAllPreNumstring)
      case p: PreLoop => p.prog.getAllPreNumstring ::: p.cxp.getAllPreNumstring
      case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog != null =>
        p.patforallvl.getAllPreExprs.flatMap(_.getAllPreNumstring) ::: p.bxp.getAllPreNumstring ::: p.prog.getAllPreNumstring
      case p: PreCall => p.patapl.getAllPreExprs.flatMap(_.getAllPreNumstring)
      case p: PrePrecall => p.apl.getAllPreExprs.flatMap(_.getAllPreNumstring)
      case p: PreBcall => p.patapl.getAllPreExprs.flatMap(_.getAllPreNumstring) ::: p.patcxp.getAllPreNumstring
      case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumstring)
      case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null => (p.patassignlist1 ++ p.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumstring) //what to do with the negated bool var - return the variable?
      case p: PreAwait => p.patbxp.getAllPreNumstring
      case p: PreExprprog if p.patfma != null => p.patfma.getAllPreNumstring
      //do we need to invest more effort here and actually try to parse the annotation text?
      case p: PreAnnotated =>
        p.optaction.toList.flatMap(_.getAllPreNumstring) ::: p.assertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumstring) ::: p.optProg.toList.flatMap(_.getAllPreNumstring)
      case p: PreReturnProg => p.optexpr.map(_.getAllPreNumstring).getOrElse(Nil)
      case p: PreTryCatch => (p.prog.getAllPreNumstring ::: p.ehl.getAllPreExprs).flatMap(_.getAllPreNumstring)
      case _:PreThrow => Nil
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreNumstring"), location)
    }
  }

  /**
   * Unlike the literal queries, PreAnyLet and PreTryCatch call their declaration and handler
   * lists' own getAllMetaVars, and a PreProgMetaVariable yields itself.
   */
  def getAllMetaVars: List[PreMetaVariable] = {
     this match {
       case _: NullaryPreProg => Nil
       case p: UnaryPreProg => p.prog.getAllMetaVars
       case p: PreAtomic => p.expr.getAllMetaVars ::: p.prog.getAllMetaVars
       case p: BinaryPreProg => p.prog1.getAllMetaVars ::: p.prog2.getAllMetaVars
       case p: Interleaving => p.prog1.getAllMetaVars ::: p.prog2.getAllMetaVars
       case p: PreAnyIf => p.bxp.getAllMetaVars ::: p.prog1.getAllMetaVars ::: p.prog2.map(_.getAllMetaVars).getOrElse(Nil)
       case p: PreAnyWhile => p.bxp.getAllMetaVars ::: p.prog.getAllMetaVars
       case p: PreAnyLet => p.patvdl.getAllMetaVars ::: p.prog.getAllMetaVars
       case p: PreAnyChoose => p.patchoosevl.getAllPreExprs.flatMap(_.getAllMetaVars) ::: p.bxp.getAllMetaVars ::: p.prog.getAllMetaVars ::: p.prog2.toList.flatMap(_.getAllMetaVars)
       case p: PreLoop => p.prog.getAllMetaVars ::: p.cxp.getAllMetaVars
       case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog != null =>
         p.patforallvl.getAllPreExprs.flatMap(_.getAllMetaVars) ::: p.bxp.getAllMetaVars ::: p.prog.getAllMetaVars
       case p: PreCall => p.patapl.getAllPreExprs.flatMap(_.getAllMetaVars)
       case p: PrePrecall => p.apl.getAllPreExprs.flatMap(_.getAllMetaVars)
       case p: PreBcall => p.patapl.getAllPreExprs.flatMap(_.getAllMetaVars) ::: p.patcxp.getAllMetaVars
       case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars)
       case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null =>
         // ::: and :: group to the right, so the assignment's own parasgmv sits between the
         // metavariables of the first list and those of the second.
         p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars) ::: p.parasgmv :: p.patassignlist2.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars)
       case p: PreAwait => p.patbxp.getAllMetaVars
       case p: PreExprprog if p.patfma != null => p.patfma.getAllMetaVars
       //do we need to invest more effort here and actually try to parse the annotation text?
       case p: PreAnnotated =>
         p.optaction.toList.flatMap(_.getAllMetaVars) ::: p.assertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars) ::: p.optProg.toList.flatMap(_.getAllMetaVars)
       case p: PreReturnProg => p.optexpr.map(_.getAllMetaVars).getOrElse(Nil)
       case p: PreTryCatch => p.prog.getAllMetaVars ::: p.ehl.getAllMetaVars
       case _:PreThrow => Nil
       case pmv:PreProgMetaVariable => List(pmv)
       case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllMetaVars "), location)
     }
  }

  /**
   * Here PreAnyIf, PreAnyWhile and PreAnyLet search only their programs, while choose, forall,
   * loop and await conditions are searched too. PreForall has no guard in this query.
   */
  def getAllPreAnnotations: List[PreAnnotated] = {
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getAllPreAnnotations
      // The atomic expression's annotations come before the body's.
      case p: PreAtomic => p.expr.getAllPreAnnotations ++ p.prog.getAllPreAnnotations
      case p: BinaryPreProg => p.prog1.getAllPreAnnotations ++ p.prog2.getAllPreAnnotations
      case p: Interleaving => p.prog1.getAllPreAnnotations ++ p.prog2.getAllPreAnnotations
      case p: PreAnyIf => p.prog1.getAllPreAnnotations ++ p.prog2.map(_.getAllPreAnnotations).getOrElse(Nil)
      case p: PreAnyWhile => p.prog.getAllPreAnnotations
      case p: PreAnyLet => p.prog.getAllPreAnnotations
      case p: PreAnyChoose => p.bxp.getAllPreAnnotations ::: p.prog.getAllPreAnnotations ::: p.prog2.toList.flatMap(_.getAllPreAnnotations)
      case p: PreLoop => p.prog.getAllPreAnnotations ++ p.cxp.getAllPreAnnotations
      case p: PreForall => p.bxp.getAllPreAnnotations ++ p.prog.getAllPreAnnotations
      case p: PreAwait => p.patbxp.getAllPreAnnotations
      // Annotations nested in the annotated program follow the annotation itself.
      case p: PreAnnotated =>
        // the annotation itself is kept without its action and program
        new PreAnnotated(p.optlabel, None, p.assertions, None, p.lblTokens) :: p.optProg.toList.flatMap(_.getAllPreAnnotations)
      case p: PreTryCatch => p.prog.getAllPreAnnotations ++ p.ehl.getAllPreAnnotations
      case p: PreExprprog => p.patfma.getAllPreAnnotations
      // Calls, assignments, throws and returns yield no annotations here.
      case _: PreCall | _: PrePrecall | _: PreBcall | _: PreParasg1 | _: PreParasg3 | _: PreThrow | _: PreReturnProg => Nil
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreAnnotations"), location)
    }
  }

  /**
   * Same shape as getAllPreAnnotations. An annotation contributes only the returns in its program.
   */
  def getAllPreReturns: List[PreReturnProg] = {
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getAllPreReturns
      case p: PreAtomic => p.expr.getAllPreReturns ++ p.prog.getAllPreReturns
      case p: BinaryPreProg => p.prog1.getAllPreReturns ++ p.prog2.getAllPreReturns
      case p: Interleaving => p.prog1.getAllPreReturns ++ p.prog2.getAllPreReturns
      case p: PreAnyIf => p.prog1.getAllPreReturns ++ p.prog2.map(_.getAllPreReturns).getOrElse(Nil)
      case p: PreAnyWhile => p.prog.getAllPreReturns
      case p: PreAnyLet => p.prog.getAllPreReturns
      case p: PreAnyChoose => p.bxp.getAllPreReturns ::: p.prog.getAllPreReturns ::: p.prog2.toList.flatMap(_.getAllPreReturns)
      case p: PreLoop => p.prog.getAllPreReturns ++ p.cxp.getAllPreReturns
      case p: PreForall => p.bxp.getAllPreReturns ++ p.prog.getAllPreReturns
      case p: PreAwait => p.patbxp.getAllPreReturns
      case p: PreAnnotated => p.optProg.toList.flatMap(_.getAllPreReturns)
      // A return yields itself, and its optional expression is not searched.
      case p: PreReturnProg => List(p)
      case p: PreTryCatch => p.prog.getAllPreReturns ++ p.ehl.getAllPreReturns
      case p: PreExprprog => p.patfma.getAllPreReturns
      case _: PreCall | _: PrePrecall | _: PreBcall | _: PreParasg1 | _: PreParasg3 | _: PreThrow => Nil
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreReturns"), location)
    }
  }

  /**
   * Collects operators from every embedded expression, including the variable lists of let, choose
   * and forall, plus the PreOp of a throw.
   */
  def getAllPreOp: List[PreOp] = {
    this match {
      case _: NullaryPreProg => Nil
      case p: UnaryPreProg => p.prog.getAllPreOp
      case p: PreAtomic => p.expr.getAllPreOp ::: p.prog.getAllPreOp
      case p: BinaryPreProg => p.prog1.getAllPreOp ::: p.prog2.getAllPreOp
      case p: Interleaving => p.prog1.getAllPreOp ::: p.prog2.getAllPreOp
      case p: PreAnyIf => p.bxp.getAllPreOp ::: p.prog1.getAllPreOp ::: p.prog2.map(_.getAllPreOp).getOrElse(Nil)
      case p: PreAnyWhile => p.bxp.getAllPreOp ::: p.prog.getAllPreOp
      case p: PreAnyLet => p.patvdl.getAllPreExprs.flatMap(_.getAllPreOp) ::: p.prog.getAllPreOp
      case p: PreAnyChoose => p.patchoosevl.getAllPreExprs.flatMap(_.getAllPreOp) ::: p.bxp.getAllPreOp ::: p.prog.getAllPreOp ::: p.prog2.toList.flatMap(_.getAllPreOp)
      case p: PreLoop => p.prog.getAllPreOp ::: p.cxp.getAllPreOp
      case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog != null =>
        p.patforallvl.getAllPreExprs.flatMap(_.getAllPreOp) ::: p.bxp.getAllPreOp ::: p.prog.getAllPreOp
      case p: PreCall => p.patapl.getAllPreExprs.flatMap(_.getAllPreOp)
      case p: PrePrecall => p.apl.getAllPreExprs.flatMap(_.getAllPreOp)
      case p: PreBcall => p.patapl.getAllPreExprs.flatMap(_.getAllPreOp) ::: p.patcxp.getAllPreOp
      case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreOp)
      case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null => (p.patassignlist1 ++ p.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreOp)
      case p: PreAwait => p.patbxp.getAllPreOp
      case p: PreExprprog if p.patfma != null => p.patfma.getAllPreOp
      case p: PreAnnotated =>
        p.optaction.toList.flatMap(_.getAllPreOp) ::: p.assertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreOp) ::: p.optProg.toList.flatMap(_.getAllPreOp)
      case p: PreReturnProg => p.optexpr.map(_.getAllPreOp).getOrElse(Nil)
      // Uses the same joined re-query as getAllPreNumint: a PreOp yields itself, so the try
      // block's operators pass through while the handler expressions are searched.
      case p: PreTryCatch => (p.prog.getAllPreOp ::: p.ehl.getAllPreExprs).flatMap(_.getAllPreOp)
      case p: PreThrow => p.op match {
        case op: PreOp => List(op)
        case _: PreOpmv => Nil
      }
      case _:PreProgMetaVariable => Nil
      case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreOp"), location)
    }
  }

  /**
   * Return all possible prereferences
   */
  def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]): List[PreProc] = {
     // Calls and bcalls already carry their proc. For them, only the value parameters, plus patcxp
     // for a bcall, are searched further.
     this match {
         case _: NullaryPreProg => Nil
         // The called proc comes first, then references found in the value parameters. With a null
         // patapl the node skips this case and is tried against the later ones.
         case p: PreCall if p.patapl != null => p.proc :: p.patapl.avalueparams.flatMap(_.getAllPreProc(knownProcs))
         case p: PrePrecall if p.procsym != null && p.apl != null =>
           // The symbol's name is looked up in knownProcs. A hit becomes a new PreProc built with
           // the symbol's location and true, placed after the parameters' references. An unknown
           // name adds nothing.
           p.apl.avalueparams.flatMap(_.getAllPreProc(knownProcs)) ::: knownProcs.get(p.procsym.sym.name).map(new PreProc(_, p.procsym.loc, true)).toList
         case p: PreBcall if p.patapl != null =>
           p.proc :: (p.patapl.avalueparams.flatMap(_.getAllPreProc(knownProcs)) ::: p.patcxp.getAllPreProc(knownProcs))
         case p: UnaryPreProg => p.prog.getAllPreProc(knownProcs)
         case p: PreAtomic => p.expr.getAllPreProc(knownProcs) ++ p.prog.getAllPreProc(knownProcs)
         case p: BinaryPreProg => p.prog1.getAllPreProc(knownProcs) ++ p.prog2.getAllPreProc(knownProcs)
         case p: Interleaving => p.prog1.getAllPreProc(knownProcs) ++ p.prog2.getAllPreProc(knownProcs)
         case p: PreAnyIf => p.bxp.getAllPreProc(knownProcs) ++ p.prog1.getAllPreProc(knownProcs) ++ p.prog2.map(_.getAllPreProc(knownProcs)).getOrElse(Nil)
         case p: PreAnyWhile => p.bxp.getAllPreProc(knownProcs) ++ p.prog.getAllPreProc(knownProcs)
         // Only the initializer terms of the declarations are searched, not the declared
         // variables.
         case p: PreAnyLet => initTermsVdl(p.patvdl).flatMap(_.getAllPreProc(knownProcs)) ::: p.prog.getAllPreProc(knownProcs)
         case p: PreAnyChoose => p.patchoosevl.getAllPreExprs.flatMap(_.getAllPreProc(knownProcs)) ::: p.bxp.getAllPreProc(knownProcs) ::: p.prog.getAllPreProc(knownProcs) ::: p.prog2.toList.flatMap(_.getAllPreProc(knownProcs))
         case p: PreLoop => (p.cxp.getAllPreProc(knownProcs) ++ p.prog.getAllPreProc(knownProcs))
         // The guard matches the other forall cases; a forall failing it ends in Typeerror.
         case p: PreForall if p.patforallvl.isInstanceOf[PreVl1] && p.bxp != null && p.prog != null =>
           (p.patforallvl.getAllPreExprs.flatMap(_.getAllPreProc(knownProcs)) ++ p.bxp.getAllPreProc(knownProcs) ++ p.prog.getAllPreProc(knownProcs))
         case p: PreParasg1 if p.patassignlist1 != null => p.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(knownProcs))
         case p: PreParasg3 if p.patassignlist1 != null && p.patassignlist2 != null => (p.patassignlist1 ++ p.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(knownProcs))
         case p: PreAwait => p.patbxp.getAllPreProc(knownProcs)
         case p: PreExprprog => p.patfma.getAllPreProc(knownProcs)
         //do we need to invest more effort here and actually try to parse the annotation text?
         case p: PreAnnotated =>
           // The action, the assertions and the annotated program are searched in that order.
           p.optaction.toList.flatMap(_.getAllPreProc(knownProcs)) ++ p.assertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(knownProcs)) ++ p.optProg.toList.flatMap(_.getAllPreProc(knownProcs))
         case p: PreReturnProg => p.optexpr.map(_.getAllPreProc(knownProcs)).getOrElse(Nil)
         case p: PreTryCatch => p.prog.getAllPreProc(knownProcs) ++ p.ehl.getAllPreProc(knownProcs)
         case _:PreThrow => Nil
         case _:PreProgMetaVariable => Nil
         case c => throw Typeerror(List("Unknown preprog of type " + c.simpleClassName + " in PreProg.getAllPreProc"), location)
     }
  }

  /**
   * The initializer terms of PreVardecl, in order. PreRvardecl entries and a
   * variable-declaration metavariable contribute nothing.
   */
  private def initTermsVdl(vdl: PreVdl): List[PrePExpr] = {
    def termsFromVdecl(vdecl: PreVdecl): List[PrePExpr] = vdecl match {
      case p: PreVardecl => List(p.patterm)
      case _: PreRvardecl => Nil
    }
    // Used for let by getFreePreXovs and getAllPreProc, which keeps the declared variables out of
    // those searches. Example: a PreVdl3 whose lists hold PreVardecls with terms 1 and z gives [1,
    // z].
    vdl match {
      case _: PreVdlmv => Nil
      case v: PreVdl1 => v.patvdecllist1.flatMap(termsFromVdecl)
      case v: PreVdl3 => v.patvdecllist1.flatMap(termsFromVdecl) ::: v.patvdecllist2.flatMap(termsFromVdecl)
    }
  }
}
