/*
 * Rewrites the array instances of an export spec for an SMT solver, in one of two ways depending
 * on whether the solver offers unconstrained arrays. Without that feature, each instance becomes a
 * non-free datatype whose constructors are mkarray and write, and its read, write and size ops
 * become uninterpreted. With it, each instance becomes a datatype with a single toArray
 * constructor over a function-like sort and a nat size, and gets a rewritten extensionality axiom,
 * generated read, write, size and toFun-read axioms, and a solver array instance. The spec-level
 * apply returns a State mapping each mkarray op to its instance, and the goal-level apply needs
 * that State so that goals and axioms rewrite mkarray applications the same way. Before rewriting,
 * filterAxioms drops recursive definitions of ops that already have both a size and an index-read
 * axiom.
 */
package kiv.smt

import kiv.config
import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Eq, Equiv, Imp, Ite}
import kiv.expr.ExprConstrs._
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase, SpeclemmabaseList}
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig.{nat_less_op, nat_sort, nat_type}
import kiv.util.Typeerror

/**
  * This object is reponsible for the complete translation for arrays.
  * It is responsible for removing array instances.
  * Furthermore it adds the coerceto axioms between A(X^{elem}_{nat}) and fun(nat){elem} and rewrites A.{.,..} to A.[] mk-fun.
  *
  */
object ArrayConverter {



  /**
   * Returns the converted spec with arrayInstances emptied in both branches, together with the
   * State; the fallback branch returns an empty State, so no mkarray rewriting happens later.
   */
  def apply(spec : ExportSpec, solver : SMTSolver) : (ExportSpec, State) = {
    if(!solver.features.contains(SMTSolver.Features.UnconstrainedArrays)) {
      /* Solver does not support arrays Use Kiv's default translation */
      val newNonfreeDatatypes = spec.arrayInstances.map(inst => {
        // The instance's extensionality axiom is carried over unchanged as the datatype's only
        // axiom.
        OldDatatype("array", inst.instname, List(inst.sort), List(Constructor(inst.mkarray, None), Constructor(inst.write, None)), freely = false, List(inst.extensionalityAxiom))
      })
      // Each instance contributes a Set of read, write and size, so the same op listed twice is
      // counted once.
      val newOps: List[Op] = spec.arrayInstances.flatMap(inst => Set(inst.read, inst.write, inst.size))
      val newUninterpretedOps: Set[Op] = spec.uninterpretedOps ++ newOps
      val newDataTypes : List[OldDatatype] = spec.dataTypes ++ newNonfreeDatatypes
      (spec.copy(arrayInstances = Nil, uninterpretedOps= newUninterpretedOps, dataTypes = newDataTypes), State(Map()))
    } else {
      val newNonfreeDatatypes = spec.arrayInstances.map(inst => {
        // The .get throws if an instance has no extensionality axiom, so this branch requires
        // every instance to have one.
        val (extAxName, extaxiom) = inst.extensionalityAxiom.get
        /** extensionality axiom has the form
          * |- (a = b) <-> ...
          */
        val (ar1, ar2) = extaxiom match {
          // Accepts only a sequent with empty antecedent and one succedent of the form (a = b) <->
          // ..., where a and b are variables; the right side is discarded and any other shape
          // raises a Typeerror.
          case Seq(Nil, List(Ap(GlobalSig.equiv_op, List(Ap(InstOp(GlobalSig.eq_rop, _), List(ar1 : Xov, ar2 : Xov)), _)))) => (ar1, ar2)
          case _ => throw Typeerror("predefined array-spec has illegal extensionality axiom.")
        }
        // The new right side says two arrays are equal exactly when they have the same size and
        // the same toFun image, which lets the solver decide array equality through its own
        // function sort.
        val newrhs = Con(Eq(OpAp(inst.size, List(ar1)), OpAp(inst.size, List(ar2))),
          Eq(OpAp(toFunOp(inst), List(ar1)), OpAp(toFunOp(inst), List(ar2))))
        val ap = Equiv(Eq(ar1, ar2), newrhs)
        val newextaxiom = Seq(Nil, List(ap))
        // Only toArray remains as constructor; mkarray and write are expressed through it by the
        // generated axioms and the rewriting.
        OldDatatype("array", inst.instname, List(inst.sort), List(mkarrayConstructor(inst)), freely = false,
          List(Some((extAxName, newextaxiom))))
      })
      // Operators introduced by this translation become uninterpreted, including toFun and the
      // per-sort mkfun op.
      val newUninterpretedOps: Set[Op] = spec.arrayInstances.flatMap(inst => List(inst.read, inst.write, mkFunarrayOp(inst), toFunOp(inst), inst.size)).toSet
      // Each solver array uses the generated fun sort as array sort, nat as index sort and the
      // instance's element type as value sort.
      val smtArrayInstances : List[UnconstrainedArrayInstance] = spec.arrayInstances.map(inst => UnconstrainedArrayInstance(FunarraySort(inst), nat_sort, inst.elem, FunarrayRead(inst), FunarrayWrite(inst), Some(inst)))
      // Under the test setting, any solver instance that compares equal to the one built from the
      // New helpers is dropped.
      val smtArrayInstancesFinal : List[UnconstrainedArrayInstance] = if(config.smt.arrayConverterTest) {
        val funarry = spec.arrayInstances.map(inst => UnconstrainedArrayInstance(FunarraySortNew(inst), nat_sort, inst.elem, FunarrayReadNew(inst), FunarrayWriteNew(inst), Some(inst)))
        smtArrayInstances.flatMap(testuai => if(funarry.contains(testuai)) None else Some(testuai))
      } else smtArrayInstances
      // mkarray is the key, so rewriting recognises an instance by applications of its constructor
      // op.
      val state = State(spec.arrayInstances.map(inst => (inst.mkarray, inst)).toMap)
      // Filtering runs on every base before the constructor rewriting below.
      val remainingSpecbases: List[Speclemmabase] = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases).mapBases(base => filterAxioms(base, spec.arrayInstances))
      val optArrayInstance = if(spec.specname == "array")
        spec.arrayInstances.find(inst => inst.instname == "")
      else None
      // Only bases of the spec named array get generated axioms, and only for the instance whose
      // instname matches the base's instance name; every base has its axioms rewritten.
      val newSpecbases = SpeclemmabaseList.toSpeclemmabaseList(remainingSpecbases).mapBases((base, specname, instname) => {
        val optInst = if(specname == "array")
          spec.arrayInstances.find(inst => inst.instname == instname)
        else None
        replaceArrayConstructor(base, optInst, state)})
      val newUninterpretedOpsAll: Set[Op] = spec.uninterpretedOps ++ newUninterpretedOps
      val newDataTypes : List[OldDatatype] = spec.dataTypes ++ newNonfreeDatatypes

      (spec.copy(allspecbases = newSpecbases, uninterpretedOps= newUninterpretedOpsAll, dataTypes = newDataTypes,
        arrayInstances = Nil, unconstrainedArrayInstances = smtArrayInstancesFinal), state)
    }

  }

  /**
   * Applies the same mkarray-to-toArray rewriting to every goal formula and to every axiom carried
   * with the goal.
   */
  def apply(goalState: GoalTransformationState, state: ArrayConverter.State) : GoalTransformationState = {
    val newGoal = goalState.goal.mapFmas(e => replaceArrayConstructor(state)(e))
    val newAxioms = goalState.axioms.map(ax => ax.applySeqandSMTInfo(e => replaceArrayConstructor(state)(e)))
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }

  /**
   * An op counts as array-defined when the base has both an At and a Size axiom for it; its
   * Recursive axioms are then removed. Example: with size(f(x)) = n, f(x).[m] = b and f(y) = body,
   * the last lemma is dropped; with only the size lemma present, f(y) = body is kept.
   */
  private def filterAxioms(base: Lemmabase, arrayInstances : List[ArrayInstance]) : Lemmabase = {
    val sizeOps : List[Op] = arrayInstances.map(_.size)
    val atOps : List[Op] = arrayInstances.map(_.read)
    val arraySorts : List[TyCo] = arrayInstances.map(_.sort)
    val axiomTypes : List[(Lemmainfo0, Option[(Op, AxiomType.Type)])] = base.thelemmas.map(axiom => (axiom, getAxiomType(axiom, sizeOps, atOps, arraySorts)))
    // Folds the classified lemmas into a map from op to the set of axiom kinds seen for it;
    // unclassified lemmas are skipped by flatMap.
    val funToAxiomTypes : Map[Op, Set[AxiomType.Type]] = axiomTypes.flatMap(_._2).foldLeft(Map[Op, Set[AxiomType.Type]]())({
      case (state, (op, typ)) => state.updated(op, state.getOrElse(op, Set[AxiomType.Type]()) + typ)
    })
    val funWithAtSize : Set[Op] = funToAxiomTypes.filter({ case (op, types) => types.contains(AxiomType.At) && types.contains(AxiomType.Size)}).map(_._1).toSet
    val newlemmas = axiomTypes
      .filter({
        case (_, Some((op, AxiomType.Recursive))) if funWithAtSize.contains(op) => false
        case _ => true
      })
      .map(_._1)
    base.copy(thelemmas = newlemmas)
  }

  /**
   * Classifies a lemma by the op defined in it, or returns None; the cases are tried in order, so
   * a lemma matching the size pattern is never classified as At or Recursive.
   */
  private def getAxiomType(axiom: Lemmainfo0, sizeOps : List[Op], atOps : List[Op], arraySorts : List[TyCo]) : Option[(Op, AxiomType.Type)] = {

    import AxiomType._

    // Lemmas with zero or several succedent formulas are never classified and so never filtered.
    if(axiom.thelemma.suc.size != 1)
      None
    else {
      // A guarded definition p -> lhs = rhs is classified by its conclusion alone.
      val realSuc = axiom.thelemma.suc.head match {
        case Imp(_, e1) => e1
        case e => e
      }
      realSuc match {
        /*
         * Handle axiom of the form: size(array(fun, n)) = n
         */
        case Eq(Ap(InstOp(fct1 : Op, _), List(Ap(InstOp(fct2 : Op, _), _))), _) if sizeOps.contains(fct1) => Some((fct2, Size))
        /*
         * Handle axiom of the form: array(fun, n).[m] = body
         */
        case Eq(Ap(InstOp(fct1 : Op, _), List(Ap(InstOp(fct2 : Op, _), _), _)), _) if atOps.contains(fct1) => Some((fct2, At))
        /*
         * Handle axiom of the form: recfun1(..) = body
         */
        case Eq(Ap(InstOp(fct1 : Op, _), _), _) if fct1.typ.funtypep && fct1.typ.typ.sortp && arraySorts.contains(fct1.typ.typ.toSort) => Some((fct1, Recursive))
        case _ => None
      }
    }
  }

  // non-instantiated TyCo for sort X of F[X,nat]{elem}
  private def FunarraySort(arrayInstance: ArrayInstance) : TyCo = TyCo(Symbol("fun" + arrayInstance.sort.sortsym.name), 0)
  // op .[.]: fun(nat){elem}, nat -> elem
  def FunarrayRead(arrayInstance: ArrayInstance) : Op = arrayInstance.read.copy(typ = Type.mkfuntype(List(FunarraySort(arrayInstance).toType, nat_type), arrayInstance.elem), optdomain = None)
  // op .[. := .] : fun(nat){elem}, nat, elem -> fun(nat){elem}
  private def FunarrayWrite(arrayInstance: ArrayInstance) : Op = arrayInstance.write.copy(typ = Type.mkfuntype(List(FunarraySort(arrayInstance).toType, nat_type, arrayInstance.elem), FunarraySort(arrayInstance).toType), optdomain = None)
  // op .toArray : fun(nat){elem}, nat -> X[nat]{elem}
  private def toArrayOp(arrayInstance: ArrayInstance) : Op = {
    // The fun sort is the first argument type and the array sort is the result, so toArray(fun, n)
    // builds an array of size n.
    val smtSort = FunarraySort(arrayInstance).toType
    val arraySort = arrayInstance.sort.toType
    OpXovConstrs.mkcachedop(Symbol(".toArray"), Type.mkfuntype(List(smtSort, nat_type), arraySort), 16, None)
  }
  // op .toFun : X[nat]{elem} -> fun(nat){elem}
  def toFunOp(arrayInstance: ArrayInstance) : Op = OpXovConstrs.mkcachedop(Symbol(".toFun"), Type.mkfuntype(List(arrayInstance.sort.toType), FunarraySort(arrayInstance).toType), 1, None)


  /**
   * Used with config.smt.arrayConverterTest
   */


  // non-instantiated TyCo named after the op of toFunOpNew
  private def FunarraySortNew(arrayInstance: ArrayInstance) : TyCo = TyCo(toFunOpNew(arrayInstance).opsym, 0)
  // op .[.]: fun(nat){elem}, nat -> elem
  def FunarrayReadNew(arrayInstance: ArrayInstance) : Op = arrayInstance.read.copy(typ = Type.mkfuntype(List(FunarraySortNew(arrayInstance).toType, nat_type), arrayInstance.elem), optdomain = None)
  // op .[. := .] : fun(nat){elem}, nat, elem -> fun(nat){elem}
  private def FunarrayWriteNew(arrayInstance: ArrayInstance) : Op = arrayInstance.write.copy(typ = Type.mkfuntype(List(FunarraySortNew(arrayInstance).toType, nat_type, arrayInstance.elem), FunarraySortNew(arrayInstance).toType), optdomain = None)
  // op ] : nat -> elem
  def toFunOpNew(arrayInstance: ArrayInstance) : Op = OpXovConstrs.mkcachedop(Symbol("]"), Type.mkfuntype(List(nat_type), arrayInstance.elem), 1, None)

  /**
   * The toArray op becomes the sole constructor of the replacement datatype.
   */
  private def mkarrayConstructor(arrayInstance: ArrayInstance) : Constructor = Constructor(toArrayOp(arrayInstance), None)
  // op mkfun : nat -> fun(nat){elem}
  private def mkFunarrayOp(arrayInstance: ArrayInstance) : Op = OpXovConstrs.mkcachedop(Symbol("mkfun" + arrayInstance.sort.sortsym.name), Type.mkfuntype(List(nat_type), FunarraySort(arrayInstance).toType), 0, None)

  /**
   * Rewrites mkarray applications in every axiom of the base and, when an instance is given, also
   * prepends four generated definitions named after the array sort.
   */
  def replaceArrayConstructor(base : Lemmabase, optArrayInstance : Option[ArrayInstance], state : ArrayConverter.State) : Lemmabase = {

    val replbase = base.mapBase(axiom => axiom.applySeqandSMTInfo(e => replaceArrayConstructor(state)(e)))
    if(optArrayInstance.isEmpty) {
      replbase
    } else {
      val arrayInstance = optArrayInstance.get
      // The .get again requires the instance to carry an extensionality axiom; its name is the
      // base for the dependency names.
      val extName = arrayInstance.extensionalityAxiom.get._1
      val readax: Lemmainfo0 = readAxiom(arrayInstance, extName)
      val writeax: Lemmainfo0 = writeAxiom(arrayInstance, extName)
      val sizeax: Lemmainfo0 = sizeAxiom(arrayInstance, extName)
      val funarreadax: Lemmainfo0 = toArraytoFunReadAxiom(arrayInstance, extName)
      // New axioms go in front of the rewritten ones; the existing lemmas keep their order.
      val newLemmas = funarreadax :: sizeax :: readax :: writeax :: replbase.thelemmas
      replbase.copy(thelemmas = newLemmas)
    }
  }

  /**
    * Replace X(n) with X.toArray(mkfun(n), n)
    */
  private def replaceArrayConstructor(state : ArrayConverter.State)(e : Expr) : Expr = {
    // Only applications of a known mkarray op match; the assert enforces that such an application
    // has exactly one argument, the size. Example: mkarray(5) becomes toArray(mkfun(5), 5).
    def replaceFun : PartialFunction[Expr, Expr] = {
      case Ap(InstOp(op : Op, _), termlist) if state.arrayInstanceMap.contains(op) =>
        assert(termlist.size == 1)
        val arrayInstance = state.arrayInstanceMap(op)
        val size = termlist.head
        OpAp(toArrayOp(arrayInstance), List(OpAp(mkFunarrayOp(arrayInstance), List(size)), size))
    }
    ToolBox.replaceHOL(e, replaceFun)
  }

  // lemmas of the array specification the generated axioms depend on
  def readWriteDependencies(extAxiomKivName: KIVLemmaName) = List(
    extAxiomKivName.copy(lemmaname = "Put-same"),
    extAxiomKivName.copy(lemmaname = "Put-other"),
    extAxiomKivName.copy(lemmaname = "Size-put"),
    /* extensionality-lemma */
    extAxiomKivName
  )

  /** ar[n] = if(n < ar.size, ar.toFun[n], mkfun(ar.size)[n]) */
  private def readAxiom(arrayInstance: ArrayInstance, extKivName : KIVLemmaName) : Lemmainfo0 = {
    // For n below the size, reading goes through toFun; otherwise the value equals mkfun(size)[n],
    // the same default as a fresh array of that size. Example: size 3, n = 5 gives mkfun(3)[5].
    val arXov = Xov(Symbol("ar"), arrayInstance.sort.toType, flexiblep = false)
    val nXov = Xov(Symbol("n"), nat_type, flexiblep = false)
    val lhs : Expr = OpAp(arrayInstance.read, List(arXov, nXov))
    val arraysize = OpAp(arrayInstance.size, List(arXov))
    val oldrhs : Expr = OpAp(FunarrayRead(arrayInstance), List(OpAp(toFunOp(arrayInstance), List(arXov)), nXov))
    val newrhselse = OpAp(FunarrayRead(arrayInstance), List(OpAp(mkFunarrayOp(arrayInstance), List(arraysize)), nXov))
    val newrhs = Ite(Ap(nat_less_op, List(nXov, arraysize)), oldrhs, newrhselse)
    val suc : Expr = Eq(lhs, newrhs)
    ToolBox.create_smt_linfo(arrayInstance.sort.sortsym.name + " read-def", TreeConstrs.mkseq(Nil, List(suc)), SMTInfo(lhs :: Nil, Nil, readWriteDependencies(extKivName)))
  }

  /** fun.toArray(n).size = n */
  private def sizeAxiom(arrayInstance: ArrayInstance, extKivName : KIVLemmaName) : Lemmainfo0 = {
    // Fixes the size of a toArray image to its nat argument whatever function is wrapped.
    val funXov = Xov(Symbol("fun"), FunarraySort(arrayInstance).toType, flexiblep = false)
    val nXov = Xov(Symbol("n"), nat_type, flexiblep = false)
    val lhs = OpAp(arrayInstance.size, List(OpAp(toArrayOp(arrayInstance), List(funXov, nXov))))
    val suc : Expr = Eq(lhs, nXov)
    ToolBox.create_smt_linfo(arrayInstance.sort.sortsym.name + " size-def", TreeConstrs.mkseq(Nil, List(suc)), SMTInfo(lhs :: Nil, Nil, readWriteDependencies(extKivName)))
  }

  /** ar[n := e] = if(n < ar.size, ar.toFun[n := e].toArray(ar.size), ar) */
  private def writeAxiom(arrayInstance: ArrayInstance, extKivName : KIVLemmaName) : Lemmainfo0 = {
    val arXov = Xov(Symbol("ar"), arrayInstance.sort.toType, flexiblep = false)
    val nXov = Xov(Symbol("n"), nat_type, flexiblep = false)
    val eXov = Xov(Symbol("e"), arrayInstance.elem, flexiblep = false)
    val lhs = OpAp(arrayInstance.write, List(arXov, nXov, eXov))
    // A write below the size updates the function via toFun, the fun-sort write and toArray,
    // keeping the old size; a write at or beyond the size returns ar unchanged. Example: size 3,
    // writing at 3 yields ar.
    val suc : Expr = Eq(lhs, Ite(Ap(nat_less_op, List(nXov, OpAp(arrayInstance.size, List(arXov)))), OpAp(toArrayOp(arrayInstance), List(OpAp(FunarrayWrite(arrayInstance), List(OpAp(toFunOp(arrayInstance), List(arXov)), nXov, eXov)), OpAp(arrayInstance.size, List(arXov)))), arXov))
    ToolBox.create_smt_linfo(arrayInstance.sort.sortsym.name + " write-def", TreeConstrs.mkseq(Nil, List(suc)), SMTInfo(lhs :: Nil, Nil, readWriteDependencies(extKivName)))
  }

  /** fun.toArray(n).toFun[m] = if(m < n, fun[m], mkfun(n)[m]) */
  private def toArraytoFunReadAxiom(arrayInstance: ArrayInstance, extKivName : KIVLemmaName) : Lemmainfo0 = {
    // Relates wrapping and unwrapping: indices below n read the wrapped function, others read
    // mkfun(n), matching the out-of-range case of the read axiom.
    val funXov = Xov(Symbol("fun"), FunarraySort(arrayInstance).toType, flexiblep = false)
    val nXov = Xov(Symbol("n"), nat_type, flexiblep = false)
    val mXov = Xov(Symbol("m"), nat_type, flexiblep = false)
    val lhs = OpAp(FunarrayRead(arrayInstance), List(OpAp(toFunOp(arrayInstance), List(OpAp(toArrayOp(arrayInstance), List(funXov, nXov)))), mXov))
    // Without this lemma the solver could not link toFun of a toArray term back to the function it
    // wraps.
    val suc = Eq(lhs, Ite(Ap(nat_less_op, List(mXov, nXov)),  OpAp(FunarrayRead(arrayInstance), List(funXov, mXov)), OpAp(FunarrayRead(arrayInstance), List(OpAp(mkFunarrayOp(arrayInstance), List(nXov)), mXov))))
    ToolBox.create_smt_linfo(arrayInstance.sort.sortsym.name + " toArraytoFunRead-def", TreeConstrs.mkseq(Nil, List(suc)), SMTInfo(lhs :: Nil, Nil, readWriteDependencies(extKivName)))
  }

  /**
   * Array-Instances are identified by the name of the constructor function (mkarray). We filter the goal and assumptions for applications
   * of these functions.
   */
  case class State(arrayInstanceMap: Map[Op, ArrayInstance])

  /**
   * The three lemma shapes getAxiomType recognises, used by filterAxioms to decide which recursive
   * definitions to remove.
   */
  object AxiomType extends Enumeration {
    type Type = Value
    val At, Size, Recursive = Value
  }
}
