package kiv.smt

import kiv.expr._
import kiv.util._

// A node stands for a specification, given by its name.
case class SpecNode(spec: String)

// A directed edge between two specification nodes.
case class SpecEdge(override val source: SpecNode, override val target: SpecNode) extends GenericEdge[SpecNode]

/**
 * The translation of a specification and a goal for an SMT solver, and the solver's run. The
 * specification (its lemma bases and those of the specifications it uses) is translated once:
 * relevant axioms only, theories that the solver knows natively (integers, naturals, arrays,
 * lists, sets) mapped to the solver's, higher-order functions made first-order, and patterns
 * inferred for the rewrite rules. Each goal goes through the same steps with their states.
 */
class Algorithm(val solver: SMTSolver, spec0: => ExportSpec) {
  import Algorithm._

  private lazy val translated = {
    val spec1 = RelevanceFilter(spec0, solver)
    val spec2 = FunctionModificationConverter(spec1)
    val spec3 = if (kiv.config.smt.expandFunctionEquality) ExtensionalityReplacer(spec2) else spec2
    val (spec4, arrayState) = ArrayConverter(spec3, solver)
    val (spec4b, nonfreeState) = NonfreeDatatypeConverter(spec4)
    val spec5 = FreeDatatypeConverter(spec4b, true)
    val spec6 = IntConverter(spec5, solver)
    // the library's nat (built by 0 and +1) becomes the solver's integers; a nat of the user's own
    // constructors stays a data type
    val (spec7, natState) =
      if (spec6.dataTypes.exists(dt => dt.sortlist.contains(kiv.signature.GlobalSig.nat_sort) &&
                                       !dt.constructorlist.exists(_.constrop == kiv.signature.GlobalSig.nat_succ_rop)))
        (spec6, None)
      else { val (spec, state, _) = NatConverter2(spec6, solver, Map()); (spec, Some(state)) }
    val spec8 = ListConverter(spec7, solver)
    val (spec9, setMap) = SetConverter(spec8, solver)
    val spec10 = if (kiv.config.smt.equalityPredicateConversion) EqualityPredicateConverter(spec9) else spec9
    val (spec11, folState) = FOLTransformer(spec10)
    val (spec12, patState) = PatternInference(spec11)
    (spec12, arrayState, nonfreeState, natState, setMap, folState, patState)
  }

  private def translate_goal(seq: kiv.proof.Seq): GoalTransformationState = {
    val (spec, arrayState, nonfreeState, natState, setMap, folState, patState) = translated
    val fmas = seq.ant ::: seq.suc
    val ops = fmas.flatMap(getOpsWithBool).toSet -- spec.ops -- theoryOps
    val sorts = fmas.flatMap(getSortsOfExpr).toSet -- spec.sorts -- builtinSorts
    val gs0 = GoalTransformationState(seq, ops, Nil, sorts)
    val gs1 = FunctionModificationConverter(gs0)
    val gs2 = if (kiv.config.smt.expandFunctionEquality) ExtensionalityReplacer(gs1) else gs1
    val gs3 = ArrayConverter(gs2, arrayState)
    val gs4 = IntConverter(NonfreeDatatypeConverter(gs3, nonfreeState), solver)
    val gs5 = natState.fold(gs4)(NatConverter2(gs4, _))
    val gs6 = ListConverter(gs5)
    val gs7 = SetConverter(gs6, setMap)
    val gs8 = if (kiv.config.smt.equalityPredicateConversion) EqualityPredicateConverter(gs7) else gs7
    val gs9 = FOLTransformer(gs8, folState)
    PatternInference(gs9, patState)
  }

  /**
   * Whether the goal follows from the axioms, as far as the solver finds. The lemmas of the
   * top specification named in cyclicLemmas (those that use the lemma being proved) are left
   * out. The problem is written to debugfile, or to a temporary file. Gives the file, the
   * solver's result, the axioms, data types, sorts and operations of the problem.
   */
  def checkValidity(solvername: String, seq: kiv.proof.Seq, proofname: String, cyclicLemmas: List[String],
                    debugfile: Option[String], options: Set[SMTSolver.RuntimeOptions.Value], timeout: Int)
  : (String, SMTSolver.Result, List[(KIVLemmaName, kiv.lemmabase.Lemmainfo0)], List[OldDatatype], List[TyCo], Set[Op]) = {
    val spec = translated._1
    val gs = translate_goal(seq)
    val axioms = spec.allspecbases.zipWithIndex.flatMap { case (spb, i) =>
      spb.speclbbases.flatMap(ilb => ilb.instlbbase.thelemmas
        .filterNot(l => i == 0 && cyclicLemmas.contains(l.lemmaname))
        .map(l => (KIVLemmaName(spb.speclbname, ilb.instlbname, l.lemmaname), l)))
    }
    val datatypes = DatatypeSorter.sortDataTypes(spec.dataTypes, Nil, Nil, Nil).collect {
      case DatatypeSorter.DatatypeNode(dt) => dt
    }
    val sorts = (spec.uninterpretedSorts ++ gs.sorts).toList
    // the operations of the axioms sent that no data type or theory declares (as the goal's)
    val axiomops = axioms.flatMap(a => a._2.thelemma.ant ::: a._2.thelemma.suc).flatMap(getOpsWithBool).toSet -- spec.ops -- theoryOps
    val ops = spec.uninterpretedOps ++ gs.ops ++ axiomops
    val filename = debugfile.getOrElse({
      val f = java.io.File.createTempFile(solvername + "-" + proofname.replaceAll("[^A-Za-z0-9-]", "_"), ".smt2")
      f.deleteOnExit()
      f.getPath
    })
    SMTlib.createSMTlibFile(solvername, filename, sorts, ops, datatypes, spec.unconstrainedArrayInstances,
                            spec.listInstances, spec.setInstances, axioms, gs.axioms, gs.goal,
                            solver.features.contains(SMTSolver.Features.Sequences))
    val names: Map[String, SMTSolver.UnsatCorePart] =
      axioms.map(_._1).filter(n => n.lemmaname != "" && !n.lemmaname.contains(' '))
            .map(n => (n.specname + "-" + n.instname + "-" + n.lemmaname) -> n).toMap
    val result = solver.run(filename, names, options, timeout)
    (filename, result, axioms, datatypes, sorts, ops)
  }
}

object Algorithm {

  /** The operations of the theories that SMT-LIB has built in: booleans and integers. */
  val theoryOps: Set[Op] = {
    import kiv.signature.GlobalSig._
    Set(true_rop, false_rop, and_rop, or_rop, equiv_rop, imp_rop, not_rop, ite_rop, eq_rop,
        int_pdiv_rop, int_greater_rop, int_greatereq_rop, int_less_rop, int_lesseq_rop, int_sub_rop,
        int_pmod_rop, int_mult_rop, int_add_rop, int_unary_sub_rop)
  }

  val builtinSorts: Set[TyCo] = Set(kiv.signature.GlobalSig.bool_sort, kiv.signature.GlobalSig.int_sort)

  /** The operations that occur in e, the boolean connectives included. */
  def getOpsWithBool(e: Expr): Set[Op] = e match {
    case InstOp(op: Op, _) => Set(op)
    case Ap(fct, args) => getOpsWithBool(fct) ++ args.flatMap(getOpsWithBool)
    case Lambda(_, body) => getOpsWithBool(body)
    case All(_, fma) => getOpsWithBool(fma)
    case Ex(_, fma) => getOpsWithBool(fma)
    case Numexpr(n) => getOpsWithBool(n)
    case _ => Set()
  }

  /** The sorts of the variables and operations in e. */
  def getSortsOfExpr(e: Expr): Set[TyCo] = {
    val tys = e.free.map(_.typ) ::: getOpsWithBool(e).toList.map(_.typ)
    tys.flatMap(_.sorts_of_type).toSet
  }

  /** One algorithm for each solver whose program is installed, on the current unit's
   *  specification with its theorem base and those of the specifications it uses; the entry of
   *  Datas.smtdatalist. */
  def smtdatalist(specname: String, topspec: kiv.spec.Spec, base: kiv.lemmabase.Lemmabase,
                  speclemmabases: List[kiv.lemmabase.Speclemmabase], dvg: kiv.project.Devgraph): List[(String, Algorithm)] = {
    lazy val spec = ExportSpec(specname, topspec, base, speclemmabases, dvg)
    SMTSolver.SolverType.values.toList.filter(SolverFactory.available).map(st =>
      (st.toString, new Algorithm(SolverFactory(st), spec)))
  }
}
