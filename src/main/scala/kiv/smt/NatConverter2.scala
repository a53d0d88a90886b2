/*
 * Encodes the nat sort for an SMT solver through int: nat operations become int operations, and
 * results are wrapped in a toNat function and arguments in a toInt function. Axioms linking the
 * two functions are added to the top lemma base. The first apply rewrites the exported spec and
 * returns a NatState2 of old-to-new operation maps. The second apply needs that state to rewrite a
 * goal and its axioms, so the spec must be converted first. Both applies reach expressions through
 * convertNat, which passes an ordered partial function to replaceHOL.
 */
package kiv.smt

import kiv.expr._
import kiv.proof.TreeConstrs
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Seqgoal, SpeclemmabaseList}
import kiv.signature._
import kiv.util.Primitive
import kiv.config
import kiv.smt.NatConverter.NatState2

import ToolBox._

object NatConverter2 {

  /**
   * Int numeral 0, used as the lower bound in every nonnegativity guard (x >= 0) built below.
   */
  private val Zero = ExprConstrs.mknumint(BigInt(0), GlobalSig.int_type)

  /**
   * Used to declare, as uninterpreted int operations, the counterparts of the nat operations a
   * spec uses. It covers every member of allNatOps, so the lookup at its use cannot fail.
   */
  val natToIntOps = Map(GlobalSig.nat_less_rop -> GlobalSig.int_less_rop,
    GlobalSig.nat_lesseq_rop -> GlobalSig.int_lesseq_rop,
    GlobalSig.nat_greater_rop -> GlobalSig.int_greater_rop,
    GlobalSig.nat_greatereq_rop -> GlobalSig.int_greatereq_rop,
    GlobalSig.nat_add_rop -> GlobalSig.int_add_rop,
    GlobalSig.nat_succ_rop -> GlobalSig.int_succ_rop,
    GlobalSig.nat_psub_rop -> GlobalSig.int_sub_rop,
    GlobalSig.nat_ppred_rop -> GlobalSig.int_pred_rop,
    GlobalSig.nat_mult_rop -> GlobalSig.int_mult_rop,
    GlobalSig.nat_pmod_rop -> GlobalSig.int_pmod_rop,
    GlobalSig.nat_pdiv_rop -> GlobalSig.int_pdiv_rop)

  /**
   * Comparisons yield a boolean, so convertNat converts their arguments but does not wrap the
   * result in toNat.
   */
  val compareOps = Map(GlobalSig.nat_less_rop -> GlobalSig.int_less_rop,
    GlobalSig.nat_lesseq_rop -> GlobalSig.int_lesseq_rop,
    GlobalSig.nat_greater_rop -> GlobalSig.int_greater_rop,
    GlobalSig.nat_greatereq_rop -> GlobalSig.int_greatereq_rop)

  /**
   * These operations yield a nat, so convertNat wraps the int result in toNat. Truncated
   * subtraction maps to natMinus, which the axioms constrain, not to plain int subtraction; pred
   * is handled by its own case.
   */
  val natBinops = Map(GlobalSig.nat_add_rop -> GlobalSig.int_add_rop,
    GlobalSig.nat_mult_rop -> GlobalSig.int_mult_rop,
    GlobalSig.nat_pmod_rop -> GlobalSig.int_pmod_rop,
    GlobalSig.nat_pdiv_rop -> GlobalSig.int_pdiv_rop,
    GlobalSig.nat_succ_rop -> GlobalSig.int_succ_rop,
    GlobalSig.nat_psub_rop -> natMinus.op.rawop.asInstanceOf[Op])

  val toIntSymbol = Symbol(".toInt")

  /*
   * Replace all occurrences of nat by int.
   */
  def apply(spec: ExportSpec, solver: SMTSolver, newSortOpGraphEdges: Map[TyCo, Set[Op]]): (ExportSpec, NatConverter.State, Map[TyCo, Set[Op]]) = {
    // Preconditions: no array instances, every data type is either over the int sort alone or
    // free, and no data type has extensionality axioms.
    assert(spec.arrayInstances.isEmpty)
    assert(spec.dataTypes forall (dt => (dt.sortlist == List(GlobalSig.int_sort) || dt.freely) && dt.extensionalityAxioms.forall(_.isEmpty)))
    // Without the nat sort or linear arithmetic, the spec is returned unchanged with an empty
    // state, so the second apply then changes nothing.
    if (spec.sorts.contains(GlobalSig.nat_sort) && solver.features.contains(SMTSolver.Features.LinearArithmetic)) {

      // Multiplication, division and modulo are converted only when the solver also supports
      // nonlinear arithmetic; otherwise their terms keep the nat type.
      val allNatOps = Set(GlobalSig.nat_less_rop,
        GlobalSig.nat_lesseq_rop,
        GlobalSig.nat_greater_rop,
        GlobalSig.nat_greatereq_rop,
        GlobalSig.nat_add_rop,
        GlobalSig.nat_succ_rop,
        GlobalSig.nat_psub_rop,
        GlobalSig.nat_ppred_rop) ++ (if (solver.features.contains(SMTSolver.Features.NonlinearArithmetic)) Set(GlobalSig.nat_mult_rop,
        GlobalSig.nat_pdiv_rop,
        GlobalSig.nat_pmod_rop)
      else Set())

      val newIntOps = (allNatOps intersect spec.ops) map natToIntOps

      // Yields the operations the axioms mention (natMinus, toInt, toNat, int subtraction and >=)
      // together with the axioms themselves.
      val (additionalOps, natAxioms) = natSpecification(spec, allNatOps)

      // Data types over nat are dropped because nat becomes an uninterpreted sort.
      val newDatatypes = spec.dataTypes filter (dt => !dt.sortlist.contains(GlobalSig.nat_sort))

      val (newSets, cardMap) = if (solver.features.contains(SMTSolver.Features.Sets)) {
        val oldSets = spec.setInstances
        val oldcards = oldSets map (_.cardinality)
        // Each cardinality operation keeps its name and arguments but now returns int; cardMap
        // maps old to new so terms can be rewritten.
        val newcards = oldcards map convertTargetSortToInt
        val sets = Primitive.Map2((si: SetInstance, newcard: Op) => si.copy(cardinality = newcard), oldSets, newcards)
        (sets, (oldcards zip newcards).toMap)
      } else (spec.setInstances, Map[Op, Op]())

      // The length, extract, indexof and at operations of each list are replaced by seq.*
      // operations with int positions and lengths.
      val newLists = spec.listInstances map (list => list.copy(sequenceOps = convertLen(list.sequenceOps)))
      // Old and new lists are flattened the same way (an absent SequenceOps adds nothing to
      // either), so zipping them pairs each old operation with its replacement.
      val oldseqops = spec.listInstances flatMap (_.sequenceOps)
      val newseqops = newLists flatMap (_.sequenceOps)
      val lengthopMap = (oldseqops map (_.lengthop) zip (newseqops map (_.lengthop))).toMap
      val extractopMap = (oldseqops map (_.extractop) zip (newseqops map (_.extractop))).toMap
      val indexofopMap = (oldseqops map (_.indexofop) zip (newseqops map (_.indexofop))).toMap
      val atopMap = (oldseqops map (_.atop) zip (newseqops map (_.atop))).toMap

      // The state also records allNatOps, which limits which arithmetic operations convertNat
      // rewrites.
      val state = NatConverter.NatState2(lengthopMap, extractopMap, indexofopMap, atopMap, cardMap, allNatOps)

      // nat stays, as an uninterpreted sort, because toInt and toNat still mention it.
      val newUninterpretedSorts = spec.uninterpretedSorts + GlobalSig.nat_sort + GlobalSig.int_sort
      // additionalOps contains the toInt operation
      val newUninterpretedOps = spec.uninterpretedOps -- allNatOps ++ newIntOps ++ additionalOps
      val newSortOpGraphEdgesApplied = newSortOpGraphEdges
      // Every lemma of every spec base is converted, including its SMT patterns.
      val convSpecbases1 = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases) mapBases (convertNat(_, state))

      // the nat axioms are added to the top lemma base
      val topSbase = convSpecbases1.head
      // The heads assume at least one spec base and one instance base; the axioms are prepended to
      // that lemma base's lemmas.
      val topIbase = topSbase.speclbbases.head
      val topBase = topIbase.instlbbase
      val convtopIbase = topIbase.copy(instlbbase = topBase.copy(thelemmas = natAxioms ::: topBase.thelemmas))
      val convSpecbases2 = topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail) :: convSpecbases1.tail
      (spec.copy(allspecbases = convSpecbases2, uninterpretedSorts = newUninterpretedSorts, uninterpretedOps = newUninterpretedOps, dataTypes = newDatatypes, listInstances = newLists, setInstances = newSets), state, newSortOpGraphEdgesApplied)
    } else
      (spec, NatConverter.NatState2(Map(), Map(), Map(), Map(), Map(), Set()), Map())
  }

  /**
   * natmaps must be the NatState2 returned by the first apply; any other State makes the cast
   * throw.
   */
  def apply(goalState: GoalTransformationState, natmaps: NatConverter.State): GoalTransformationState = {
    val state2 = natmaps.asInstanceOf[NatState2]
    val newGoal = goalState.goal.mapFmas(convertNat(_, state2))
    val newAxioms = goalState.axioms map (_.applySeqandSMTInfo(convertNat(_, state2)))
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  /**
   * Works both as a constructor and as an extractor pattern, as convertToInt uses it.
   */
  private object toInt extends FormulaPattern.UnaryOperatorAp {
    val funtype = Type.mkfuntype(List(GlobalSig.nat_type), GlobalSig.int_type)
    val op = InstOp(OpXovConstrs.mkcachedop(toIntSymbol, funtype, 1, None), funtype)
  }

  private object toNat extends FormulaPattern.UnaryOperatorAp {
    val funtype = Type.mkfuntype(List(GlobalSig.int_type), GlobalSig.nat_type)
    val op = InstOp(OpXovConstrs.mkcachedop(Symbol(".toNat"), funtype, 1, None), funtype)
  }

  /**
   * Int-typed truncated subtraction, constrained only by the axioms from natSpecification.
   */
  private object natMinus extends FormulaPattern.BinaryOperatorAp {
    val funtype = Type.mkfuntype(List(GlobalSig.int_type, GlobalSig.int_type), GlobalSig.int_type)
    val op = InstOp(OpXovConstrs.mkcachedop(Symbol("nat-"), funtype, -8, None), funtype)
  }

  /**
   * Builds each axiom as a sequent whose antecedent requires its int variables to be nonnegative.
   */
  private def natSpecification(spec: ExportSpec, allNatOps: Set[Op]) = {
    val i = Xov(Symbol("i"), GlobalSig.int_type, false)
    val j = Xov(Symbol("j"), GlobalSig.int_type, false)
    val k = Xov(Symbol("k"), GlobalSig.int_type, false)
    val n = Xov(Symbol("n"), GlobalSig.nat_type, false)
    val m = Xov(Symbol("m"), GlobalSig.nat_type, false)

    var ops = Set[Op]()
    val validAxioms = List()
    var natAxioms = List[Lemmainfo0]()

    // For i >= j, natMinus is ordinary subtraction: natMinus(5, 3) = 5 - 3 = 2.
    val minusAxiomNatEqInt: Expr = FormulaPattern.Imp(FormulaPattern.Int.GreaterEq(i, j), FormulaPattern.Eq(natMinus(i, j), FormulaPattern.Int.Minus(i, j)))
    ops ++= Set(natMinus.op.rawop.asInstanceOf[Op], GlobalSig.int_sub_rop, GlobalSig.int_greatereq_rop)
    natAxioms :+= create_smt_linfo("nat minus", TreeConstrs.mkseq(List(FormulaPattern.Int.GreaterEq(i, Zero.toInstOp), FormulaPattern.Int.GreaterEq(j, Zero.toInstOp)), List(minusAxiomNatEqInt)))

    // Relates nested subtractions, e.g. natMinus(natMinus(7, 2), 3) = 2 = natMinus(7, 2 + 3).
    val minusDistriLhs: Expr = natMinus(natMinus(i, j), k)
    val minusDistriRhs: Expr = natMinus(i, FormulaPattern.Int.Plus(j, k))
    val minusDistri: Expr = FormulaPattern.Eq(minusDistriLhs, minusDistriRhs)
    natAxioms :+= create_smt_linfo("nat minus-distri", TreeConstrs.mkseq(List(FormulaPattern.Int.GreaterEq(i, Zero.toInstOp), FormulaPattern.Int.GreaterEq(j, Zero.toInstOp), FormulaPattern.Int.GreaterEq(k, Zero.toInstOp)), List(minusDistri)))

    // natMinus is never negative for nonnegative arguments, which also constrains the case i < j.
    val minusAxiomGreaterEqZ: Expr = FormulaPattern.Int.GreaterEq(natMinus(i, j), Zero.toInstOp)
    ops ++= Set(GlobalSig.int_sub_rop, GlobalSig.int_greatereq_rop)
    natAxioms :+= create_smt_linfo("nat greaterEqZ", TreeConstrs.mkseq(List(FormulaPattern.Int.GreaterEq(i, Zero.toInstOp), FormulaPattern.Int.GreaterEq(j, Zero.toInstOp)), List(minusAxiomGreaterEqZ)))

    // toNat undoes toInt on every nat, and toInt undoes toNat on every nonnegative int, so equal
    // toInt values imply equal nats.
    val toNatToIntAxiom: Expr = FormulaPattern.Imp(FormulaPattern.Int.GreaterEq(i, Zero.toInstOp), FormulaPattern.Eq(toInt(toNat(i)), i))
    val toIntToNatAxiom: Expr = FormulaPattern.Eq(toNat(toInt(n)), n)
    ops ++= Set(toInt.op.rawop.asInstanceOf[Op], toNat.op.rawop.asInstanceOf[Op])

    natAxioms :+= create_smt_linfo("nat toInttoNat", TreeConstrs.mkseq(List(), List(toIntToNatAxiom)))
    natAxioms :+= create_smt_linfo("int toNattoInt", TreeConstrs.mkseq(List(), List(toNatToIntAxiom)))

    // The pattern toInt(n) lets the solver instantiate the axiom for every toInt term it sees.
    val nToInt = toInt(n)
    val toIntAxiom: Expr = FormulaPattern.Int.GreaterEq(nToInt, Zero.toInstOp)
    natAxioms :+= create_smt_linfo("nat toInt", TreeConstrs.mkseq(List(), List(toIntAxiom)), SMTInfo(List(nToInt)))
    (ops, natAxioms)
  }

  /**
   * These overloads lift the expression conversion to lemma bases, lemmas and SMT infos;
   * otherDependencies is kept as is.
   */
  private def convertNat(base: Lemmabase, natmaps: NatState2): Lemmabase = base.mapBase(convertNat(_, natmaps))

  private def convertNat(linfo: Lemmainfo0, natmaps: NatState2): Lemmainfo0 =
    linfo.copy(lemmagoal = Seqgoal(linfo.thelemma.mapFmas(convertNat(_, natmaps))), smtinfos = linfo.smtinfos map (convertNat(_, natmaps)))

  private def convertNat(smtinfo: SMTInfo, natmaps: NatState2): SMTInfo =
    SMTInfo(smtinfo.pattern map (convertNat(_, natmaps)), smtinfo.nopattern map (convertNat(_, natmaps)), smtinfo.otherDependencies)

  /**
   * The first case whose guard matches wins, so the maps from the state are tried before the
   * comparison and arithmetic tables.
   */
  private def convertNat(e: Expr, natmaps: NatState2): Expr = {
    def replaceFun(natmaps: NatState2): PartialFunction[Expr, Expr] = {
      // seq.len: list -> int
      // seq.extract: list x int x int -> list
      // seq.indexof: list x list x int -> int
      // seq.at: list x int -> list
      // card: 'a -> int
      // conversion of nat_less_rop, nat_lesseq_rop, nat_greater_rop, nat_greatereq_rop
      case ap@Ap(InstOp(op: Op, _), args) if natmaps.lengthMap isDefinedAt op => toNat(ExprConstrs.mkopap(natmaps.lengthMap(op), ap.termlist))
      // The list argument stays; both nat position arguments become ints.
      case ap@Ap(InstOp(op: Op, _), args) if natmaps.extractMap isDefinedAt op =>
        ExprConstrs.mkopap(natmaps.extractMap(op), List(ap.termlist.head, convertToInt(ap.termlist.tail.head), convertToInt(ap.termlist.tail.tail.head)))
      // indexof returns a nat position, so the result is wrapped; only the third argument (a
      // position) is converted.
      case ap@Ap(InstOp(op: Op, _), args) if natmaps.indexofMap isDefinedAt op =>
        toNat(ExprConstrs.mkopap(natmaps.indexofMap(op), List(ap.termlist.head, ap.termlist.tail.head, convertToInt(ap.termlist.tail.tail.head))))
      // at returns a list, so only the index is converted and no toNat is added.
      case ap@Ap(InstOp(op: Op, _), args) if natmaps.atMap isDefinedAt op => ExprConstrs.mkopap(natmaps.atMap(op), List(ap.termlist.head, convertToInt(ap.termlist.tail.head)))
      case ap@Ap(InstOp(op: Op, _), args) if natmaps.cardMap isDefinedAt op => toNat(ExprConstrs.mkopap(natmaps.cardMap(op), ap.termlist))
      // E.g. n < m becomes toInt(n) < toInt(m) over int.
      case ap@Ap(InstOp(op: Op, _), args) if compareOps isDefinedAt op => ExprConstrs.mkopap(compareOps(op), ap.termlist map convertToInt)
      // E.g. a + toNat(x) becomes toNat(toInt(a) + x), since convertToInt strips an existing
      // toNat.
      case ap@Ap(InstOp(op: Op, _), args) if natBinops.isDefinedAt(op) && natmaps.natOps(op) => toNat(ExprConstrs.mkopap(natBinops(op), ap.termlist map convertToInt))
      // nat numerals become int numerals wrapped in toNat
      case InstOp(Numint(index, typ), _) if GlobalSig.nat_type == typ => toNat(ExprConstrs.mknumint(index, GlobalSig.int_type).toInstOp)
      // pred(x) becomes toNat(natMinus(toInt(x), 1))
      case ap@Ap(GlobalSig.nat_ppred_op, args) => toNat(Ap(natMinus.op, List(convertToInt(ap.termlist.head), ExprConstrs.mknumint(BigInt(1), GlobalSig.int_type).toInstOp)))

      // equalities
      case FormulaPattern.Eq(e1, e2) if e1.typ == GlobalSig.nat_type =>
        // Comparing the toInt images is sound because toInt is injective under the axioms.
        FormulaPattern.Eq(convertToInt(e1), convertToInt(e2))
      // Quantoren
      case x: Xov if GlobalSig.nat_type == x.typ && config.smt.useIntVars => toNat(Xov(x.xovsym, GlobalSig.int_type, x.flexiblep))
      // E.g. ∀ n:nat. φ becomes ∀ n:int. n >= 0 → φ; the existential case adds the guard with a
      // conjunction.
      case all@All(vl, fma) if config.smt.useIntVars =>
        val (newvl, intxovs) = VltoNat(vl)
        // Quantifiers without nat variables are returned unchanged.
        if (intxovs.isEmpty) all
        else
          All(newvl, FormulaPattern.Imp(FormulaFct.mkrawconjunction(intxovs map (ix => FormulaPattern.Int.GreaterEq(ix, Zero.toInstOp))), fma))
      case ex@Ex(vl, fma) if config.smt.useIntVars =>
        val (newvl, intxovs) = VltoNat(vl)
        if (intxovs.isEmpty) ex
        else
          Ex(newvl, FormulaPattern.Con(FormulaFct.mkrawconjunction(intxovs.map(ix => FormulaPattern.Int.GreaterEq(ix, Zero.toInstOp))), fma))
    }

    replaceHOL(e, replaceFun(natmaps))
  }

  /**
   * Only nat variables are retyped, keeping their symbol and flexibility. The returned int
   * variables are in reverse order.
   */
  def VltoNat(vl: List[Xov]): (List[Xov], List[Xov]) = {
    // E.g. [n:nat, b, m:nat] gives ([n:int, b, m:int], [m:int, n:int]).
    var intxovs: List[Xov] = List()
    val newvl = vl map (x => if (x.typ == GlobalSig.nat_type) {
      val ix = Xov(x.xovsym, GlobalSig.int_type, x.flexiblep)
      intxovs = ix :: intxovs
      ix
    } else x)
    (newvl, intxovs)
  }

  /**
   * Removing a toNat wrapper avoids toInt(toNat(x)), which only a guarded axiom could simplify.
   */
  private def convertToInt(e: Expr): Expr = e match {
    case toNat(x) => x
    case _ => toInt(e)
  }

  /**
   * Only the result type changes from nat to int; symbol, argument types, priority and domain are
   * kept.
   */
  def convertTargetSortToInt(op: Op) = {
    assert(op.typ.typ == GlobalSig.nat_type)
    op.copy(op.opsym, Type.mkfuntype(op.typ.typelist, GlobalSig.int_type), op.prioint, op.optdomain)
  }

  /**
   * The list type is the first type argument of the old length operation's type; an absent
   * SequenceOps stays absent.
   */
  def convertLen(seqops: Option[SequenceOps]): Option[SequenceOps] =
    seqops map { so =>
      val listtype = so.lengthop.typ.typeargs.head
      val clengthop = Op(Symbol("seq.len"), Type.mkfuntype(List(listtype), GlobalSig.int_type), 0, None)
      val cextractop = Op(Symbol("seq.extract"), Type.mkfuntype(List(listtype, GlobalSig.int_type, GlobalSig.int_type), listtype), 0, None)
      val cindexofop = Op(Symbol("seq.indexof"), Type.mkfuntype(List(listtype, listtype, GlobalSig.int_type), GlobalSig.int_type), 0, None)
      val catop = Op(Symbol("seq.at"), Type.mkfuntype(List(listtype, GlobalSig.int_type), listtype), 0, None)
      so.copy(lengthop = clengthop, extractop = cextractop, indexofop = cindexofop, atop = catop)
    }

}
