/*
 * Turns the axiomatised finite-set specifications of an SMT export into sets the solver interprets
 * natively. The spec-level apply reads one SetInstance from each instance of the "set-basic" base
 * and adds intersection, difference and minus from matching "set-union" instances. It then drops
 * the axioms the solver no longer needs and rewrites every insert and minus application into a
 * union or difference with a singleton. The resulting op map must then be passed to the goal-level
 * apply, so that goals and axioms get the same rewrite.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.signature.GlobalSig
import kiv.smt.ToolBox._
import kiv.util.Typeerror

import scala.collection.mutable

object SetConverter {
  /**
   * Returns the spec unchanged with an empty map when the solver lacks set support or no
   * "set-basic" base exists. Otherwise it returns the rewritten spec and the op map that the
   * goal-level apply needs.
   */
  def apply(spec: ExportSpec, solver: SMTSolver): (ExportSpec, mutable.Map[Op, (Op, Op)]) = {
    if (!solver.features.contains(SMTSolver.Features.Sets)) return (spec, mutable.Map())
    // retrieve interpretation of set base instances
    var allspecbases = spec.allspecbases
    val setbasicix = allspecbases.indexWhere(x => x.speclbname == "set-basic")
    if (setbasicix == -1) return (spec, mutable.Map())
    // Yields one SetInstance per instance of set-basic, in base order. getSetInstance throws
    // Typeerror if any instance lacks the expected operations.
    var setinstances = allspecbases.find(x => x.speclbname == "set-basic")
      .map(x => x.speclbbases.map(y => getSetInstance(y))).getOrElse(Nil)
    // clear instances for set-basic-spec from unnecessary axioms
    val setbasicspecbase = allspecbases(setbasicix)
    val newilbs_setinstance = setbasicspecbase.speclbbases.map(instlbbases_setbasic)
    val newbasicspecbase = setbasicspecbase.copy(speclbbases = newilbs_setinstance)
    allspecbases = allspecbases.updated(setbasicix, newbasicspecbase)
    // clear instances of set-union-spec from unnecessary axioms and collect difference and intersection
    val setunionix = allspecbases.indexWhere(x => x.speclbname == "set-union")
    if (setunionix != -1){
      val setunionspecbase = allspecbases(setunionix)
      // Runs only after setinstances is built, because each set-union instance is matched to a set
      // instance by its instance name.
      val (newilbs, newinstances) = setunion_instlbbases_newinstance(setunionspecbase.speclbbases, setinstances)
      val newunionspecbase = setunionspecbase.copy(speclbbases = newilbs)
      allspecbases = allspecbases.updated(setunionix, newunionspecbase)
      setinstances = newinstances
    }
    val opMap = getReplaceOpMap(setinstances)
    // Rewrites every lemma in all bases, not only the set bases, because insert and minus may
    // appear in any lemma.
    allspecbases = allspecbases.mapBases(x => replaceAddDeleteOp(x, opMap))
    val newinterpretedSorts = setinstances.map(_.sort)
    val newinterpretedOps = setinstances.flatMap(_.getOps())
    // The set sorts and their operations are now interpreted by the solver, so they are removed
    // from the uninterpreted sets; the synthetic one and union ops are removed too, where present.
    val newUninterpretedSorts = spec.uninterpretedSorts -- newinterpretedSorts
    val newUninterpretedOps = spec.uninterpretedOps -- newinterpretedOps
    (spec.copy(allspecbases = allspecbases, uninterpretedSorts = newUninterpretedSorts,
      uninterpretedOps = newUninterpretedOps, setInstances = setinstances), opMap)
  }

  /**
   * Applies the insert/minus rewrite to the goal and to every axiom. opMap should come from the
   * spec-level apply; with an empty map nothing changes.
   */
  def apply(goalState: GoalTransformationState, opMap: mutable.Map[Op, (Op, Op)]) = {
    val newGoal = goalState.goal.mapFmas(replaceAddDeleteOp(opMap, _))
    val newAxioms = goalState.axioms.map(x => x.applySeqandSMTInfo(replaceAddDeleteOp(opMap, _)))
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  /**
   * Expects the instance signature to contain one non-polymorphic sort and exactly five
   * operations. The empty set must be listed first, and the others are found by type. The
   * singleton and union ops are built here and do not come from the signature.
   */
  def getSetInstance(instlb: Instlemmabase): SetInstance = {
    val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))
    if(sig.sortlist.length != 1) throw Typeerror("predefined set-basic-spec does not define one sort")
    if(sig.oplist.length != 5) throw Typeerror("predefined set-basic-spec does not define five total operations (∅, ++, ⊆, #, ∈)")
    val setsort = sig.sortlist.head
    if(setsort.tycoarity != 0) throw Typeerror(List("predefined set-spec defines polymorphic sort"))
    val settype = Type.mktyap(setsort, Nil)
    if(settype != sig.oplist.head.typ) throw Typeerror(List("Empty Set Type is wrong"))
    val empty = sig.oplist.head
    // Insert is the binary op returning the set type whose argument types include it. Its second
    // argument type is taken as the element type, so insert(set, elem) is assumed.
    val insertop= sig.oplist.find(x =>
      x.typ.funtypep && x.typ.typelist.contains(settype) && x.typ.typelist.length == 2 && x.typ.typ == settype)
    if (insertop.isEmpty) throw Typeerror("Cannot find append operation in set instance " + instlb.instlbname)
    val insert = insertop.get
    val elemtype = insert.typ.typelist(1)
    val subsetop = sig.oplist.find(x =>
      x.typ.funtypep && x.typ.typelist == List(settype, settype) && x.typ.typ == GlobalSig.bool_type)
    if (subsetop.isEmpty) throw Typeerror("Cannot find subset operation in set instance " + instlb.instlbname)
    val subset = subsetop.get
    val cardiop = sig.oplist.find(x =>
      x.typ.funtypep && x.typ.typelist == List(settype) && x.typ.typ == GlobalSig.nat_type)
    if (cardiop.isEmpty) throw Typeerror("Cannot find cardinality operation in set instance " + instlb.instlbname)
    val cardinality = cardiop.get
    val elemofop = sig.oplist.find(x =>
      x.typ.funtypep && x.typ.typelist == List(elemtype, settype) && x.typ.typ == GlobalSig.bool_type)
    if (elemofop.isEmpty) throw Typeerror("Cannot find contains operation in set instance " + instlb.instlbname)
    val elemof = elemofop.get
    // Singleton constructor elem → set. The rewrite turns insert(s, a) into ∪(s, }(a)).
    val one = Op(Symbol("}"), Type.mkfuntype(List(elemtype), settype), 0, None)
    val union = Op(Symbol("∪"), Type.mkfuntype(List(settype, settype), settype), 9, Option.empty)
    SetInstance(instlb.instlbname, setsort, elemtype, empty, insert, cardinality, subset,
      elemof, one, union, Option.empty)
  }

  /**
   * Removes the basic set axioms, which native set support replaces. Lemmas with other names are
   * kept.
   */
  def instlbbases_setbasic(instlb:Instlemmabase):Instlemmabase = {
    val base = instlb.instlbbase
    val lems = base.thelemmas
    val remlems= lems.filterNot(x => List("Extension", "In-empty", "In-insert",	"Size-empty", "Size-insert", "Subset", "gen").contains(x.lemmaname))
    val rembase = base.copy(thelemmas = remlems)
    instlb.copy(instlbbase = rembase)
  }

  /**
   * For each set-union instance, it attaches UnionOps to the set instance with the same name and
   * strips the union axioms. It throws Typeerror if the instance, the minus op or either axiom is
   * missing.
   */
  def setunion_instlbbases_newinstance(instlbs:List[Instlemmabase],setinstances:List[SetInstance]):(List[Instlemmabase], List[SetInstance]) = {
    var newsetinstances = setinstances
    val newinstlbs: List[Instlemmabase] = instlbs.map(instlb => {
      val setinstix = newsetinstances.indexWhere(x => x.instname == instlb.instlbname)
      if (setinstix == -1) throw Typeerror("Cannot find set instance with name " + instlb.instlbname)
      val setinst = setinstances(setinstix)
      val settype = setinst.sort.toType
      val elemtype = setinst.elem
      val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))
      // Minus has type (set, elem) → set, the same shape as insert, so it can be rewritten the
      // same way.
      val minusop = sig.oplist.find(x =>
        x.typ.funtypep && x.typ.typelist == List(settype,elemtype) && x.typ.typ == settype)
      if(minusop.isEmpty) throw Typeerror("Cannot find minus op in set union instance " + instlb.instlbname)
      val minus = minusop.get
      val intersecax = instlb.instlbbase.thelemmas.find(x => x.lemmaname == "Intersect")
      if(intersecax.isEmpty) throw Typeerror("Cannot find axiom Intersect in set-union instance " + instlb.instlbname)
      // The op is read from the axiom's structure. In the first succedent formula, fma1 must take
      // as its second argument an application of the op; for example, in a ∈ op(s1, s2) the op is
      // the function of op(s1, s2).
      val intersecop = Some(intersecax.get.thelemma.suc.head.fma1.termlist.tail.head.fct.rawop.asInstanceOf[Op])
      val intersec = intersecop.get
      val diffax = instlb.instlbbase.thelemmas.find(x => x.lemmaname == "Difference")
      if(diffax.isEmpty) throw Typeerror("Cannot find axiom Difference in set-union instance " + instlb.instlbname)
      val diffop = Some(diffax.get.thelemma.suc.head.fma1.termlist.tail.head.fct.rawop.asInstanceOf[Op])
      val diff = diffop.get
      // Update Set Instance with Intersection and Difference
      newsetinstances = newsetinstances.updated(setinstix, setinst.copy(unionOps = Some(UnionOps(intersec, diff, minus))))
      val base = instlb.instlbbase
      val lems = base.thelemmas
      val remlems= lems.filterNot(x => List("One", "Union", "Intersect", "Difference", "Delete").contains(x.lemmaname))
      val rembase = base.copy(thelemmas = remlems)
      instlb.copy(instlbbase = rembase)
    })
    (newinstlbs, newsetinstances)
  }

  /**
   * Rewrites every lemma sequent and its SMT info in one lemma base.
   */
  def replaceAddDeleteOp(base: Lemmabase, opMap: scala.collection.mutable.Map[Op, (Op, Op)]): Lemmabase = {
    base.mapBase(_.applySeqandSMTInfo(replaceAddDeleteOp(opMap, _)))
  }

  private def replaceAddDeleteOp(opMap: scala.collection.mutable.Map[Op, (Op, Op)], e: Expr): Expr = {
    replaceHOL(e, replaceFun(opMap))
  }

  /**
   * Maps each insert to (union, singleton), and each minus found by the set-union step to
   * (difference, singleton). If two instances share an op, the later instance's entry wins.
   */
  private def getReplaceOpMap(setinstances: List[SetInstance]) = {
    val opMap = scala.collection.mutable.Map[Op, (Op, Op)]()
    for (inst <- setinstances) {
      opMap += ((inst.insert, (inst.union, inst.one)))
      if (inst.unionOps.nonEmpty) {
        opMap += ((inst.unionOps.get.minus, (inst.unionOps.get.difference, inst.one)))
      }
    }
    opMap
  }

  /**
   * Matches only applications with exactly two arguments whose op is a key of opMap. For example,
   * minus(s, a) becomes difference(s, }(a)).
   */
  private def replaceFun(opMap: mutable.Map[Op, (Op, Op)]): PartialFunction[Expr, Expr] = {
    // rewrite op(set, elem) into uniondiffop(set, oneop(elem))
    case (Ap(InstOp(fct, _), List(setarg, elemarg))) if opMap.isDefinedAt(fct.asInstanceOf[Op]) =>
      val (uniondiffop, oneop) = opMap.get(fct.asInstanceOf[Op]).get
      ExprConstrs.mkopap(uniondiffop, List(setarg, ExprConstrs.mkopap(oneop, List(elemarg))))
  }
}
