/*
 * Translates a proof goal, together with its sorts, operations, datatypes, list, set and array
 * instances and axioms, into an SMT-LIB script for Z3 or CVC4 and writes it to a file.
 * createSMTlibFile first clears the object-level name tables, then fills opmap: built-in solver
 * names for set, sequence, list and array operations, then generated names for datatype
 * constructors and selectors, then for all remaining operations via new_z3name. Only after that
 * does it print, because every printer reaches operation names through opname, which reads opmap.
 * The script declares everything before it is used and ends with the negated goal and check-sat.
 */
package kiv.smt

import kiv.expr._
import kiv.fileio.file
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint.xformat
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util._

import scala.collection.mutable.{HashMap, HashSet}

object SMTlib {

  /**
   * Sort names that become SMT-LIB built-in sort names when the declare-sort lines are printed;
   * any other name passes through unchanged.
   */
  val sortmap: Map[String,String] = Map("int" -> "Int", "bool" -> "Bool", "string" -> "String")
  /**
   * For each target sort, the names already given to its datatype constructors; new_z3name numbers
   * any later operation of that sort whose name would clash with one of them.
   */
  var z3constrmap = new HashMap[TyCo,List[String]]()
  var z3nonoverloadables = new HashSet[String]()
  // for uninterpreted ops, list of same-named ops for overloading resolution
  var revopmap = new HashMap[String,List[Op]]()
  /**
   * The solver name of every operation that will be printed; opname throws if an operation is
   * missing, so each one must be entered here before printing starts.
   */
  var opmap = HashMap[Op,String]()
  /**
   * When true, new_z3name renames only against z3nonoverloadables and skips the revopmap and
   * constructor checks below.
   */
  val resolve_overloading = false

  /**
   * Two operations count as overloadable when their argument sorts or their result sort differ. A
   * constant has no arguments and its type is its result sort, so two constants of the same sort
   * are never overloadable.
   */
  def overloadable(op1: Op, op2: Op): Boolean = {
    val (argsorts1, targetsort1) = if (op1.typ.funtypep) (op1.typ.typelist.init, op1.typ.typelist.last) else (Nil, op1.typ)
    val (argsorts2, targetsort2) = if (op2.typ.funtypep) (op2.typ.typelist.init, op2.typ.typelist.last) else (Nil, op2.typ)
    !(targetsort1 == targetsort2 && argsorts1 == argsorts2)
  }

  /**
   * Derives a solver name from the operation's symbol but does not record it; addOp and
   * createSMTlibFile enter the result into the tables.
   */
  def new_z3name(op: Op): String = {
    val opname = op.opsym.name
    // A name starting with '(' is already an SMT-LIB expression and is returned unchanged.
    if (opname(0) == '(')
      return opname

    var z3name = opname
    // Names that are SMT-LIB core operators get a trailing "_", so a user operation "+" becomes
    // "+_".
    if (List("+","-","*","/","%","<","<=",">",">=","=","=>","and","not","or").contains(z3name))
      z3name = z3name + "_"
    // Names starting with "." or "@" are reserved in SMT-LIB (CVC4 refuses them, such as ".toInt"):
    // they get a leading "_".
    if (z3name(0) == '.' || z3name(0) == '@')
      z3name = "_" + z3name
    // Here renaming appends 0, 1, 2 … to the original name until it leaves z3nonoverloadables, so
    // "head" becomes "head0".
    if (resolve_overloading) {
      var i = 0
      while (z3nonoverloadables.contains(z3name)) {
        z3name = opname+i.toString
        i = i + 1
      }
      return z3name
    }
    // Result sort, used to look up the constructor names that this operation must avoid.
    val targetsort = if (op.typ.funtypep) op.typ.typ.tyco else op.typ.tyco
    var optexistingOps = revopmap.get(z3name)
    // An operation that already owns this name keeps it, so naming the same operation twice gives
    // the same result.
    if (optexistingOps.nonEmpty && optexistingOps.get.contains(op))
      return z3name // use same name for same ops
    var i = 0
    var nonoverloadableopexists =
      optexistingOps.nonEmpty && optexistingOps.get.exists(exop => !overloadable(exop,op))
    var z3constrsfortargetsort = z3constrmap.getOrElse(targetsort,List())
    // Numbers the original symbol until the name is held by no operation and no constructor of the
    // same result sort. Example: if "f" is taken, try "f0"; if that is taken too, "f1". A name
    // like ".x" becomes "_.x0".
    while (optexistingOps.nonEmpty || z3constrsfortargetsort.contains(z3name)) {
      z3name = opname+i.toString
      if (z3name(0) == '.' || z3name(0) == '@')
        z3name = "_" + z3name
      optexistingOps = revopmap.get(z3name)
      if (optexistingOps.nonEmpty && optexistingOps.get.contains(op))
        return z3name // use same name for same ops
      nonoverloadableopexists =
        optexistingOps.nonEmpty && optexistingOps.get.exists(exop => overloadable(exop,op))
      z3constrsfortargetsort = z3constrmap.getOrElse(targetsort,List())
      i = i+1
    }
    return z3name
  }

  /**
   * Looks up the operation's solver name and puts it in SMT-LIB symbol form with toSMTlibstring.
   */
  def opname(op: Op): String = {
    val opname = opmap.get(op)
    if (opname.isEmpty)
      throw Typeerror("Unknown operation "+op.opsym.name + ":" + kiv.printer.Prettyprint.xpp(op.typ));
    return toSMTlibstring(opname.get)
  }

  /**
   * Z3 options written at the top of the script; this header sets no logic.
   */
  val Z3header = """(set-option :smt.auto-config false) ; disable automatic self configuration
(set-option :smt.mbqi false) ; disable model-based quantifier instantiation
(set-option :smt.ematching true) ; enable ematching
(set-option :smt.macro-finder true)
(set-option :smt.pull_nested_quantifiers false)
(set-option :unsat_core true)
(set-option :timeout 50)
"""

  /**
   * CVC4 options, including the logic, written instead of the Z3 header when solvername is "CVC4".
   */
  val CVC4header = """
(set-option :mbqi none)
(set-option :e-matching true) ; enable ematching
(set-option :macros-quant true)
;(set-options :macros-quant-mode all) ;; default is ground, there is also ground-uf
(set-option :incremental true) ;; necessary?
(set-option :produce-unsat-cores true)
(set-option :stats true)
(set-option :lang smt2.6)
(set-logic ALL_SUPPORTED)
"""
  /**
   * Builds the whole script in one string and overwrites the file. ops holds the operations to
   * declare; those mapped to solver built-ins or declared elsewhere are taken out of the working
   * copy ops0 so they get no second declaration.
   */
  def createSMTlibFile(solvername: String, filename: String, sorts: List[TyCo], ops: Set[Op],
                       dataTypes : List[OldDatatype], unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                       listInstances: List[ListInstance], setInstances: List[SetInstance],
                       axioms: List[(KIVLemmaName, Lemmainfo0)], goalaxioms : List[Lemmainfo0],
                       goal: Seq, withSequences:Boolean): Unit =
  {
    // With sequences only select and store are reserved; otherwise the list function names of the
    // chosen solver are reserved as well.
    z3nonoverloadables =
      if (withSequences) HashSet("select","store")
      else
        if (solvername == "CVC4")
          HashSet("nil","cons","head","tail","select","store")
        else HashSet("nil","insert","head","tail","select","store")
    // The three tables are object fields, so each run starts from empty tables; otherwise names
    // from an earlier file would force numbered names here.
    opmap = new HashMap[Op,String]() // ensure an empty opmap for every invocation of createSMTlibfile
    z3constrmap = new HashMap[TyCo,List[String]]() // dito
    revopmap = new HashMap[String,List[Op]]() // dito
    // Operations still to be named and then declared in the operations section.
    var ops0 = ops

    // Names an operation and records it in both directions. Calling it twice for the same
    // operation throws, because new_z3name returns the name that operation already holds, and the
    // operation is then found in revopmap.
    def addOp(op : Op): Unit = {
      val z3name = new_z3name(op)
      opmap += (op -> z3name)
      val exops = revopmap.getOrElse(z3name,List())
      if (exops contains op)
        throw Typeerror("same operation with z3name already in revopmap")
      revopmap += (z3name -> (op :: exops))
    }

    // Names an optional sequence operation only when it is present and removes it from ops0.
    def addOptOpRemops0(optop: Option[Op]): Unit =
      if (optop.nonEmpty) {
        addOp(optop.get)
        ops0 = ops0 - optop.get
      }

    // handle built-in operators for sets, sequences and arrays first
    for (set <- setInstances) {
      // z3name of empty set contains its sort
      opmap += (set.empty -> ("(as emptyset (Set " + toSMTlib(set.elem) + "))"))
      // Set operations map straight to the solver's set functions and get no declaration.
      opmap += (set.cardinality -> "card")
      opmap += (set.subset -> "subset")
      opmap += (set.elemof -> "member")
      opmap += (set.union -> "union")
      opmap += (set.one -> "singleton")
      if (set.unionOps.nonEmpty) {
        opmap += (set.unionOps.get.intersect -> "intersection")
        opmap += (set.unionOps.get.difference -> "setminus")
      }
    }

    // Without sequences, lists use a List datatype: the script declares it itself only for CVC4,
    // where the prepend function is "cons"; for Z3 it is "insert".
    for (li <- listInstances) {
      if (withSequences) {
        // Only an empty list that is an operation gets a name.
        if (li.empty.opp)
          // z3name of empty sequence contains its sort
          opmap += (li.empty.asInstanceOf[Op] -> ("(as seq.empty (Seq " + toSMTlib(li.elem) + "))"))

        // prepend, first and rest get generated names; toSMTlib for the list instance declares
        // them after the Seq sort definition.
        addOp(li.prepend); ops0 = ops0 - li.prepend
        addOp(li.first); ops0 = ops0 - li.first
        addOp(li.rest); ops0 = ops0 - li.rest
        if (li.sequenceOps.isEmpty)
          throw Typeerror("Feature Sequences is present but no sequenceOps available")
        val seqops = li.sequenceOps.get
        // Sequence operations with a direct counterpart in the solver's sequence theory map to
        // that built-in and are removed from ops0.
        opmap += (seqops.oneop -> "seq.unit"); ops0 = ops0 - seqops.oneop
        if (seqops.appendop.nonEmpty) {opmap += (seqops.appendop.get -> "seq.++"); ops0 = ops0 - seqops.appendop.get}
        opmap += (seqops.lengthop -> "seq.len"); ops0 = ops0 - seqops.lengthop
        addOptOpRemops0(seqops.firstnop)
        addOptOpRemops0(seqops.restnop)
        addOptOpRemops0(seqops.lastnop)
        addOptOpRemops0(seqops.butlastnop)
        addOptOpRemops0(seqops.sublistop)
        addOptOpRemops0(seqops.positionop)
        addOptOpRemops0(seqops.getop)
        if (seqops.prefixop.nonEmpty) {opmap += (seqops.prefixop.get -> "seq.prefixof"); ops0 = ops0 - seqops.prefixop.get}
        if (seqops.postfixop.nonEmpty) {opmap += (seqops.postfixop.get -> "seq.suffixof"); ops0 = ops0 - seqops.postfixop.get}
        opmap += (seqops.extractop -> "seq.extract")
        opmap += (seqops.indexofop -> "seq.indexof")
        opmap += (seqops.atop -> "seq.at")
        opmap += (seqops.containsop -> "seq.contains")
      } else {
        if (li.empty.opp)
          opmap += (li.empty.asInstanceOf[Op] -> "nil")
        if (solvername == "CVC4")
          opmap += (li.prepend -> "cons")
        else opmap += (li.prepend -> "insert")
        opmap += (li.first -> "head")
        opmap += (li.rest -> "tail")
      }
    }
    // Array reads and writes become select and store on an Array with Int indices.
    for (ar <- unconstrainedArrayInstances) {
      opmap += (ar.read -> "select")
      opmap += (ar.write -> "store")
    }

    // Constructors and selectors are named before the remaining operations, so new_z3name, via
    // z3constrmap and revopmap, pushes any clashing operation to a numbered name.
    for (dt <- dataTypes; cs <- dt.constructorlist) {
      val constr = cs.constrop
      if (constr.opp) {
        // we need to differentiate between overloaded constructors
        val targetsort = if (constr.typ.funtypep) constr.typ.typ.tyco else constr.typ.tyco
        // Constructors are checked only against constructors of the same result sort; two
        // constructors of one sort with the same resulting name throw.
        val z3constrname = new_z3name(constr.asInstanceOf[Op])
        val constrsforsort = z3constrmap.getOrElse(targetsort,List())
        if (constrsforsort contains z3constrname)
          throw Typeerror("Cannot reuse constructor name "+z3constrname)
        z3constrmap += (targetsort -> (z3constrname :: constrsforsort))
        opmap += (constr.asInstanceOf[Op] -> z3constrname)
      }
      // A selector can already be in revopmap when it is listed under more than one constructor,
      // so it is added only once.
      if (cs.selectors.nonEmpty)
        for (sel <- cs.selectors.get) {
          val z3sel = new_z3name(sel)
          opmap += (sel -> z3sel)
          val exsels = revopmap.getOrElse(z3sel,List())
          if (!(exsels contains sel))
            revopmap += (z3sel -> (sel :: exsels))
        }
    }

    // Every operation left in ops0 gets a generated name and later a declare-fun or declare-const.
    for (op <- ops0)
      addOp(op)

    if (sorts.contains(GlobalSig.bool_sort))
      System.err.println("Warning: bool_sort should not be given to SMTlib")
    if (sorts.contains(GlobalSig.int_sort))
      System.err.println("Warning: int_sort should not be given to SMTlib")

    // bool and int are predeclared, they have to be omitted here
    val sorts1 = Primitive.detdifference_eq(sorts, List(GlobalSig.int_sort, GlobalSig.bool_sort))

    // Sort names go through sortmap, so a sort named "int" is printed as Int.
    val rawsortnames = for (tyco <- sorts1) yield tyco.tycosym.name
    val sortnames = for (x <- rawsortnames) yield sortmap.getOrElse(x, x)
    val str =
      // xformat takes Lisp-format directives: ~A inserts a value, ~% and ~2% add line breaks, and
      // ~{~A~^~%~} prints a list one item per line. The sections follow the order in which SMT-LIB
      // needs declarations: sorts, then instance sorts, datatypes and operations, then axioms.
      // Last comes the goal, asserted negated under the name "goal", so unsat from check-sat means
      // the goal holds.
      xformat("""~A~2%;;;sorts~%~{~A~^~%~}~2%~A~A~A~A;;;operations~%~{~A~^~%~}~2%;;;axioms~%~{~A~^~%~}~2%;;;axioms from goal~%~{~A~^~%~}~2%;;;goal~%~A~2%(check-sat)~%""",
        if (solvername == "CVC4") CVC4header else Z3header,
        for (na <- sortnames) yield xformat("(declare-sort ~A 0)", toSMTlibstring(na)),
        if (listInstances.isEmpty) ""
        else xformat ("~A;;;lists~%~{~A~^~%~}~2%",
            // the generic List datatype is only declared for CVC4
            if (solvername == "CVC4")
              """(declare-datatypes ((List 1))
                            ((par (T) ((cons (head T) (tail (List T))) (nil)))))

                     """
            else "",
          for (li <- listInstances) yield toSMTlib(li,withSequences)),

        if (setInstances.isEmpty) ""
        else xformat (";;;sets~%~{~A~^~%~}~2%",
                      for (li <- setInstances) yield toSMTlib(li)),

        if (unconstrainedArrayInstances.isEmpty) ""
        else xformat (";;;infinite arrays~%~{~A~^~%~}~2%",
                      for (iar <- unconstrainedArrayInstances) yield toSMTlib(iar)),

        if (dataTypes.isEmpty) ""
        else xformat (";;;datatypes~%~{~A~^~%~}~2%",
                      for (dt <- dataTypes) yield toSMTlib(dt)),
        for (op <- ops0.toList) yield toSMTlib_Opdef(op),
        for (a <- axioms) yield toSMTlib(a),
        goalaxioms.map(x => toSMTlib((KIVLemmaName("","",""),x))),
        xformat("(assert (! ~A :named goal))", toSMTlib(FormulaPattern.Neg(goal.seq_to_closedfma)))
      )
   
    file.overwrite(str, filename)
  }

  /**
   * Special characters that an SMT-LIB simple symbol may contain besides letters and digits.
   */
  def okcharp(c: Char): Boolean =
    "~!@$%^&*_-+=<>.?/".contains(c)

  /**
   * Returns a string starting with '(' unchanged. Otherwise it is wrapped in |…| when its first
   * character is no letter or ok-char, or a later one is no letter, ok-char or digit; backslashes
   * become backticks. A leading '-' followed by a digit is also wrapped, so "-1" becomes "|-1|"
   * and is not read as a number. Example: "x'" becomes "|x'|".
   */
  def toSMTlibstring(str: String): String =
    // does the str need quotes?
    if (str(0)=='(')
      str
    else
    // first char must be either alphanum, plus ok-chars
    if ((!StringFct.sigalphacharp(str(0)) && !okcharp(str(0))) ||
      // other chars must be either alphanum, plus ok-chars, or digits
      !str.tail.forall(c => StringFct.sigalphacharp(c) || okcharp(c) || StringFct.digitcharp(c)))
      "|" + str.replace('\\','`') + "|"
    else
    // is str a negative number?
      if (str.length>1 && str(0)=='-' && StringFct.digitcharp(str(1)))
        "|" + str + "|"
      else str

  def toSMTlib(dt: OldDatatype): String =
    // The datatype sort is taken from the first constructor, so an empty constructor list throws.
    // This uses the declare-datatypes form of SMT-LIB 2.6 (sort without parameters), which Z3 and
    // CVC4 both read.
    xformat("(declare-datatypes ((~A 0)) ((~{~A~^ ~})))~%", toSMTlib(dt.constructorlist.head.sort),
            for (c <- dt.constructorlist) yield toSMTlib(c))

  def toSMTlib(constr: Constructor): String =
    if (constr.selectors.isEmpty)
      throw Typeerror("toSMTlib: dataType without selectors not supported")
    else
    // Some(Nil) means a constant constructor, in parentheses alone. None is rejected above.
    if (constr.selectors.get.isEmpty)
      // A constant constructor is printed as "(name)".
      xformat("(~A)", opname(constr.constrop.asInstanceOf[Op]))
    else
      // Each selector becomes "(selector Sort)" after the constructor name.
      xformat("(~A ~{~A~^ ~})", opname(constr.constrop.asInstanceOf[Op]),
              for (s <- constr.selectors.get) yield toSMTlib_sel(s))

  /**
   * For a selector of function type, the field sort is the selector's result type; a selector that
   * is not of function type is printed by name alone.
   */
  def toSMTlib_sel(op: Op): String = {
    val ty = op.typ
    if (ty.funtypep)
      xformat("(~A ~A)", opname(op), toSMTlib(ty.typ))
    else opname(op)
  }

  /**
   * Set instance sorts are aliases of the solver's Set sort over the element sort.
   */
  def toSMTlib(li: SetInstance): String =
    xformat("(define-sort ~A () (Set ~A))~%", toSMTlib(li.sort), toSMTlib(li.elem))

  /**
   * In sequence mode the instance sort is an alias of Seq and its prepend, first and rest
   * functions are declared here, since they were removed from ops0.
   */
  def toSMTlib(li: ListInstance, withSequences:Boolean): String =
    if (withSequences)
      xformat("(define-sort ~A () (Seq ~A))~2%~A~%~A~%~A~%", toSMTlib(li.sort), toSMTlib(li.elem),
              toSMTlib_Opdef(li.prepend), toSMTlib_Opdef(li.first), toSMTlib_Opdef(li.rest))
    else
      xformat("(define-sort ~A () (List ~A))~%", toSMTlib(li.sort), toSMTlib(li.elem))

  /**
   * The index sort is always Int.
   */
  def toSMTlib(iar: UnconstrainedArrayInstance): String =
    xformat("(define-sort ~A () (Array Int ~A))~%", toSMTlib(iar.sort), toSMTlib(iar.elem))

  /**
   * A function type prints as "(Args) Result", which is exactly the argument list and result that
   * declare-fun expects.
   */
  def toSMTlib_Opdef(op: Op): String = {
    if (op.typ.funtypep)
      xformat("(declare-fun ~A ~A)", opname(op), toSMTlib(op.typ))
    else
      xformat("(declare-const ~A ~A)", opname(op), toSMTlib(op.typ))
  }

  /**
   * The SMT name is spec-inst-lemma, for example "s-i-l", but only when the lemma name is
   * non-empty and has no spaces; otherwise the axiom is asserted without a name. The long form
   * goes into the comment line.
   */
  def toSMTlib(namedaxiom: (KIVLemmaName, Lemmainfo0)): String = {
    val (name, linfo) = namedaxiom
    toSMTlib("spec: "+ name.specname+", inst: "+name.instname+", name: "+name.lemmaname,
             (if (name.lemmaname == "" || name.lemmaname.contains(' '))
             // if lemmaname is not a simple name do not use it.
                 ""
             else name.specname+"-"+name.instname+"-"+name.lemmaname),
             linfo.thelemma, linfo.pattern)
  }

  def toSMTlib(internalname: String, name: String, seq: Seq, pats: List[Expr]): String = {
    val clfma = seq.seq_to_closedfma
    // Unnamed axioms are asserted without :named but after a ";;" comment holding the long name.
    if (name == "")
      // Patterns are attached only when the closed formula is a forall: the body is wrapped in (!
      // … :pattern …) inside the quantifier. Patterns given for any other formula are dropped.
      if (!(pats.isEmpty) && clfma.allp)
        xformat(""";;~A~2%(assert
  (forall (~{~A~^ ~})
           (!
             ~A
           ~A
           )))""", internalname, clfma.vl.map(toSMTlib_Typedxov(_)), toSMTlib(clfma.fma),
                toSMTlib_Patlist(pats))
      else
        xformat(""";;~A~2%(assert ~A)""", internalname, toSMTlib(clfma))
    else
    // A named forall with patterns carries two annotations: :pattern on the body and :named on the
    // whole quantifier.
    if (!(pats.isEmpty) && clfma.allp)
      xformat("(assert (!\n  (forall (~{~A~^ ~})\n           (!\n             ~A\n           ~A\n           ))\n           :named ~A))",
              clfma.vl.map(toSMTlib_Typedxov(_)), toSMTlib(clfma.fma),
              toSMTlib_Patlist(pats), name)
    else
      xformat("(assert (! ~A :named ~A))", toSMTlib(clfma),name)

  }

  /**
   * Type variables and applied types with arguments throw, so only monomorphic types reach the
   * solver.
   */
  def toSMTlib(ty: Type): String = ty match {
    case TyOv(tyan) =>
      throw Typeerror("toSMTlib: Type variable '"+tyan.name+" not supported")
    // Example: a function from int and s to bool prints as "(Int s) Bool".
    case Funtype(tyargs,resty) =>
      xformat("(~{~A~^ ~}) ~A", for (t <- tyargs) yield toSMTlib(t), toSMTlib(resty))
    case TyAp(tyco,tyargs) =>
      if (tyargs.nonEmpty)
        throw Typeerror("toSMTlib: Polymorphic type" + kiv.printer.Prettyprint.xpp(ty) + " not supported");
      toSMTlib(tyco)
  }

  def toSMTlib(tyco: TyCo): String = tyco match {
    // Backticks compare against these GlobalSig values instead of binding new variables.
    case GlobalSig.`bool_sort` => "Bool"
    case GlobalSig.`int_sort` => "Int"
    case GlobalSig.`string_sort` => "String"
    case _ => toSMTlibstring(tyco.tycosym.name)
  }

  /**
   * All terms go into one :pattern, so they form a single multi-pattern, not alternatives.
   */
  def toSMTlib_Patlist(patli: List[Expr]): String =
    xformat (":pattern (~{~A~^ ~})", for (e <- patli) yield toSMTlib(e))

  def toSMTlib_Typedxov(x: Xov): String =
    xformat ("(~A ~A)", toSMTlibstring(rmheadtail(x.xovsym.name)), toSMTlib(x.typ))

  /**
   * Variables named head or tail are renamed to hd and tl, which keeps them apart from the list
   * functions of the same names. Binders and uses both go through this, so they stay consistent.
   */
  def rmheadtail(xovname : String): String =
    if (xovname == "tail") "tl" else if (xovname == "head") "hd" else xovname


  /**
   * The order of cases matters: the first match wins, so Neg(Neg) is tried before Neg. The integer
   * cases come before the general application case, so when both match, the SMT-LIB arithmetic
   * operator is printed rather than a declared function name.
   */
  def toSMTlib(e: Expr): String = e match {
    case All(vl,fma) =>
      xformat("""(forall (~{~A~^ ~})
                    ~A)""", vl.map(toSMTlib_Typedxov(_)), toSMTlib(fma))
    case Ex(vl,fma) =>
      xformat("""(exists (~{~A~^ ~})
                    ~A)""", vl.map(toSMTlib_Typedxov(_)), toSMTlib(fma))
    case x : Xov =>
      toSMTlibstring(rmheadtail(x.xovsym.name))
    case FormulaPattern.True() => "true"
    case FormulaPattern.False() => "false"
    case FormulaPattern.Con(fma1,fma2) =>
      xformat("(and ~A ~A)", toSMTlib(fma1), toSMTlib(fma2))
    case FormulaPattern.Dis(fma1,fma2) =>
      xformat("(or ~A ~A)", toSMTlib(fma1), toSMTlib(fma2))
    case FormulaPattern.Imp(fma1,fma2) =>
      xformat("(=> ~A ~A)", toSMTlib(fma1), toSMTlib(fma2))
    case FormulaPattern.Ite(fma,fma1,fma2) =>
      xformat("(ite ~A ~A ~A)", toSMTlib(fma), toSMTlib(fma1), toSMTlib(fma2))
    // SMT-LIB equality on Bool is equivalence.
    case FormulaPattern.Equiv(fma1,fma2) =>
      xformat("""        (= ; <->
           ~A
           ~A
        )""", toSMTlib(fma1), toSMTlib(fma2))
    case FormulaPattern.Eq(fma1,fma2) =>
      xformat("(= ~A ~A)", toSMTlib(fma1), toSMTlib(fma2))
    case FormulaPattern.Neg(FormulaPattern.Neg(fma)) =>
      // simplification for nicer output, could be removed
      toSMTlib(fma)
    case FormulaPattern.Neg(fma) =>
      xformat("(not ~A)", toSMTlib(fma))
    case FormulaPattern.Int.Less(lhs,rhs) =>
      xformat("(< ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.LessEq(lhs,rhs) =>
      xformat("(<= ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.Greater(lhs,rhs) =>
      xformat("(> ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.GreaterEq(lhs,rhs) =>
      xformat("(>= ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.PlusOne(n) =>
      xformat("(+ ~A 1)", toSMTlib(n))
    case FormulaPattern.Int.Plus(lhs,rhs) =>
      xformat("(+ ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.UnaryMinus(n) =>
      xformat("(- ~A)", toSMTlib(n))
    case FormulaPattern.Int.MinusOne(n) =>
      xformat("(- ~A 1)", toSMTlib(n))
    case FormulaPattern.Int.Minus(lhs,rhs) =>
      xformat("(- ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.Mult(lhs,rhs) =>
      xformat("(* ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.Div(lhs,rhs) =>
      // SMTlib's div is the euclidan division
      xformat("(div ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    case FormulaPattern.Int.Mod(lhs,rhs) =>
      // SMTlib's mod is congruent with euclidian division
      xformat("(mod ~A ~A)", toSMTlib(lhs), toSMTlib(rhs))
    // Any other application of an operation prints as a call to its name from opmap.
    case Ap(InstOp(op2:Op,_),argterms) =>
      xformat("(~A ~{~A~^ ~})", opname(op2), for (a <- argterms) yield toSMTlib(a))
    case InstOp(op:Op,_) => opname(op)
    // Integer literals print in decimal.
    case InstOp(n:Numint,_) => n.numint.toString
    // Any other expression form, such as a lambda or a program formula, throws.
    case _ =>
      throw Typeerror("toSMTlib: Expression " + kiv.printer.Prettyprint.xpp(e) + " not supported");
  }
  

}
