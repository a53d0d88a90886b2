/*
 * Rewrites the higher-order parts of an SMT export spec, and later of single goals, into
 * first-order form. Each function type becomes an uninterpreted sort recorded in a shared
 * HOLFunctionStore. Applying a function-typed value becomes a call of the apply op "]" on that
 * value and its arguments. An op used as a value becomes a constant of its sort. The spec-level
 * apply runs first: it fills the store, adds "funeq" extensionality axioms for newly met sorts,
 * and adds "@-def" axioms that tie each function-typed op to its constant. The goal-level apply
 * works on a copy of that store and returns only what the goal adds.
 */
package kiv.smt

import kiv.expr._
import kiv.proof.TreeConstrs._
import kiv.printer.Prettyprint._
import kiv.util._
import kiv.expr.Funtype
import kiv.expr.Op
import kiv.expr.Sorttype
import kiv.expr.Type
import kiv.proof.Seq
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmainfo0, SpeclemmabaseList}
import kiv.expr.FormulaPattern.Eq
import kiv.expr.FormulaPattern.Equiv
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import kiv.smt.ToolBox.create_smt_linfo
import kiv.signature.{GlobalSig, Signature}
import kiv.expr.Xov
import kiv.{config, expr}
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.ExprConstrs.mkap

object FOLTransformer {

  /**
   * The store is threaded through every conversion and grows as types are converted, so the order
   * of calls decides which sorts count as new.
   */
  type State = HOLFunctionStore

  def apply(spec : ExportSpec): (ExportSpec, State) = {
    assert(spec.arrayInstances.isEmpty)

    val holState = new HOLFunctionStore
    // Each base clears the store's new-sort set, converts its lemmas and gets funeq axioms for the
    // sorts it met first. Because the store is shared, a sort already seen in an earlier base gets
    // no second axiom.
    val FOLspecbases = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases).mapBases(toFirstOrder(holState, _: Lemmabase))
    // Cleared so that newfunSortsMap, read for FOLExtensionality, holds only function sorts first
    // met while converting the ops, datatypes and list instances below.
    holState.resetNew()
    
    // UninterpretedOps
    val FOLUninterpretedOps = spec.uninterpretedOps.map(firstOrderOp(holState, _))
    
    // DataTypes
    val FOLDatatypes = spec.dataTypes.map(dt => {
      val FOLConstructors = dt.constructorlist.map(constructor => {
        // Only constructor ops that are an Op get converted types; any other constrop is kept
        // unchanged.
        val FOLOp = constructor.constrop match {
          case op: Op => firstOrderOp(holState, op)
          case op => op
        }
        val FOLSelectors = constructor.selectors.map(_.map(firstOrderOp(holState, _)))
        constructor.copy(constrop = FOLOp, selectors = FOLSelectors)
      })
      val FOLExtensionalities = dt.extensionalityAxioms.map(_.map(nameseq =>
        (nameseq._1, toFirstOrderSeq(holState, nameseq._2))))

      dt.copy(constructorlist = FOLConstructors, extensionalityAxioms = FOLExtensionalities)
    })
    // ListInstances
    val FOLListInstances = spec.listInstances.map(li => {
      val elem = holState.TypeToFOL_addfunSorts(li.elem)
      val prepend = firstOrderOp(holState, li.prepend)
      val first = firstOrderOp(holState, li.first)
      val rest = firstOrderOp(holState, li.rest)
      val sequenceOps = li.sequenceOps.map(transformSequenceOps(holState,_))

      li.copy(elem = elem, prepend = prepend, first = first, rest = rest, sequenceOps = sequenceOps)
    })
    // ArrayInstances
    val FOLArrayInstances = spec.arrayInstances.map(ai => transformArrayInstance(holState, ai))

    // Add extensionality axioms for new function types
    val FOLExtensionality = holState.newfunSortsMap.flatMap(pair => functionEqualityAxiom(pair._1, pair._2._1, pair._2._2, holState))
    // Needs at least one spec base whose instance-base list is non-empty; head on an empty list
    // throws.
    val FOLspecbases2 = {
      // The extensionality axioms go into the base of the top specification only
      val topSbase = FOLspecbases.head
      val topIbase = topSbase.speclbbases.head
      val topBase = topIbase.instlbbase
      val newtopBase = topBase.copy(thelemmas = topBase.thelemmas ::: FOLExtensionality.toList)
      val newtopSbase = topSbase.copy(speclbbases = topIbase.copy(instlbbase = newtopBase) :: topSbase.speclbbases.tail)
      newtopSbase :: FOLspecbases.tail
    }
    // Add apply axioms for function-typed operations
    val FOLspecbases3 = SpeclemmabaseList.toSpeclemmabaseList(FOLspecbases2).mapIBases(addApply(holState, _))

    // First-order UnconstrainedArrayInstance now with the correct element type.
    val FOLUnconstrainedArrayInstances = spec.unconstrainedArrayInstances.map(uai => {
      val elem = holState.TypeToFOL_addfunSorts(uai.elem)
      val FOLN = firstOrderOp(holState, uai.read)
      val FOLW = firstOrderOp(holState, uai.write)
      val FOLArrayInstance = uai.arrayInstance.map(ai => transformArrayInstance(holState, ai))

      uai.copy(elem = elem, read = FOLN, write = FOLW, arrayInstance = FOLArrayInstance)
    })

    // When the flag is off, every function sort stays an uninterpreted sort with its apply op.
    // Sorts the spec already declares are removed so they are not declared twice.
    val (folFunctionSortsFinal, folApplyFunctionsFinal, folUnconstrainedArrayInstancesFinal) =
      if(!config.smt.monadicFunctionToUnconstrainedArray) {
        (holState.functionSorts -- spec.sorts, holState.applyFuns, FOLUnconstrainedArrayInstances)
      } else {
        // Monadic means one argument. A sort for nat → bool becomes an UnconstrainedArrayInstance
        // whose read is the apply op and whose write is the modify op. A sort for nat × nat → bool
        // stays uninterpreted with its apply op.
        val (mapMonadic, mapNonMonadic) = holState.funSortsMap.partition(pair => pair._2._1.length == 1)
        val MonadicUnconstrainedArrayInstances = mapMonadic.map({case (funsort, (argtys, resty)) =>
          UnconstrainedArrayInstance(funsort, holState.TypeToSort(argtys.head), holState.TypeToSort(resty).toType,
            holState.applyFun(argtys, resty), holState.modifyFun(argtys, resty), None)})
        val FOLNonMonadicFunctionSorts = mapNonMonadic.map(_._1)
        val FOLNonMonadicApplyFunctions = mapNonMonadic.map(pair => holState.applyFun(pair._2._1, pair._2._2))
        // The map above built a fresh mutable set, so this removal leaves funSortsMap itself
        // untouched.
        FOLNonMonadicFunctionSorts --= spec.sorts
        (FOLNonMonadicFunctionSorts, FOLNonMonadicApplyFunctions, (MonadicUnconstrainedArrayInstances ++ FOLUnconstrainedArrayInstances).toList)
      }
    val FOLFunctionConstants = holState.functionConstants
    val FOLApplyFunctions = folApplyFunctionsFinal
    val uninterpretedSorts = spec.uninterpretedSorts ++ folFunctionSortsFinal
    // Apply ops and function constants have no definition on the solver side, so they join the
    // converted uninterpreted ops.
    val uninterpretedOps = FOLUninterpretedOps ++ FOLApplyFunctions ++ FOLFunctionConstants


    (spec.
      copy(uninterpretedSorts = uninterpretedSorts,
        uninterpretedOps = uninterpretedOps,
        dataTypes = FOLDatatypes,
        arrayInstances = FOLArrayInstances,
        listInstances = FOLListInstances,
        unconstrainedArrayInstances = folUnconstrainedArrayInstancesFinal,
        allspecbases = FOLspecbases3
      ), holState)
  }

  /**
   * Both sides are converted with the same store, so any function sort a formula introduces is
   * recorded there.
   */
  def toFirstOrderSeq(state : State, seq: Seq): Seq = {
    new Seq(seq.ant.map(toFirstOrder(state, _)), seq.suc.map(toFirstOrder(state, _)))
  }

  def transformArrayInstance(holState : HOLFunctionStore, ai : ArrayInstance) : ArrayInstance = {
    val elem = holState.TypeToFOL_addfunSorts(ai.elem)
    val mkarray = firstOrderOp(holState, ai.mkarray)
    val read = firstOrderOp(holState, ai.read)
    val write = firstOrderOp(holState, ai.write)	
    val size = firstOrderOp(holState, ai.size)
    val extensionalityAxiom = ai.extensionalityAxiom.map(nameseq =>
      (nameseq._1, toFirstOrderSeq(holState, nameseq._2)))

    ai.copy(elem = elem, mkarray = mkarray, read = read, write = write, size = size,
      extensionalityAxiom = extensionalityAxiom)
  }

  /**
   * Mandatory ops are converted directly; optional ones are converted inside their Option, so None
   * stays None.
   */
  def transformSequenceOps(holState: HOLFunctionStore, seq: SequenceOps): SequenceOps = {
    seq.copy(oneop = firstOrderOp(holState, seq.oneop),
      appendop = seq.appendop.map(firstOrderOp(holState, _)),
      lengthop = firstOrderOp(holState, seq.lengthop),
      firstnop = seq.firstnop.map(firstOrderOp(holState, _)),
      restnop = seq.restnop.map(firstOrderOp(holState, _)),
      lastnop = seq.lastnop.map(firstOrderOp(holState, _)),
      butlastnop = seq.butlastnop.map(firstOrderOp(holState, _)),
      sublistop = seq.sublistop.map(firstOrderOp(holState, _)),
      positionop = seq.positionop.map(firstOrderOp(holState, _)),
      getop = seq.getop.map(firstOrderOp(holState, _)),
      memberop = seq.memberop.map(firstOrderOp(holState, _)),
      prefixop = seq.prefixop.map(firstOrderOp(holState, _)),
      postfixop = seq.postfixop.map(firstOrderOp(holState, _)),
      extractop = firstOrderOp(holState, seq.extractop),
      indexofop = firstOrderOp(holState, seq.indexofop),
      atop = firstOrderOp(holState, seq.atop),
      containsop = firstOrderOp(holState, seq.containsop))
  }

  /**
   * Builds the "@-def" lemma ](c, x0, …) = f(x0, …) linking op f to its constant c. For f: nat →
   * nat, c is f retyped to sort nat_→_nat, while the right side keeps f as a function on nat.
   */
  def applyAxiom(function: Op, constant: Op, holState: HOLFunctionStore): Lemmainfo0 = {
    val funty = function.typ
    val (argstys, resty) = (funty.typelist, funty.typ)
    val applyFun = holState.applyFun(argstys, resty)
    val FOfunction = firstOrderOp(holState, function)
    val argtys = FOfunction.typ.typelist

    // The variables x0, x1, … take the first-order argument types and stay free in a sequent whose
    // antecedent is empty.
    val args = argtys.zipWithIndex.map(typeWithIndex => Xov(Symbol("x" + typeWithIndex._2), typeWithIndex._1, false))
    val succedent = Eq(
      OpAp(applyFun, constant.toInstOp::args),
      OpAp(FOfunction, args))

    create_smt_linfo("@-def " + xpp(function), mkseq(Nil, List(succedent)))
  }

  /**
   * Builds the lemma f = g ⇔ ∀ x0, …: ](f, x0, …) = ](g, x0, …) for a function sort. Two values of
   * the sort are thus equal exactly when they agree on every argument.
   */
  def functionEqualityAxiom(sort: TyCo, argTypes: List[Type], tarType: Type, holState: HOLFunctionStore): Option[Lemmainfo0] = {
    // Monadic function sorts become unconstrained arrays, they need no such axiom
    if(argTypes.length == 1 && config.smt.monadicFunctionToUnconstrainedArray) return None

    val fXov = Xov(Symbol("f"), sort.toType, false)
    val gXov = Xov(Symbol("g"), sort.toType, false)
    // TypeToFOLType turns function-typed arguments into sort types without recording them in the
    // store.
    val args = argTypes.zipWithIndex.map({w => new Xov(Symbol("x" + w._2), holState.TypeToFOLType(w._1), false)})

    val succedent = Equiv(Eq(fXov, gXov),
      expr.All(args, Eq(
        OpAp(holState.applyFun(argTypes, tarType), fXov::args),
        OpAp(holState.applyFun(argTypes, tarType), gXov::args))))

    Some(create_smt_linfo("funeq " + sort.sortsym.name.replace(" ", "-"), mkseq(Nil, List(succedent))))
  }

  /**
   * Converts one goal against the finished spec store and returns only the ops, axioms and sorts
   * the goal adds on top of it.
   */
  def apply(goalState : GoalTransformationState, holState: State) : GoalTransformationState = {
    // Works on a copy, so converting a goal never grows the shared spec store; the differences
    // against holState below rely on this.
    val tmpHolState = new HOLFunctionStore(holState)
    val newGoal = goalState.goal.mapFmas(toFirstOrder(tmpHolState, _))
    val newOps = goalState.ops.map(firstOrderOp(tmpHolState, _))
    val newAxioms = goalState.axioms.map(ax => ax.applySeqandSMTInfo(toFirstOrder(tmpHolState, _)))

    // After this removal only constants first met in this goal remain, so "@-def" axioms are built
    // for those alone.
    tmpHolState.funConstantsMap --= holState.funConstantsMap.keys
    val newApplyAxioms = tmpHolState.funConstantsMap.map(pair => applyAxiom(pair._1, pair._2, tmpHolState))

    // The same set difference keeps only the apply ops, constants and sorts that this goal
    // introduced.
    val applyOps = tmpHolState.applyFuns -- holState.applyFuns
    val functionConstants = tmpHolState.functionConstants -- holState.functionConstants
    val newSorts = tmpHolState.functionSorts -- holState.functionSorts

    new GoalTransformationState(newGoal, newOps ++ applyOps ++ functionConstants, newAxioms ++ newApplyAxioms, newSorts)
  }

  def toFirstOrder(state: State, ibase : Instlemmabase) : Instlemmabase = {
    val base = ibase.instlbbase
    // The ops and pops of the instance's top signatures are the candidates for "@-def" axioms.
    val defops = Primitive.detunionmap_eq((sig : Signature) => sig.oplist ++ sig.poplist, ibase.instlbtopsigs)
    val replbase = toFirstOrder(state, base, defops)
    ibase.copy(instlbbase = replbase)
  }

  private def toFirstOrder(state: State, base : Lemmabase, defops : List[Op]) : Lemmabase = {
    state.resetNew()
    val replbase = base.mapBase((l: Lemmainfo0) => l.applySeqandSMTInfo(toFirstOrder(state, _)))

    // A function-typed op gets an "@-def" axiom only if its sort is recorded with these
    // first-order argument and result types. Constant ops yield None.
    val applyAxioms = defops.flatMap({case op =>
        val ty = op.typ
        if(!ty.funtypep)
          None
        else {
          val argtys = ty.typelist.map(state.TypeToFOLType(_))
          val resty = state.TypeToFOLType(ty.typ)
          val funsort = state.TypeToSort(ty)
          if (!state.funSortsMap.contains(funsort, (argtys, resty)))
            None
          else {
            val newop = state.TypeToFOLType(ty)
            Some(applyAxiom(op, state.applyFunctionConstant(op), state))
          }
        }
    })

    val functionEqAxioms = FlatMapSetToList(state.newfunSortsMap,
      (pair: (TyCo, (List[Type], Type))) => functionEqualityAxiom(pair._1, pair._2._1, pair._2._2, state))

    // Resulting lemma order: funeq axioms, then "@-def" axioms, then the converted lemmas.
    replbase.copy(thelemmas = functionEqAxioms ::: applyAxioms ::: replbase.thelemmas)
  }

  // Collects the defined results of f over the set into a list
  def FlatMapSetToList[A, B](s: mutable.Set[A], f: A => Option[B]): List[B] = {
    // The list order follows the set's iteration order; None results are dropped.
    val lb = new ListBuffer[B]()
    s.foreach(x => {
      val y = f(x)
      if (y.isDefined) lb += y.get
    })
    lb.toList
  }

  /**
   * Used for every base by the spec-level apply. It adds no "@-def" axioms; addApply adds those
   * after all conversions.
   */
  private def toFirstOrder(state: State, lbase : Lemmabase) : Lemmabase = {
    state.resetNew()
    val replbase = lbase.mapBase((l: Lemmainfo0) => l.applySeqandSMTInfo(toFirstOrder(state, _)))

    val functionEqAxioms = FlatMapSetToList(state.newfunSortsMap,
      (pair: (TyCo, (List[Type], Type))) => functionEqualityAxiom(pair._1, pair._2._1, pair._2._2, state))
    lbase.copy(thelemmas = functionEqAxioms ::: replbase.thelemmas)
  }

  /**
   * Runs after every conversion of the spec, so funSortsMap already holds the sorts from all
   * bases, ops and datatypes. The lemmas are converted once more, and the "@-def" axioms are
   * placed before them.
   */
  private def addApply(state: State, ibase : Instlemmabase) : Instlemmabase = {
    val base = ibase.instlbbase
    val defops = Primitive.detunionmap_eq((sig : Signature) => sig.oplist ++ sig.poplist, ibase.instlbtopsigs)
    val replbase : Lemmabase = base.mapBase((l: Lemmainfo0) => l.applySeqandSMTInfo(toFirstOrder(state, _)))

    val applyAxioms = defops.flatMap({case op =>
      val ty = op.typ
      if(!ty.funtypep)
        None
      else {
        val argtys = ty.typelist.map(state.TypeToFOLType(_))
        val resty = state.TypeToFOLType(ty.typ)
        val funsort = state.TypeToSort(ty)
        if (!state.funSortsMap.contains(funsort, (argtys, resty)))
          None
        else
          Some(applyAxiom(op, state.applyFunctionConstant(op), state))
      }
    })

    val newBase = replbase.copy(thelemmas = applyAxioms ::: replbase.thelemmas)
    ibase.copy(instlbbase = newBase)
  }

  /**
   * Walks an expression bottom-up: arguments are converted first, then the head. An application
   * whose converted head has a sort type is rewritten into a call of the apply op.
   */
  private def toFirstOrder(holState: State, e: Expr): Expr =  {
    e match {
      case Ap(fct, termlist) =>
        val newParameters = termlist.map(toFirstOrder(holState, _))
        val newFunction = fct match {
          case InstOp(op: Op, insttype) =>
            val newop = op match {
              // ite and eq keep their polymorphic op; only their instance type is converted.
              case GlobalSig.ite_rop => op
              case GlobalSig.eq_rop => op
              // Parameters are the function value, its arguments and the new result. For a value
              // of nat → bool, the modify op is ]: nat_→_bool × nat × bool → nat_→_bool.
              case opWithModfunWith if opWithModfunWith.modfunopp =>
                val vartype = newParameters.head.typ
                val argrestypes = newParameters.tail.map(_.typ)
                holState.modifyFun(argrestypes.init, argrestypes.last)
              case op =>
                // The pattern match assumes every other applied op has a function type; any other
                // type raises a MatchError.
                val Some((opargs, opres)) = Funtype.unapply(op.typ)
                val newoptype = Type.mkfuntype(opargs.map(holState.TypeToFOL_addfunSorts(_)), holState.TypeToFOL_addfunSorts(opres))
                // An op whose type stays (a connective, a first-order op) stays itself: InstOp
                // compares its op by identity.
                if (newoptype == op.typ) op else op.copy(typ = newoptype)
            }

            val Some((instargs, instres)) = Funtype.unapply(insttype)
            val newinsttype = Type.mkfuntype(instargs.map(holState.TypeToFOL_addfunSorts(_)), holState.TypeToFOL_addfunSorts(instres))
            InstOp(newop, newinsttype)
          // A head that is not an op, such as a variable, is converted recursively. A
          // function-typed variable thereby gets a sort type.
          case _ =>
            toFirstOrder(holState, fct)
        }
        newFunction.typ match {
          case Funtype(_, _) =>
            mkap(newFunction, newParameters)
          // For a variable g: nat → bool applied to n, g becomes a nat_→_bool value and the term
          // becomes ](g, n). The apply op is typed from g's original function type.
          case Sorttype(_) =>
            val appyOp = holState.applyFun(fct.typ.typelist, fct.typ.typ).toInstOp
            Ap(appyOp, newFunction :: newParameters)
          case _ =>
            throw Typeerror("Unexpected type " + newFunction.typ + " in toFirstOrder")
        }

      // An op used as a value rather than applied: a function-typed op becomes its sort-typed
      // constant from the store, while a constant op is returned unchanged.
      case InstOp(op:Op, insttype) =>
        if(!op.typ.funtypep)
          e
        else
          holState.applyFunctionConstant(op).toInstOp
      case InstOp(numop, _) if numop.isInstanceOf[Numint] || numop.isInstanceOf[Numstring] =>
        e
      case x: Xov =>
        x.copy(typ = holState.TypeToFOL_addfunSorts(e.typ))
      // Bound variables are converted like free ones; the cast holds because the Xov case returns
      // an Xov.
      case All(vl, fma) => expr.All(vl.map(toFirstOrder(holState, _).asInstanceOf[Xov]), toFirstOrder(holState, fma))
      case Ex(vl, fma) => expr.Ex(vl.map(toFirstOrder(holState, _).asInstanceOf[Xov]), toFirstOrder(holState, fma))
      // The Numexpr wrapper is dropped and its inner expression is converted.
      case n:Numexpr =>
        toFirstOrder(holState, n.numexpr)
      // Any other expression form raises a Typeerror.
      case _ => throw Typeerror(List("Unexpected argument in toFirstOrder."))
    }
  }

  /**
   * Retypes an op so that each function-typed argument or result becomes its sort, recording that
   * sort. For example, an op of type (nat → nat) × list → list becomes nat_→_nat × list → list.
   */
  private def firstOrderOp(holState: HOLFunctionStore, op: Op): Op = op.typ match {
    case Sorttype(_) =>
      // constants are already first-order
      op
    case Funtype(typelist, typ) =>
      val newargtys = typelist.map(holState.TypeToFOL_addfunSorts(_))
      op.copy(typ = Type.mkfuntype(newargtys, holState.TypeToFOL_addfunSorts(typ)))
    case _ =>
      throw Typeerror("Unexpected type " + op.typ + " in firstOrderOp")
  }
}
