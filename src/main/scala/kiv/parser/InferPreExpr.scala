/*
 * Infers types for parsed pre-expressions, pre-programs and assertions by passing an environment
 * and a list of alternative substitutions through every node. Each substitution maps PreSysTyOv
 * type variables to PreTypes and stands for one reading of overloaded symbols and literals. Each
 * constraint is applied with unify through Primitive.mapremove, so the list shrinks to the
 * readings that still fit; when it becomes empty, a Parsererror is thrown that prints the expected
 * and given types. inferPExpr dispatches to inferProg, inferPAp or inferExpr, and the application
 * and call helpers build function types from their argument types and unify them with the callee's
 * type. The entry points at the end start from an empty environment and a single empty
 * substitution.
 */
package kiv.parser

import kiv.printer.Prettyprint._
import kiv.expr._
import kiv.parser.PreSysTyOv.preupdtype
import kiv.parser.PreSysTyOv.preseltype
import kiv.parser.Unification.unify
import kiv.parser.ApplySubstitution.applySubstRecursive
import kiv.prog._
import kiv.signature._
import kiv.util._
import kiv.util.ScalaExtensions._

/**
 * The self type gives this code access to the parser side, for example parser_sig and
 * Parse.scalaparse in the outfix branch of inferPAp and inferAp.
 */
trait InferPreExpr
{ this: ParserActions with Parse =>
  //type aliases for convenience
  type Env = Map[Symbol, PreType]
  /**
   * One map per surviving reading. List(Map()) means one reading with no bindings yet, and Nil
   * means no reading fits, which every checking step turns into an error.
   */
  type Substs = List[Map[PreSysTyOv, PreType]]
  //types for convenience
  val unitPreType: PreType = GlobalSig.unit_type.typetopretype
  val boolPreType: PreType = GlobalSig.bool_type.typetopretype
  /**
   * Type that loop counts and the bound of a bounded call must unify with.
   */
  val natPreType: PreType = GlobalSig.nat_type.typetopretype

  /**
   * Returns no type, because assertions only constrain the formulas and terms they contain. Every
   * formula-like part goes through the same pattern: infer it, narrow the readings to those where
   * it unifies with bool, and throw if none remain.
   */
  def inferAssertion(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preassertion: PreAssertion): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = {
    preassertion match {
      // Call assertions carry nothing to check, so env and readings pass through unchanged.
      case _: PreSkipCallassert | _: PreCallassert => (env, substList)
      // The substitution terms are inferred, then the optional follow-up assertion, then the
      // substitution terms again on the readings left after the follow-up.
      case PreApplyContractassert(_, _, _, _, subst, followupassert, _) =>
        val (newEnv0, newSubstList0) = inferSubst(env, substList, subst)
        val (newEnv01, newSubstList01) = followupassert match {
          case Some(fua) => inferAssertion(newEnv0, newSubstList0, fua)
          case _ => (newEnv0, newSubstList0)
        }
        inferSubst(newEnv01, newSubstList01, subst)
      case PreInvassert(_, invariant, exceptions, wfbound, _) =>
        val (newEnv, newSubstList, newTy) = inferExpr(env, substList, invariant)
        // Keeps only the readings in which the invariant can be bool, e.g. an invariant of type
        // nat in every reading leaves Nil and triggers the error below.
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, boolPreType), newSubstList)
        if (newSubstList2.isEmpty) throw Typeinfererror(invariant, "", List(boolPreType), newSubstList, newTy)
        else {
          // Exception specifications are checked after the invariant, so they see the readings the
          // invariant already narrowed.
          val (newEnv2, newSubstList3) = inferExceptionSpecification(newEnv, newSubstList2, exceptions)
          // The well-founded bound is optional and is not constrained to any type; its inferred
          // type is dropped, and without a bound the fold default passes env and readings through.
          val (newEnv3, newSubstList4, _) = wfbound.fold((newEnv2, newSubstList3, newTy))(inferExpr(newEnv2, newSubstList3, _))
          (newEnv3, newSubstList4)
        }
      // Same checks as the invariant case above: bool invariant, then exception specifications,
      // then an unconstrained bound.
      case PreAssumeInvassert(_, invariant, exceptions, wfbound, _) =>
        val (newEnv, newSubstList, newTy) = inferExpr(env, substList, invariant)
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, boolPreType), newSubstList)
        if (newSubstList2.isEmpty) throw Typeinfererror(invariant, "", List(boolPreType), newSubstList, newTy)
        else {
          val (newEnv2, newSubstList3) = inferExceptionSpecification(newEnv, newSubstList2, exceptions)
          val (newEnv3, newSubstList4, _) = wfbound.fold((newEnv2, newSubstList3, newTy))(inferExpr(newEnv2, newSubstList3, _))
          (newEnv3, newSubstList4)
        }
      // The bound is inferred only to register its variables and overload choices; no type is
      // imposed.
      case PreWfassert(_, wfbound, _) =>
        val (newEnv1, newSubstList1, _) = inferExpr(env, substList, wfbound)
        (newEnv1, newSubstList1)
      // Like the well-founded bound, the structural bound is inferred without a type constraint.
      case PreStructassert(_, structbound, _) =>
        val (newEnv1, newSubstList1, _) = inferExpr(env, substList, structbound)
        (newEnv1, newSubstList1)
      // Cut formulas must be boolean; the next four cases apply the same check to their formulas.
      case PreCutassert(_, cutfma, _) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty) throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        else (newEnv1, newSubstList2)
      case PreGenCutassert(_, cutfma, _) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty) throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        else (newEnv1, newSubstList2)
      case PreEstablishassert(_, cutfma, _) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty) throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        else (newEnv1, newSubstList2)
      case PreAssumeassert(_, cutfma, _) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty) throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        else (newEnv1, newSubstList2)
      case PreWeakAssumeassert(_, cutfma, _) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty) throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        else (newEnv1, newSubstList2)

    }
  }

  /**
   * Infers each term of the substitution left to right and passes the narrowed env and readings
   * on. No type is required of any term, and no two terms are unified with each other.
   */
  def inferSubst(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], presubst: PreSubstlist):
  (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = {
    presubst match {
      // PreSubstlist is the only case, so the match always takes this branch.
      case substlist: PreSubstlist =>
        val pterms = substlist.terms
        var (newEnv, newSubstList) = (env, substList)
        var tyList: List[PreType] = Nil
        for (pterm <- pterms) {
          val (newEnv2, newSubstList2, newTy) = inferExpr(newEnv, newSubstList, pterm)
          newEnv = newEnv2
          newSubstList = newSubstList2
          tyList = newTy :: tyList
        }
        (newEnv, newSubstList)
    }
  }

  /**
   * Folds over the specifications in order; an empty list returns env and readings unchanged. An
   * op specification first adds the readings of its op, then requires its formula to be bool.
   */
  def inferExceptionSpecification(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], exceptions: List[PreExceptionSpecification]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = {
    exceptions.foldLeft(env, substList){case ((incrementalEnv, incrementalSubst), exception) =>
      exception match{
        case PreOpExceptionSpecification(op, preFma) =>
          val (newEnv2, newSubstList2) = inferOpOrOpmv(incrementalEnv, incrementalSubst, op)
          inferFormula(newEnv2, newSubstList2, preFma)
        case PreDefaultExceptionSpecification(preFma) =>
          inferFormula(incrementalEnv, incrementalSubst, preFma)
      }
    }
  }

  /**
   * Returns the types in the order of the input, because each type is appended. Every expression
   * sees the readings narrowed by the ones before it.
   */
  def inferExprs(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preexprs: List[PreExpr]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], List[PreType]) = {
    preexprs.foldLeft(env, substList, List[PreType]()){case ((env0, substList0, pretys), preexpr) =>
      val (newEnv, newSubstList, ty) = inferExpr(env0, substList0, preexpr)
      (newEnv, newSubstList, pretys :+ ty)
    }
  }

  /**
   * Each formula must be bool; the first one that fits no reading throws and stops the fold.
   */
  def inferFormulas(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preexprs: List[PreExpr]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) =
    preexprs.foldLeft(env, substList){case ((env0, substList0), preexpr) =>
      val (newEnv, newSubstList) = inferFormula(env0, substList0, preexpr)
      (newEnv, newSubstList)
    }

  /**
   * Same as inferExprs, but for program expressions, which may contain procedure calls resolved
   * through precalls.
   */
  def inferPExprs(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preexprs: List[PrePExpr], precalls: Map[Symbol, Either[PreType, ProcType]]):  (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], List[PreType]) =
    preexprs.foldLeft(env, substList,  List[PreType]()){case ((env0, substList0, pretys), preexpr) =>
      val (newEnv, newSubstList, ty) = inferPExpr(env0, substList0, preexpr, precalls)
      (newEnv, newSubstList, pretys :+ ty)
    }

  /**
   * Dispatches on the kind of program expression. PrePAp is tried first, so it never reaches the
   * generic cases below it.
   */
  def inferPExpr(env: Env, substList:Substs, prepexpr: PrePExpr, precalls: Map[Symbol, Either[PreType, ProcType]]): (Env, Substs, PreType) =
    prepexpr match {
      case PrePAp(pfct, ptermlist) =>
        inferPAp(env, substList, pfct, ptermlist, None, precalls)
      case preExpr:PreExpr => inferExpr(env, substList, preExpr)
      case preProg: PreProg => inferProg(env, substList, preProg, precalls.map{case (key, value) => (key, value)})
    }

  /**
   * Infers the expression, then keeps only the readings in which its type unifies with ty. It
   * returns no type because the caller already knows it is ty. If no reading is left, the error
   * shows ty as the expected type.
   */
  def inferPExprOfType(env: Env, substList:Substs, pe:PrePExpr, precalls: Map[Symbol, Either[PreType, ProcType]], ty:PreType): (Env, Substs) = {
    val (newEnv, newSubstList, newTy) = inferPExpr(env, substList, pe, precalls)
    val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, ty), newSubstList)
    if (newSubstList2.isEmpty) throw Typeinfererror(pe, "", List(ty), newSubstList, newTy)
    (newEnv, newSubstList2)
  }

  /**
   * Statements get unit. Program forms that yield a value (if, try, match, let, loop, calls,
   * return) get the type of the part that produces that value.
   */
  def inferProg(env: Env, substList: Substs, preprog: PreProg, precalls: Map[Symbol, Either[PreType, ProcType]]): (Env, Substs, PreType) = preprog match {
    // Nullary programs have no sub-terms, so they are unit without further checks.
    case _: NullaryPreProg => (env, substList, unitPreType)
    // The repeated body must be a statement.
    case PrePstar(prog, _) =>
      val (newEnv, newSubstList) = inferPExprOfType(env, substList, prog, precalls, unitPreType)
      (newEnv, newSubstList, unitPreType)
    // The result is the type of the guarded program; nothing else in the node is checked here.
    case pprog: PreWhen =>
      inferPExpr(env, substList, pprog.prog, precalls)
    // The first part must be unit and the sequence has the type of the second, so the value of a
    // sequence comes from its last part.
    case pcomp: PreComp =>
      val (newEnv1, newSubstList2) = inferPExprOfType(env, substList, pcomp.prog1, precalls, unitPreType)
      val (newEnv3, newSubstList3, typ3) = inferPExpr(newEnv1, newSubstList2, pcomp.prog2, precalls)
      (newEnv3, newSubstList3, typ3)
    // Reached for binary programs that are not PreComp. Both parts must share a type, taken from
    // prog1.
    case prog: BinaryPreProg =>
      val (newEnv1, newSubstList1, typ1) = inferPExpr(env, substList, prog.prog1, precalls)
      val (newEnv2, newSubstList3) = inferPExprOfType(newEnv1, newSubstList1, prog.prog2, precalls, typ1)
      (newEnv2, newSubstList3, typ1)
    // Both labels must be bool and both interleaved programs unit. The order label1, prog1,
    // label2, prog2 decides which readings each part sees.
    case interleaving: Interleaving =>
      val (newEnv1, newSubstList2) = inferFormula(env, substList, interleaving.label1)
      val (newEnv2, newSubstList4) = inferPExprOfType(newEnv1, newSubstList2, interleaving.prog1, precalls, unitPreType)
      val (newEnv3, newSubstList6) = inferFormula(newEnv2, newSubstList4, interleaving.label2)
      val (newEnv4, newSubstList8) = inferPExprOfType(newEnv3, newSubstList6, interleaving.prog2, precalls, unitPreType)
      (newEnv4, newSubstList8, unitPreType)
    // The condition must be bool. The else branch must have the then branch's type, and without an
    // else branch the if has the then branch's type.
    case pai: PreAnyIf =>
      val (newEnv, newSubstList2) = inferPExprOfType(env, substList, pai.bxp, precalls, boolPreType)
      val (newEnv2, newSubstList3, typ1) = inferPExpr(newEnv, newSubstList2, pai.prog1, precalls)
      pai.prog2 match{
        case None =>  (newEnv2, newSubstList3, typ1)
        case Some(p2) =>
          val (newEnv3, newSubstList4) = inferPExprOfType(newEnv2, newSubstList3, p2, precalls, typ1)
          (newEnv3, newSubstList4, typ1)
      }
    case ptc: PreTryCatch =>
      // Only a PreEhl1 list contributes handlers; any other handler list is treated as having
      // none.
      val handlers = ptc.ehl match{
        case PreEhl1(hl) => hl
        case _ => List()
      }
      val (newEnv1, newSubstList1, typ1) = inferPExpr(env, substList, ptc.prog, precalls)
      val (finalEnv1, finalSubstList1) =
      // Every handler must have the type of the protected program. An op handler first adds the
      // readings of its op, so the handler body sees them.
      handlers.foldLeft(newEnv1, newSubstList1){case ((incrementalEnv, incrementalSubst), handler) =>
        handler match{
          case PreOpHandler(op, prog, _) =>
            val (newEnv2, newSubstList2) = inferOpOrOpmv(incrementalEnv, incrementalSubst, op)
            inferPExprOfType(newEnv2, newSubstList2, prog, precalls, typ1)
          case PreDefaultHandler(prog, _) =>
            inferPExprOfType(incrementalEnv, incrementalSubst, prog, precalls, typ1)
        }
      }
      (finalEnv1, finalSubstList1, typ1)
    // The scrutinee is inferred first and its type is kept. Every pattern must unify with it, and
    // every case body must unify with the first body's type, which is also the type of the match.
    // The first case is taken with head, so the match needs at least one case.
    case pmp: PreMatchProg =>
      val (envMatchVar, substListMatchVar, typMatchVar) = inferPExpr(env, substList, pmp.matchvar, precalls)
      val firstMatchCase = pmp.matchcases.head
      val (envFirstPat, substListFirstPat) = inferPExprOfType(envMatchVar, substListMatchVar, firstMatchCase.matchPat, precalls, typMatchVar)
      val (envFirstCase, substListFirstCase, typFirstProg) = inferPExpr(envFirstPat, substListFirstPat, firstMatchCase.prog, precalls)

      val (finalEnv1, finalSubstList1) =
      pmp.matchcases.tail.foldLeft(envFirstCase, substListFirstCase){case ((incrementalEnv, incrementalSubst), matchcase) =>
        val (envPat, substListPat) = inferPExprOfType(incrementalEnv, incrementalSubst, matchcase.matchPat, precalls, typMatchVar)
        inferPExprOfType(envPat, substListPat, matchcase.prog, precalls, typFirstProg)
      }
      (finalEnv1, finalSubstList1, typFirstProg)
    // A throw never returns normally, so its type is a fresh type variable that unifies with
    // whatever the context needs. The variable is stored on the node as well as returned.
    case pt @ PreThrow(op, _) =>
      val (newEnv, newSubstList) = inferOpOrOpmv(env, substList, op)
      val anyTy = PreSysTyOv.generateNextPreSysTyOv()
      pt.systyov = anyTy
      (newEnv, newSubstList, anyTy)
    // Same rule for every loop kind matched here: bool condition, unit body, unit result.
    case paw: PreAnyWhile =>
      val (newEnv, newSubstList2) = inferPExprOfType(env, substList, paw.bxp, precalls, boolPreType)
      val (newEnv3, newSubstList4) = inferPExprOfType(newEnv, newSubstList2, paw.prog, precalls, unitPreType)
      (newEnv3, newSubstList4, unitPreType)
    // Each assignment is inferred in order on the readings left by the previous one; the whole
    // assignment is unit.
    case PreParasg1(asgs) =>
      val (newEnv, newSubstList) =
        asgs.foldLeft((env, substList))((tup, asg) => inferAssign(tup._1, tup._2, asg, precalls))
      (newEnv, newSubstList, unitPreType)
    // The two assignment lists are checked as one list, first then second; the middle part is not
    // inspected.
    case PreParasg3(asgs1, _, asgs2) =>
      val (newEnv, newSubstList) =
        (asgs1 ::: asgs2).foldLeft((env, substList))((tup, asg) => inferAssign(tup._1, tup._2, asg, precalls))
      (newEnv, newSubstList, unitPreType)
    // Assignment and program metavariables are unit without any check.
    case _: PreParasgmv | _: PreProgmv => (env, substList, unitPreType)
    // The iteration count must be nat, and it is checked before the body. The loop has the body's
    // type, e.g. a loop whose body ends in a bool expression is bool.
    case PreLoop(_, prog, _, expr) =>
      val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, expr)
      val newSubstList2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy1, natPreType), newSubstList1)
      if (newSubstList2.isEmpty) throw Typeinfererror(expr, "", List(natPreType), newSubstList1, newTy1)
      else {
        val (newEnv3, newSubstList3, tp) = inferPExpr(newEnv1, newSubstList2, prog, precalls)
        (newEnv3, newSubstList3, tp)
      }

    // Only calls with a resolved procedure are handled here. The procedure's own symbol, location,
    // type and toplevel flag go to inferCall.
    case call: PreCall if call.proc != null =>
      inferCall(env, substList, call.proc.proc.procsym, call.proc._loc, call.proc.proc.proctype, call.patapl, precalls, preprog, call.proc.toplevel)
    // Same as the call case, but the bounding expression is passed on, and inferBCall also checks
    // it.
    case bcall: PreBcall if bcall.proc != null =>
      inferBCall(env, substList, bcall.proc.proc.procsym, bcall.proc._loc, bcall.proc.proc.proctype, bcall.patapl, bcall.patcxp, precalls, preprog, bcall.proc.toplevel)

    // The chosen variables are inferred only to register them in env, the condition must be bool,
    // and the optional alternative program must match the main program's type, which is also the
    // result.
    case choose: PreAnyChoose =>
      val xovlist = xovlistOfVl(choose.patchoosevl)
      val (newEnv, newSubstList) = xovlist.foldLeft((env, substList)){ (tup, x) =>
        val (tempEnv, tempSubsts, _) = inferExpr(tup._1, tup._2, x)
        (tempEnv, tempSubsts)
      }
      val (newEnv2, newSubstList3) = inferFormula(newEnv, newSubstList, choose.bxp)
      val (newEnv3, newSubstList4, typ1) = inferPExpr(newEnv2, newSubstList3, choose.prog, precalls)

      choose.prog2 match {
        case Some(p2) =>
          val (newEnv5, newSubstList5) = inferPExprOfType(newEnv3, newSubstList4, p2, precalls, typ1)
          (newEnv5, newSubstList5, typ1)
        case None => (newEnv3, newSubstList4, typ1)
      }

    // The bound variables are registered, the guard must be bool and the body unit, so the whole
    // forall program is a statement.
    case PreForall(_, vl, _, expr, _, prog, _) =>
      val xovlist = xovlistOfVl(vl)
      val (newEnv, newSubstList) = xovlist.foldLeft((env, substList)){ (tup, x) =>
        val (tempEnv, tempSubsts, _) = inferExpr(tup._1, tup._2, x)
        (tempEnv, tempSubsts)
      }
      val (newEnv2, newSubstList3) = inferFormula(newEnv, newSubstList, expr)
      val (newEnv3, newSubstList4) = inferPExprOfType(newEnv2, newSubstList3, prog, precalls, unitPreType)
      (newEnv3, newSubstList4, unitPreType)
    // Declarations are processed in order, so a later initialiser sees the readings and env
    // entries created by earlier ones. The let has the type of its body.
    case let: PreAnyLet =>
      val vdlist = vdecllistOfVdl(let.patvdl)
      var (newEnv, newSubstList) = (env, substList)
      for (vd <- vdlist) {
        vd match{
          case PreVardecl(xov, expr) =>
            val (newEnv2, newSubstList2, newTy2) = inferPExpr(newEnv, newSubstList, xov, precalls)
            val (newEnv3, newSubstList3, newTy3) = inferPExpr(newEnv2, newSubstList2, expr, precalls)
            // The declared variable and its initial value must share a type in at least one
            // reading; e.g. a nat variable initialised with a bool expression leaves Nil.
            val newSubstList4 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy2, newTy3), newSubstList3)
            if (newSubstList4.isEmpty)
              // The message lists, for each side, its type under every current reading, without
              // duplicates.
              throw Parsererror(List(lformat("Type Error in let: No common type for ~A (possible types: ~{~A~^; ~}) and ~A (possible types: ~{~A~^; ~})",
                make_printable(xov),
                newSubstList3.map(subst => applySubstRecursive(newTy2, subst).pp_pretype).distinct,
                make_printable(expr),
                newSubstList3.map(subst => applySubstRecursive(newTy3, subst).pp_pretype).distinct)),
                xov.location)
            newEnv = newEnv3
            newSubstList = newSubstList4
          // A declaration of this kind has no initial value, so only its variable is registered.
          case rvardecl: PreRvardecl =>
            val (newEnv2, newSubstList2, _) = inferPExpr(newEnv, newSubstList, rvardecl.patvar, precalls)
            newEnv = newEnv2
            newSubstList = newSubstList2
        }
      }
      inferPExpr(newEnv, newSubstList, let.prog, precalls)

    // The condition must be bool; the atomic block has the type of its body.
    case PreAtomic(_, _, expr, prog) =>
      val (newEnv, newSubst) = inferFormula(env, substList, expr)
      inferPExpr(newEnv, newSubst, prog, precalls)
    // Await only waits on a bool condition and yields unit.
    case w:PreAwait =>
      val (newEnv, newSubst) = inferFormula(env, substList, w.patbxp)
      (newEnv, newSubst, unitPreType)

    // The wrapped formula must be bool, and the program is a statement.
    case PreExprprog(_, patfma, _) =>
      val (newEnv, newSubst) = inferFormula(env, substList, patfma)
      (newEnv, newSubst, unitPreType)
    // What is done depends on what precalls holds for the called name. An unknown name has its
    // arguments inferred without constraints and yields unit. A known result type has the
    // arguments inferred the same way and yields that type. A full ProcType gets the complete
    // check in inferCall, with toplevel set to true.
    case PrePrecall(procsym, preapl) =>
      precalls.get(procsym.sym) match {
        case None =>
          val (newEnv1, newsubstList1) =
            (preapl.avalueparams ::: preapl.avarparams ::: preapl.aoutparams).foldLeft((env, substList)){ (tup, preexpr) =>
              val (newenv, newsubstlist, _) = inferPExpr(tup._1, tup._2, preexpr, precalls)
              (newenv, newsubstlist)
            }
          (newEnv1, newsubstList1, unitPreType)
        case Some(Left(kivtype)) =>
          val (newEnv1, newsubstList1) =
            (preapl.avalueparams ::: preapl.avarparams ::: preapl.aoutparams).foldLeft((env, substList)){ (tup, preexpr) =>
              val (newenv, newsubstlist, _) = inferPExpr(tup._1, tup._2, preexpr, precalls)
              (newenv, newsubstlist)
            }
          (newEnv1, newsubstList1, kivtype)
        case Some(Right(proctype)) =>
          inferCall(env, substList, procsym.sym, procsym.loc, proctype, preapl, precalls, preprog, true)
      }

    // Handled only when an assertion list is present. The optional action is inferred without a
    // type constraint, then the assertions in order, then the optional program, whose type is the
    // result; without a program the node is unit.
    case annotated: PreAnnotated if annotated.assertions != null =>
      val preal = annotated.assertions.assertionlist
      val (newEnv1, newSubstList1, _) =
        if (annotated.optaction.isEmpty) (env, substList, null)
        else inferExpr(env, substList, annotated.optaction.get)
      val (newEnv01, newSubstList01) = preal.foldLeft((newEnv1, newSubstList1))((tup, a) => inferAssertion(tup._1, tup._2, a))
      if (annotated.optProg.isEmpty) (newEnv01, newSubstList01, unitPreType)
      else inferPExpr(newEnv01, newSubstList01, annotated.optProg.get, precalls)
    // Labeled programs are not expected at this stage, so one reaching here is reported as an
    // internal error.
    case _: PreLabeled =>
      throw Parsererror("Internal error: Labeled should never be parsed")

    // The result is always a fresh type variable, so a return fits into any position. The returned
    // value's type is kept in env under Parse.return_sym: the first return with a value records
    // it, and every later one must unify with it.
    case ret:PreReturnProg =>
      val anyTy = PreSysTyOv.generateNextPreSysTyOv()
      ret.optexpr match{
        case Some(e) =>
          val (newEnv1, newSubst1, typ1) = inferPExpr(env, substList, e, precalls)
          // The lookup uses env from before the returned expression was inferred. A return without
          // a value records and checks nothing.
          if(env.contains(kiv.parser.Parse.return_sym)){
            val ty = env(kiv.parser.Parse.return_sym)
            val newSubst2 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, typ1, ty), newSubst1)
            if(!newSubst2.isEmpty) (newEnv1, newSubst2, anyTy)
            else throw Parsererror("Return Type is different to the return type before")
          }
          else (newEnv1 + (kiv.parser.Parse.return_sym -> typ1), newSubst1, anyTy)
        case None =>
          (env, substList, anyTy)
      }

    // Both forms are unit. Without a target the body must be a statement; with a target the target
    // and the body must share a type in at least one reading.
    case PreReturnAsg(optXov, body) =>
      if (optXov.isEmpty) {
        val (newEnv, newSubst) = inferPExprOfType(env, substList, body, precalls, unitPreType)
        (newEnv, newSubst, unitPreType)
      } else {
        val (newEnv1, newSubstList1, ty11) = inferExpr(env, substList, optXov.get)
        val (newEnv2, newSubstList2, ty21) = inferPExpr(newEnv1, newSubstList1, body, precalls)
        val newSubstList3 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, ty11, ty21), newSubstList2)
        if (newSubstList3.isEmpty)
          throw Parsererror(List(lformat("Type Error in return: No common type for ~A (possible types: ~{~A~^; ~}) and ~A (possible types: ~{~A~^; ~})",
            make_printable(optXov.get),
            newSubstList2.map(subst => applySubstRecursive(ty11, subst).pp_pretype).distinct,
            make_printable(body),
            newSubstList2.map(subst => applySubstRecursive(ty21, subst).pp_pretype).distinct)),
            optXov.get.location ++ body.location)
        (newEnv2, newSubstList3, unitPreType)
      }
  }

  /**
   * Infers the arguments left to right, then the function expression, then unifies the function's
   * type with PreFuntype(argument types, fresh result). E.g. for f(a, b) with a and b nat and f of
   * type (nat, nat) -> bool in some reading, that reading binds the fresh result to bool, and the
   * fresh variable is returned as the type of the application.
   */
  def inferPAp(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], expr: PrePExpr, exprlist: List[PrePExpr], errorlocation: Option[Location], precalls: Map[Symbol, Either[PreType, ProcType]] = Map()): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) = {
    var newEnv = env
    var newSubstList = substList
    var tyList = List[PreType]()
    //preliminary type inference for all expressions from the termlist
    for(e <- exprlist) {
      val (newenv, newsubstlist, argty) = inferPExpr(newEnv, newSubstList, e, precalls)
      newEnv = newenv
      newSubstList = newsubstlist
      tyList = tyList ::: List(argty)
    }
    val (newEnv2, newSubstList2, ty) =
      inferPExpr(newEnv, newSubstList, expr, precalls)
    val newTy = PreSysTyOv.generateNextPreSysTyOv()
    val preFunTy = PreFuntype(tyList, newTy)

    // The function's type under each reading, kept in reading order; used only to build error
    // messages.
    val possibleFunTys = newSubstList2.map(subst => applySubstRecursive(ty, subst))

    // Readings in which the expression is an ordinary function applied to these arguments.
    val resultSubstListFun = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, preFunTy, ty), newSubstList2)

    // Only with Parse.scalaparse are bracket operators also tried, taking the function expression
    // as an extra first argument.
    val resultSubstListOutfixAp =
      if(!Parse.scalaparse) Nil
      else {
        val newTy2 = PreSysTyOv.generateNextPreSysTyOv()
        val preFunTy2 = PreFuntype(ty :: tyList, newTy)
        val possibleOutfixPreTycos = possibleFunTys.filter(x => !x.prefuntypep && x.pretyapp).map(_.pretyco)
        //when we call with outfixops, the first argument gets normal Apply syntax. The others are given in brackets
        //we therefore try to unify the type of the first element with the domain of the functiontypes of outfixops
        // with arity (+1) of arguments (because of "normal" first param)
        var bracketops: List[Op] = Nil
        // Collects every Op from parser_sig whose symbol name starts with ']'.
        parser_sig.forEach { case (sym, entries) =>
          if(sym.name(0) == ']') bracketops = entries.map(_._1).filterType[Op] ::: bracketops
        }
        // Keeps ops with prioint 2 whose function type takes one argument more than the brackets
        // supply; e.g. with two bracket arguments only ops with three parameters are candidates.
        val apops = bracketops.filter(op => op.prioint == 2).filter(op => op.typ.funtypep && op.typ.typelist.length == exprlist.length + 1)
        val apoppretypes = apops.map(op => PreSysTyOv.instance(op.typ))
        //now we add newTy2 -> apoppretype for each apoppretype to newTy2 -> preFunTy2 and try to unify them
        val newSubstList3 = for{
          subst <- newSubstList2
          prety <- apoppretypes
        } yield (subst + (newTy2 -> prety))
        // Keeps the pairs in which the op's type unifies with (function type, argument types) ->
        // fresh result; the fresh result is the same variable the ordinary branch uses.
        Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy2, preFunTy2), newSubstList3)
      }

      // Ordinary-application readings come first, followed by the bracket-operator readings.
      val resultSubstList = resultSubstListFun ::: resultSubstListOutfixAp

    // With no reading left, the error is chosen in this order: the callee is no function in any
    // reading; no function type has the right number of arguments; one argument fits no reading;
    // otherwise a general mismatch.
    if(resultSubstList.isEmpty) {
      //if there are no possible function types we throw an parsererror
      if (!possibleFunTys.exists(_.prefuntypep)) {
        val possFunTys = possibleFunTys.distinct
        val kind = expr match {
          case _: PreXov => "a variable (xov)"
          case _: PreOp => "a constant (op)"
          case _ => "some object"
        }
        throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}): ~A is not a function but ~A with ~A",
          make_printable(expr), exprlist.map(make_printable), make_printable(expr), kind,
          if (possFunTys.length == 1) lformat("type ~A", possFunTys.head.pp_pretype)
          else lformat("possible types { ~{~A~^; ~} }", possFunTys.map(_.pp_pretype)))), errorlocation)
      } else if (possibleFunTys.filter(_.prefuntypep).forall(ty => ty.pretypelist.length != tyList.length)) {
        //if the exprlist.length unequals the length of possible function types, we also throw a parsererror
        throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}):~%function requires ~{~A~^/~} arguments but gets ~A", make_printable(expr), exprlist.map(make_printable), possibleFunTys.filter(_.prefuntypep).map(ty => ty.pretypelist.length).distinct, tyList.length)), errorlocation)
      } else {
        // Pairs each reading with its function type and keeps only function types with as many
        // parameters as there are arguments.
        val filteredList = possibleFunTys.zip(newSubstList2).filter(tyTup => tyTup._1.prefuntypep && tyTup._1.pretypelist.length == tyList.length)
        var i = 0
        for( tyTup <- tyList.zip(exprlist) ){
          // Each argument position is checked on its own against every kept pair; the first
          // argument whose type unifies with that parameter in no reading is reported.
          val list = Primitive.mapremove((ftySubst: (PreType, Map[PreSysTyOv, PreType])) => unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
          if(list.isEmpty) {
            val shouldtys = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
            val giventys = newSubstList2.map(subst => applySubstRecursive(tyTup._1, subst).pp_pretype).distinct
            throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A",
              make_printable(expr), exprlist.map(make_printable), make_printable(tyTup._2),
              if (shouldtys.length == 1) lformat("the type ~A", shouldtys.head) else lformat("a type in { ~{~A~^; ~} }", shouldtys),
              if (giventys.length == 1) lformat("type ~A", giventys.head) else lformat("one in { ~{~A~^; ~} }", giventys))), errorlocation)
          }
          i = i + 1
        }
        // Reached when each argument fits some reading but no single reading fits all of them
        // together; the expected types are the built function type under each reading.
        val shouldtypes = newSubstList2.map(subst => applySubstRecursive(preFunTy, subst)).distinct
        throw Typeinfererror(expr, lformat(" applied on ~{~A~^, ~} ", exprlist.map(make_printable)), shouldtypes, newSubstList2, ty)
      }
    }
    else (newEnv2, resultSubstList, newTy)
  }

  /**
   * Same algorithm and error order as inferPAp, but for plain expressions: every argument and the
   * function expression are inferred with inferExpr, and precalls are not consulted.
   */
  def inferAp(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], expr: PreExpr, exprlist: List[PreExpr], errorlocation: Option[Location], precalls: Map[Symbol, ProcType] = Map()): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) = {
    var newEnv = env
    var newSubstList = substList
    var tyList = List[PreType]()
    //preliminary type inference for all expressions from the termlist
    for(e <- exprlist) {
      val (newenv, newsubstlist, argty) = inferExpr(newEnv, newSubstList, e)
      newEnv = newenv
      newSubstList = newsubstlist
      tyList = tyList ::: List(argty)
    }
    // The fresh result variable is created before the function expression is inferred; it becomes
    // the type of the whole application when unification succeeds.
    val newTy = PreSysTyOv.generateNextPreSysTyOv()
    val (newEnv2, newSubstList2, ty) =
      inferExpr(newEnv, newSubstList, expr)
    val preFunTy = PreFuntype(tyList, newTy)

    val possibleFunTys = newSubstList2.map(subst => applySubstRecursive(ty, subst))

    // Readings in which the expression is an ordinary function applied to these arguments.
    val resultSubstListFun = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, preFunTy, ty), newSubstList2)

    val resultSubstListOutfixAp =
      if(!Parse.scalaparse) Nil
      else {
        val newTy2 = PreSysTyOv.generateNextPreSysTyOv()
        val preFunTy2 = PreFuntype(ty :: tyList, newTy)
        // With Parse.scalaparse, bracket operators of matching arity are tried as in inferPAp,
        // with the function expression as their first argument.
        val possibleOutfixPreTycos = possibleFunTys.filter(x => !x.prefuntypep && x.pretyapp).map(_.pretyco)
        // outfix operators are looked up among the bracket symbols of the parser signature
        var bracketops: List[Op] = Nil
        parser_sig.forEach { case (sym, entries) =>
          if(sym.name(0) == ']') bracketops = entries.map(_._1).filterType[Op] ::: bracketops
        }
        val apops = bracketops.filter(op => op.prioint == 2).filter(op => op.typ.funtypep && op.typ.typelist.length == exprlist.length + 1)
        val apoppretypes = apops.map(op => PreSysTyOv.instance(op.typ))
        // Every reading is paired with every candidate op type, so the number of alternatives is
        // the product of the two counts.
        val newSubstList3 = for{
          subst <- newSubstList2
          prety <- apoppretypes
        } yield (subst + (newTy2 -> prety))
        Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy2, preFunTy2), newSubstList3)
      }

    val resultSubstList = resultSubstListFun ::: resultSubstListOutfixAp

    // Error order on failure: not a function, wrong number of arguments, one argument with no
    // fitting reading, then a general mismatch.
    if(resultSubstList.isEmpty) {
      val possibleFunTys = newSubstList2.map(subst => applySubstRecursive(ty, subst))
      //if there are no possible function types we throw an parsererror
      if (!possibleFunTys.exists(_.prefuntypep)) {
        val possFunTys = possibleFunTys.distinct
        val kind = expr match {
          case _: PreXov => "a variable (xov)"
          case _: PreOp => "a constant (op)"
          case _ => "some object"
        }
        throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}): ~A is not a function but ~A with ~A",
          make_printable(expr), exprlist.map(make_printable), make_printable(expr), kind,
          if (possFunTys.length == 1) lformat("type ~A", possFunTys.head.pp_pretype)
          else lformat("possible types { ~{~A~^; ~} }", possFunTys.map(_.pp_pretype)))), errorlocation)
      } else if (possibleFunTys.filter(_.prefuntypep).forall(ty => ty.pretypelist.length != tyList.length)) {
        //if the exprlist.length unequals the length of possible function types, we also throw a parsererror
        throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}):~%function requires ~{~A~^/~} arguments but gets ~A", make_printable(expr), exprlist.map(make_printable), possibleFunTys.filter(_.prefuntypep).map(ty => ty.pretypelist.length).distinct, tyList.length)), errorlocation)
      } else {
        // Only function types whose parameter count equals the argument count take part in the
        // per-argument check.
        val filteredList = possibleFunTys.zip(newSubstList2).filter(tyTup => tyTup._1.prefuntypep && tyTup._1.pretypelist.length == tyList.length)
        var i = 0
        for( tyTup <- tyList.zip(exprlist) ){
          // The argument at position i is unified with parameter i of each kept function type; if
          // it fits none of them, it is named in the error.
          val list = Primitive.mapremove((ftySubst: (PreType, Map[PreSysTyOv, PreType])) => unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
          if(list.isEmpty) {
            val shouldtys = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
            val giventys = newSubstList2.map(subst => applySubstRecursive(tyTup._1, subst).pp_pretype).distinct
            throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A",
              make_printable(expr), exprlist.map(make_printable), make_printable(tyTup._2),
              if (shouldtys.length == 1) lformat("the type ~A", shouldtys.head) else lformat("a type in { ~{~A~^; ~} }", shouldtys),
              if (giventys.length == 1) lformat("type ~A", giventys.head) else lformat("one in { ~{~A~^; ~} }", giventys))), errorlocation)
          }
          i = i + 1
        }
        // Every argument fits somewhere, but no reading fits all of them at once, so the expected
        // types are the built function type under each reading.
        val shouldtypes = newSubstList2.map(subst => applySubstRecursive(preFunTy, subst)).distinct
        throw Typeinfererror(expr, lformat(" applied on ~{~A~^, ~} ", exprlist.map(make_printable)), shouldtypes, newSubstList2, ty)
      }
    }
    else (newEnv2, resultSubstList, newTy)
  }

  /**
   * Dispatches on the kind of expression. The order of cases matters where a guarded case must
   * come before an unguarded one of the same class, as for polymorphic variables and term
   * metavariables.
   */
  def inferExpr(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preexpr: PreExpr): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) = {
    preexpr match {
      case preap: PreAp => inferAp(env, substList, preap.fct, preap.termlist, preap.location)
      // Parameter types are collected in order and the body's type is left unconstrained, so e.g.
      // a lambda over two nat variables with a nat body gets PreFuntype(List(nat, nat), nat).
      case PreLambda(vl, fma) =>
        val xovlist = xovlistOfVl(vl)

        //map over xovlist and add every type to tylist; get newEnv and newSubstList after each step
        var newEnv = env
        var newSubstList = substList
        var tyList = List[PreType]()
        for (x <-xovlist) {
          val (newenv, newsubstlist, ty)=inferExpr(newEnv, newSubstList, x)
          newEnv = newenv
          newSubstList = newsubstlist
          tyList = tyList ::: List(ty)
        }
        val (newEnv2, newSubstList2, ty) =
          inferExpr(newEnv, newSubstList, fma)
        (newEnv2, newSubstList2, PreFuntype(tyList, ty))
      // Nullary expressions are bool without further checks.
      case preNullaryExpr: NullaryPreExpr => (env, substList, boolPreType)
      // A unary connective needs a bool operand and yields bool.
      case preunary: UnaryPreExpr =>
        val (newEnv1, newSubstList1) = inferFormula(env, substList, preunary.fma)
        (newEnv1, newSubstList1, boolPreType)
      // The bound variables are inferred to register them in env (their types are dropped), then
      // the body must be bool.
      case px:PreBinder =>
        val xovlist = xovlistOfVl(px.vl)
        val (newEnv, newSubstList, temp) = xovlist.foldLeft((env, substList, boolPreType))((tup, x) =>
          inferExpr(tup._1, tup._2, x)
        )
        val (newEnv2, newSubstList2) = inferFormula(newEnv, newSubstList, px.fma)
        (newEnv2, newSubstList2, boolPreType)
      // A primed variable has the type of the variable it wraps.
      case primed: PrimedXov =>
        inferExpr(env, substList, primed.fma)
      // Both operands must be bool; the first is checked before the second and narrows the
      // readings the second sees.
      case bin: BinaryPreExpr =>
       val (newEnv1, newSubstList1) = inferFormula(env, substList, bin.fma1)
       val (newEnv2, newSubstList2) =inferFormula(newEnv1, newSubstList1, bin.fma2)
      (newEnv2, newSubstList2, boolPreType)
      // A metavariable takes the type of its constraint and adds no readings.
      case pem: PreExprMetaVariable =>
          (env, substList, pem.patexpr_constr.typ.typetopretype)
      case wp: PreWPFma =>
        // A metavariable list of exception specifications contributes none.
        val excspecs = wp.exceptions match{
          case PreEsl1(excspecs) => excspecs
          case _: PreEslmv => List()
        }
        // The program must be unit. It is checked with empty precalls, so calls inside the formula
        // get no type information from precalls.
        val(newEnv, newSubstList) = inferPExprOfType(env, substList, wp.prog, Map(), unitPreType)
        val (newEnv2, newSubstList2) = inferFormula(newEnv, newSubstList, wp.fma)
        val (newEnv3, newSubstList3) = inferExceptionSpecification(newEnv2, newSubstList2, excspecs)
        (newEnv3, newSubstList3, boolPreType)

      // Parts are checked in the order rely, guarantee, invariant, optional run condition,
      // program, formula, exceptions; every formula must be bool and the program unit.
      case rgfma:PreRGFma =>
        val vl = rgfma.vl
        val xovlist = xovlistOfVl(vl)
        val (newEnv1, newSubstList1) = inferFormula(env, substList, rgfma.rely)
        val (newEnv2, newSubstList2) = inferFormula(newEnv1, newSubstList1, rgfma.guar)
        val (newEnv21, newSubstList21) = inferFormula(newEnv2, newSubstList2, rgfma.inv)

        val (newEnv4, newSubstList4) = rgfma.optrun match {
          case None => (newEnv21, newSubstList21)
          case Some(x) => inferFormula(newEnv21, newSubstList21, x)
        }
        val (newEnv5, newSubstList5) = inferPExprOfType(newEnv4, newSubstList4, rgfma.prog, Map(), unitPreType)
        val (newEnv6, newSubstList6) = inferFormula(newEnv5, newSubstList5, rgfma.fma)

        val excspecs = rgfma.exceptions match{
          case PreEsl1(excspecs) => excspecs
          case _: PreEslmv => List()
        }
        val (newEnv7, newSubstList7) = inferExceptionSpecification(newEnv6, newSubstList6, excspecs)
        (newEnv7, newSubstList7, boolPreType)

      // The variables are registered, the program must be unit, and the expression itself is bool.
      case pvp: PreVarprogexpr =>
        val vl = pvp.vl
        val xovlist = xovlistOfVl(vl)
        val (newEnv, newSubstList) = xovlist.foldLeft((env, substList)){ (tup, x) =>
          val (tempEnv, tempSubsts, _) = inferExpr(tup._1, tup._2, x)
          (tempEnv, tempSubsts)
        }
        val (newEnv2, newSubstList2) = inferPExprOfType(newEnv, newSubstList, pvp.prog, Map(), unitPreType)
        (newEnv2, newSubstList2, boolPreType)
      // The optional op only adds its readings; the expression is always bool.
      case lExc:PreLastExc =>
        lExc.optpreop match{
          case Some(preop) =>
            val (newEnv, newSubstList) = inferOpOrOpmv(env, substList, preop)
            (newEnv, newSubstList,boolPreType)
          case None =>
            (env, substList, boolPreType)
        }
      // A concrete variable carries its declared type, so env and readings are left as they are.
      case PreXov(xov: Xov, _, _) => (env, substList, xov.typ.typetopretype)
      // A polymorphic variable already seen reuses the type stored in env. If this occurrence also
      // has a concrete type, that type is unified with the stored one; e.g. a variable first
      // stored with fresh variable t and now given nat binds t to nat in every surviving reading.
      case pxov: PrePolyXov if env.contains(pxov.polyxovsym) =>
        val polyxovsym = pxov.polyxovsym
        if(pxov.xov == null) (env, substList, env(polyxovsym))
        else {
          val givenTy = pxov.xov.typ.typetopretype
          val envTy = env(polyxovsym)
          val newSubstList = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, envTy, givenTy), substList)
          if (newSubstList.isEmpty) {
            val shouldtypes = substList.map(subst => applySubstRecursive(envTy, subst)).distinct
            throw Typeinfererror(pxov, "", shouldtypes, substList, givenTy)
          }
          (env, newSubstList, givenTy)
        }
      // First occurrence: the variable is stored in env with its given type, or with a fresh type
      // variable if it has none, so later occurrences are unified with it.
      case pxov: PrePolyXov =>
        val polyxovsym = pxov.polyxovsym
        if(pxov.xov == null) {
          val newPreSysTyOv = PreSysTyOv.generateNextPreSysTyOv()
          (env + (polyxovsym -> newPreSysTyOv), substList, newPreSysTyOv)
        }
        else {
          val prety = pxov.xov.typ.typetopretype
          (env + (polyxovsym -> prety), substList, prety)
        }
      // Same rule as for polymorphic variables, applied to term metavariables already in env.
      case ptermmv: PrePolyTermmv if env.contains(ptermmv.polytermmvsym) =>
        val polytermmvsym = ptermmv.polytermmvsym
        if(ptermmv.termmv == null) (env, substList, env(polytermmvsym))
        else {
          val givenTy = ptermmv.termmv.typ.typetopretype
          val envTy = env(polytermmvsym)
          val newSubstList = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, envTy, givenTy), substList)
          if (newSubstList.isEmpty) {
            val shouldtypes = substList.map(subst => applySubstRecursive(envTy, subst)).distinct
            throw Typeinfererror(ptermmv, "", shouldtypes, substList, givenTy)
          }
          (env, newSubstList, givenTy)
        }
      // First occurrence of a term metavariable: it is stored with its given type or a fresh
      // variable.
      case ptermmv: PrePolyTermmv =>
        val polytermmvsym = ptermmv.polytermmvsym
        if(ptermmv.termmv == null) {
          val newPreSysTyOv = PreSysTyOv.generateNextPreSysTyOv()
          (env + (polytermmvsym -> newPreSysTyOv), substList, newPreSysTyOv)
        }
        else {
          val prety = ptermmv.termmv.typ.typetopretype
          (env + (polytermmvsym -> prety), substList, prety)
        }
      // Any other kind of variable is rejected with its location.
      case nopxov: PreAnyXov =>
        throw Parsererror(List(lformat("Illegal expr ~A", make_printable(nopxov))), nopxov.location)
      // Each reading is copied once per candidate meaning of the op, with the op's own type
      // variable stv bound to that candidate's type. E.g. 2 readings and an op with 2 definitions
      // and 1 abbreviation give 6 readings. An op with no candidates leaves Nil, which fails the
      // next check that needs a reading.
      case op: PreOp =>
        val newSubstList1 =
          for(subst <- substList;
              op1 <- op.defoplist)
          yield subst + (op.stv -> op1.typ.typetopretype)
        // Sub-ops and abbreviations get a fresh instance of their type through
        // PreSysTyOv.instance; defined ops use typetopretype directly.
        val newSubstList2 =
          for(subst <- substList;
              op2 <- op.suboplist)
          yield subst + (op.stv -> PreSysTyOv.instance(op2.typ))
        // A parser abbreviation is an alternative at (an instance of) the type of its expression.
        val newSubstList3 =
          for(subst <- substList;
              e <- op.abbrevs)
          yield subst + (op.stv -> PreSysTyOv.instance(e.typ))
         (env, newSubstList1:::newSubstList2:::newSubstList3, op.stv)
      // The selector's type is given by its argument number, and it is bound to stv in every
      // reading without adding alternatives.
      case sel: PreTupSel =>
        val prety = preseltype(sel.argno)
        (env, substList.map(subst => subst + (sel.stv -> prety)), sel.stv)
      // Same as tuple selection, using the update type for the argument number.
      case upd: PreTupUpd =>
        val prety = preupdtype(upd.argno)
        (env, substList.map(subst => subst + (upd.stv -> prety)), upd.stv)
      // A number string has one fixed type and adds no alternatives.
      case numstring: PreNumstring => (env, substList, numstring.typ.typetopretype)
      case PreNumexpr(patnumexpr) => inferExpr(env, substList, patnumexpr)
      // One reading per candidate type in the literal's type list, like an overloaded op; e.g. 3
      // readings and 2 candidate types give 6 readings.
      case numint: PreNumint =>
        val resultSubstList =
          for(subst <- substList;
              ty <- numint.typelist)
          yield subst + (numint.stv -> ty.typetopretype)
        (env, resultSubstList, numint.stv)
    }
  }

  /**
   * Builds, but does not throw, a Parsererror comparing the given type newTy with the expected
   * types, each shown under every reading without duplicates. The location is that of expr, or
   * alternativeLocation if expr has none.
   */
  def Typeinfererror(expr:PrePExpr, extrainfo:String, shouldtys:List[PreType], substList:List[Map[PreSysTyOv, PreType]], newTy: PreType, alternativeLocation:Option[Location] = None): Parsererror = {
    val giventys = substList.map(subst => applySubstRecursive(newTy, subst)).distinct
    val substShouldtys = shouldtys.flatMap(t => substList.map(subst => applySubstRecursive(t, subst))).distinct
    val giventypes = giventys.map(_.pp_pretype)
    val shouldtypes = substShouldtys.map(_.pp_pretype)
    val errorpairmsg =
      // A clashing pair is only sought when there is exactly one given type and one expected type.
      if(!giventypes.tail.isEmpty || !shouldtypes.tail.isEmpty) ""
      else Basicfuns.orl({
        // The pair is cleared first, so a pair left from an earlier unification is never printed.
        // The two types are then unified again from an empty substitution; if that fails, the pair
        // recorded in Unification.unifypair is printed.
        Unification.unifypair = None
        unify(Map(), substShouldtys.head, giventys.head)
        "Internal error: Types unify!"
      }, {
        Unification.unifypair match {
          case None => "Internal error: No types set"
          case Some((ty1, ty2)) => lformat("~2%[~A vs. ~A]", ty1.pp_pretype, ty2.pp_pretype)
        }
      })
    Parsererror(List(lformat("Type Error: ~A~A should have ~A,~% but can only have ~A~A",
      make_printable(expr), extrainfo,
      if(!shouldtypes.tail.isEmpty) lformat("a type in~% { ~{~A~^; ~} }", shouldtypes) else lformat("type ~A", shouldtypes.head),
      if(!giventypes.tail.isEmpty) lformat("one in~%{ ~{~A~^; ~} }", giventypes) else giventypes.head,
      errorpairmsg)),
      (expr.location.toList ++ alternativeLocation.toList).headOption)
  }

  /**
   * A formula is an expression that must unify with bool; no type is returned because it is known.
   */
  def inferFormula(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], expr: PreExpr): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) =
    inferExprOfType(env, substList, expr, boolPreType)

  /**
   * An op adds its readings through inferExpr; an op metavariable is accepted without any change.
   */
  def inferOpOrOpmv(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], oporopmv: PreOpOrOpmv): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = {
    oporopmv match{
      case op:PreOp =>
        val (newEnv, newSubstList, _) = inferExpr(env, substList, op)
        (newEnv, newSubstList)
      case _: PreOpmv => (env, substList)
    }
  }

  /**
   * Assignments yield no type; they only narrow the readings.
   */
  def inferAssign(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preassign: PreAssign, precalls: Map[Symbol, Either[PreType, ProcType]]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = {
    preassign match{
      // The left side is a plain expression, while the right side may be a program or call and is
      // inferred with precalls; the two must share a type in at least one reading.
      case PreAsg(expr1, expr2) =>
        val (newEnv, newSubstList, ty1) =
          inferExpr(env, substList, expr1)
        val (newEnv2, newSubstList2, ty2) =
          inferPExpr(newEnv, newSubstList, expr2, precalls)
        val newSubstList3 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, ty1, ty2), newSubstList2)
        if(!newSubstList3.isEmpty) (newEnv2, newSubstList3)
        else{
           throw Parsererror(List(lformat("Type Error in assignement: No common type for ~A (possible types: ~{~A~^; ~}) and ~A (possible types: ~{~A~^; ~})",
             make_printable(expr1),
             newSubstList2.map(subst => applySubstRecursive(ty1, subst).pp_pretype).distinct,
             make_printable(expr2),
             newSubstList2.map(subst => applySubstRecursive(ty2, subst).pp_pretype).distinct)),
             expr1.location ++ expr2.location)
        }
      // Only the target is inferred; the right side is not inspected here.
      case PreRasg(expr1, _) =>
         val (newEnv1, newSubstList1, _) =
          inferExpr(env, substList, expr1)
        (newEnv1, newSubstList1)
      // The right side must be a predicate over the target's type, e.g. a nat target needs an
      // expression of type PreFuntype(List(nat), bool).
      case PreCasg(expr1, expr2) =>
        val (newEnv, newSubstList, xovTy) = inferExpr(env, substList, expr1)
        val funTy = PreFuntype(List(xovTy), boolPreType)
        val (newEnv2, newSubstList2, newTy) =
          inferExpr(newEnv, newSubstList, expr2)
        val newSubstList3= Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, funTy), newSubstList2)
        if(!newSubstList3.isEmpty) (newEnv2, newSubstList3)
        else {
          val shouldtypes = newSubstList2.map(subst => applySubstRecursive(funTy, subst)).distinct
          throw Typeinfererror(expr2, " choice-assigned to " + make_printable(expr1) + " ", shouldtypes, newSubstList2, newTy)
        }
    }
  }

  /**
   * Counts are checked per parameter kind before any typing, so a wrong count is reported as such
   * and not as a type clash. Actual parameters are then inferred in the order value, reference,
   * output, and the procedure's type is built from its formal parameters in the same order, so
   * each position lines up.
   */
  def inferCall(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], procsym: Symbol, procloc: Location, proctype: ProcType, apl: PreApl, precalls: Map[Symbol, Either[PreType, ProcType]], preprog: PrePExpr, toplevel: Boolean): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) = {
    val (aoutps, avarps, avalps) = (apl.aoutparams,  apl.avarparams,  apl.avalueparams)
    val (mvalps, mvarps, moutps, mrestype) = (proctype.mvalueparams,  proctype.mvarparams,  proctype.moutparams, proctype.resulttype)
    if (mvalps.length != avalps.length)
      throw Parsererror(List(lformat("Type error: Procedure ~A should be called with ~A value parameters, but gets ~{~A~^, ~}",procsym,mvalps.length,avalps.map(make_printable))), procloc)
    if (mvarps.length != avarps.length)
      throw Parsererror(List(lformat("Type error: Procedure ~A should be called with ~A reference parameters, but gets ~{~A~^, ~}",procsym,mvarps.length,avarps.map(make_printable))), procloc)
    if (moutps.length != aoutps.length)
      throw Parsererror(List(lformat("Type error: Procedure ~A should be called with ~A output parameters, but gets ~{~A~^, ~}",procsym,moutps.length,aoutps.map(make_printable))), procloc)

    //preliminary type inference for all expressions from the termlist
    var newEnv = env
    var newSubstList = substList
    var tyList = List[PreType]()
    val exprlist = avalps:::avarps:::aoutps
    for(e <- exprlist) {
      val (newenv, newsubstlist, argty) = inferPExpr(newEnv, newSubstList, e, precalls)
      newEnv = newenv
      newSubstList = newsubstlist
      tyList = tyList ::: List(argty)
    }

    // A procedure without parameters has just its result type; otherwise a function type, e.g. one
    // nat value parameter, one bool output and result type unit give a function from (nat, bool)
    // to unit.
    val funty0 = if (exprlist.isEmpty) mrestype else Type.mkfuntype(mvalps:::mvarps:::moutps,mrestype)
    // For a toplevel procedure the type is converted as it is; otherwise PreSysTyOv.instance gives
    // it fresh type variables.
    val funty = if(toplevel) funty0.typetopretype else PreSysTyOv.instance(funty0)

    val (newEnv3, newSubstList2, ty) = (newEnv, newSubstList, funty)
    val newTy = PreSysTyOv.generateNextPreSysTyOv()
    // With no arguments the call is unified directly with the result type, through the fresh
    // variable alone.
    val preFunTy = if(tyList.isEmpty) newTy else PreFuntype(tyList, newTy)

    val possibleFunTys = newSubstList2.map(subst => applySubstRecursive(ty, subst))

    // Keeps the readings in which the arguments fit the procedure's type; the fresh variable then
    // stands for the call's result type.
    val resultSubstList = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, preFunTy, ty), newSubstList2)

    if(resultSubstList.isEmpty){
      // Only needed for the error: function types with as many parameters as there are arguments,
      // paired with their readings.
      val filteredList = possibleFunTys.zip(newSubstList2).filter(tyTup => tyTup._1.prefuntypep && tyTup._1.pretypelist.length == tyList.length)

      var i = 0
      for( tyTup <- tyList.zip(exprlist) ){
        // The first argument whose type fits the matching formal parameter in no reading is named
        // in the error, with the procedure's location.
        val list = Primitive.mapremove((ftySubst: (PreType, Map[PreSysTyOv, PreType])) => unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
        if(list.isEmpty) {
          val shouldtys = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
          val giventys = newSubstList2.map(subst => applySubstRecursive(tyTup._1, subst).pp_pretype).distinct
          throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A",
            procsym.name, exprlist.map(make_printable), make_printable(tyTup._2),
            if (shouldtys.length == 1) lformat("the type ~A", shouldtys.head) else lformat("a type in { ~{~A~^; ~} }", shouldtys),
            if (giventys.length == 1) lformat("type ~A", giventys.head) else lformat("one in { ~{~A~^; ~} }", giventys))), procloc)
        }
        i = i + 1
      }
      // If every argument fits some reading but none fits all together, the whole call is reported
      // as a general mismatch.
      val shouldtypes = newSubstList2.map(subst => applySubstRecursive(preFunTy, subst)).distinct
      throw Typeinfererror(preprog, "", shouldtypes, newSubstList2, ty)
    } else  (newEnv3, resultSubstList, newTy)
  }

  /**
   * Checks the call exactly like inferCall, and then requires the bounding expression to be nat.
   */
  def inferBCall(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], procsym: Symbol, procloc: Location, proctype: ProcType, apl: PreApl, expr: PreExpr, precalls: Map[Symbol, Either[PreType, ProcType]], preprog: PrePExpr, toplevel: Boolean): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) = {
    val (aoutps, avarps, avalps) = (apl.aoutparams,  apl.avarparams,  apl.avalueparams)
    val (mvalps, mvarps, moutps, mrestype) = (proctype.mvalueparams,  proctype.mvarparams,  proctype.moutparams, proctype.resulttype)
    if (mvalps.length != avalps.length)
      throw Parsererror(List(lformat("Type error: Procedure ~A should be called with ~A value parameters, but gets ~{~A~^, ~}",procsym,mvalps.length,avalps.map(make_printable))), procloc)
    if (mvarps.length != avarps.length)
      throw Parsererror(List(lformat("Type error: Procedure ~A should be called with ~A reference parameters, but gets ~{~A~^, ~}",procsym,mvarps.length,avarps.map(make_printable))), procloc)
    if (moutps.length != aoutps.length)
      throw Parsererror(List(lformat("Type error: Procedure ~A should be called with ~A output parameters, but gets ~{~A~^, ~}",procsym,moutps.length,aoutps.map(make_printable))), procloc)

    //preliminary type inference for all expressions from the termlist
    var newEnv = env
    var newSubstList = substList
    var tyList = List[PreType]()
    val exprlist = avalps:::avarps:::aoutps
    for(e <- exprlist) {
      val (newenv, newsubstlist, argty) = inferPExpr(newEnv, newSubstList, e, precalls)
      newEnv = newenv
      newSubstList = newsubstlist
      tyList = tyList ::: List(argty)
    }

    val funty0 = if (exprlist.isEmpty) mrestype else Type.mkfuntype(mvalps:::mvarps:::moutps,mrestype)
    val funty = if(toplevel) funty0.typetopretype else PreSysTyOv.instance(funty0)

    // The procedure's type is used directly; no function expression is inferred here.
    val (newEnv3, newSubstList3, ty) = (newEnv, newSubstList, funty)
    val newTy = PreSysTyOv.generateNextPreSysTyOv()
    val preFunTy = if(tyList.isEmpty) newTy else PreFuntype(tyList, newTy)

    val possibleFunTys = newSubstList3.map(subst => applySubstRecursive(ty, subst))

    val resultSubstList = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, preFunTy, ty), newSubstList3)

    // On failure the same per-argument diagnosis as in inferCall is used.
    if(resultSubstList.isEmpty){
      val filteredList = possibleFunTys.zip(newSubstList3).filter(tyTup => tyTup._1.prefuntypep && tyTup._1.pretypelist.length == tyList.length)

      var i = 0
      for( tyTup <- tyList.zip(exprlist) ){
        val list = Primitive.mapremove((ftySubst: (PreType, Map[PreSysTyOv, PreType])) => unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
        if(list.isEmpty) {
          val shouldtys = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
          val giventys = newSubstList3.map(subst => applySubstRecursive(tyTup._1, subst).pp_pretype).distinct
          throw Parsererror(List(lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A",
            procsym.name, exprlist.map(make_printable), make_printable(tyTup._2),
            if (shouldtys.length == 1) lformat("the type ~A", shouldtys.head) else lformat("a type in { ~{~A~^; ~} }", shouldtys),
            if (giventys.length == 1) lformat("type ~A", giventys.head) else lformat("one in { ~{~A~^; ~} }", giventys))), procloc)
        }
        i = i + 1
      }
      val shouldtypes = newSubstList3.map(subst => applySubstRecursive(preFunTy, subst)).distinct
      throw Typeinfererror(preprog, "", shouldtypes, newSubstList3, ty)
    } else {
      // The bound is inferred only on the readings that already fit the call, so its constraints
      // cannot bring back readings the call ruled out.
      val (newEnv2, newSubstList2, newTy2) = inferPExpr(newEnv3, resultSubstList, expr, precalls)
      val newSubstList6 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy2, natPreType), newSubstList2)
      // The result is the call's fresh result variable, not the bound's type.
      if (newSubstList6.isEmpty) throw Typeinfererror(expr, "", List(natPreType), newSubstList2, newTy2)
      else (newEnv2, newSubstList6, newTy)
    }
  }

  /**
   * Both variable lists of the three-part form are joined in order; a metavariable list yields no
   * variables, so nothing is registered for it.
   */
  def xovlistOfVl(vl: PreVl): List[PreExpr] = vl match {
    case PreVl1(patvarlist1) => patvarlist1
    case PreVl3(patvarlist1, _, patvarlist2) => patvarlist1 ::: patvarlist2
    case _: PreVlmv => List()
  }

  /**
   * Declaration lists follow the same rule as variable lists: both parts joined in order, none for
   * a metavariable.
   */
  def vdecllistOfVdl(vdl: PreVdl): List[PreVdecl] = vdl match {
    case PreVdl1(patvdecllist1) => patvdecllist1
    case PreVdl3(patvdecllist1, _, patvdecllist2) => patvdecllist1 ::: patvdecllist2
    case _: PreVdlmv => List()
  }

  /**
   * Entry point: starts from an empty env and a single reading with no bindings, so the first
   * constraint has something to narrow.
   */
  def inferExprs(preexprs: List[PreExpr]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], List[PreType]) =
    inferExprs(Map(), List(Map()), preexprs)

  /**
   * Entry point for one expression with a fresh env and a single empty reading.
   */
  def inferExpr(preexpr: PreExpr): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) =
    inferExpr(Map(), List(Map()), preexpr)

  /**
   * Entry point that checks each expression against the Type at the same position.
   */
  def inferExprsExp(preexprs: List[PreExpr], tys: List[Type]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = 
    inferExprsExp(Map(), List(Map()), preexprs, tys.map(_.typetopretype))

  /**
   * The expressions are inferred first, so all their readings exist before any expected type is
   * applied.
   */
  def inferExprsExp(env: Map[Symbol, PreType], substList: List[Map[PreSysTyOv, PreType]], preexprs: List[PreExpr], tys: List[PreType]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) = 
    inferExprs(env, substList,preexprs) match {case (newEnv, newSubstList, newTys) =>
      var newSubstList2 = newSubstList
      // Expected types are applied one position at a time, each narrowing the readings for the
      // next; zip stops at the shorter list, so extra expressions or types are not checked.
      for(((newTy, (ty, preexpr))) <- newTys zip (tys zip preexprs)) {
        val newSubstList3 = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, ty), newSubstList2)
        if (newSubstList3.isEmpty) throw Typeinfererror(preexpr, "", List(ty), newSubstList2, newTy)
        newSubstList2 = newSubstList3
      }
      (newEnv, newSubstList2)
    }

  /**
   * Like inferPExprOfType, but it also returns the inferred type, not the expected one.
   */
  def inferPExprPExp(env: Map[Symbol, PreType], substList:List[Map[PreSysTyOv, PreType]], preexpr: PrePExpr, ty: PreType, precalls: Map[Symbol, Either[PreType, ProcType]]): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) =
    inferPExpr(env, substList, preexpr, precalls) match{case (newEnv, newSubstList, newTy) =>
      val newSubstListNew = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, ty), newSubstList)
      if (newSubstListNew.isEmpty) throw Typeinfererror(preexpr, "", List(ty), newSubstList, newTy)
      (newEnv, newSubstListNew, newTy)
    }
  /**
   * Infers an expression and keeps only the readings in which its type unifies with ty; throws a
   * type error naming ty if none remain.
   */
  def inferExprOfType(env: Map[Symbol, PreType], substList:List[Map[PreSysTyOv, PreType]], preexpr: PreExpr, ty: PreType): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) =
    inferExpr(env, substList, preexpr) match{case (newEnv, newSubstList, newTy) =>
      val newSubstListNew = Primitive.mapremove((subst: Map[PreSysTyOv, PreType]) => unify(subst, newTy, ty), newSubstList)
      if (newSubstListNew.isEmpty) throw Typeinfererror(preexpr, "", List(ty), newSubstList, newTy)
      (newEnv, newSubstListNew)
    }
  /**
   * Converts the Type with typetopretype and delegates.
   */
  def inferExprOfType(env: Map[Symbol, PreType], substList:List[Map[PreSysTyOv, PreType]], preexpr: PreExpr, ty: Type): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) =
    inferExprOfType(env, substList, preexpr, ty.typetopretype)

  /**
   * Entry point that starts from an empty env and one empty reading.
   */
  def inferExprOfType(preexpr: PreExpr, ty:Type): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]]) =
    inferExprOfType(Map(), List(Map()), preexpr, ty.typetopretype)

  /**
   * Entry point for programs; calls get no information from precalls, because the map is empty.
   */
  def inferProg(preprog: PreProg): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) =
    inferPExpr(Map(), List(Map()), preprog, Map())

  /**
   * Entry point for any program expression, also with empty precalls.
   */
  def inferPExpr(prepexpr: PrePExpr): (Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]], PreType) =
    inferPExpr(Map(), List(Map()), prepexpr, Map())

}
