/*
 * Turns axioms that define one operation or predicate by cases over constructor patterns into a
 * lambda predicate over fresh parameter variables, together with the constructor rewrite rules
 * used on the axioms' parameters. In each case branch, the predicate holds when the argument is
 * built by a constructor no axiom uses there, or when every matching axiom has a failing
 * condition. seq_to_defscheme first reads each axiom sequent into a DefScheme, and
 * rewrite_to_constrpats turns its parameters into linear constructor patterns. The resulting
 * DefConstraints are reduced column by column: variable columns are merged into the shared
 * parameter variable, and constructor columns are split by constructor. final_constraint and
 * simplify_sideconstraints then turn the conditions left over into a formula.
 */
package kiv.spec

import kiv.project.{WorkOnUnit, Specname}
import kiv.kivstate.Devinfo
import kiv.expr.{Xov, Expr, Op, Type, Ap, Numstring, Numint, NumOp, InstOp, TyCo, Lambda, Ex, Exprfuns, FormulaFct, FormulaPattern, Variables, SubstRepl}
import kiv.expr.Exprfuns.mkeq
import kiv.expr.ExprConstrs.mkap
import kiv.printer.Prettyprint
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{KivType, ListFct, Primitive, Basicfuns}
import kiv.util.ScalaExtensions._
import kiv.proof.Seq
import kiv.rewrite.Simpllist
import kiv.simplifier.{Csimpseq, simplifyaux}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.module.Isexpr
import Primitive._
import Basicfuns._

/**
 * Stand-alone driver: loads the unit list-del, collects its constructor rewrites and runs
 * nondefpredicate_of_axioms on three sample axioms for pos, printing the residual predicate and
 * the rewrites it used.
 */
object testaxtodef {
  /**
   * When set, reduce_defconstraints and its helpers print every reduction step; the class below
   * imports this flag.
   */
  var residdebug = false

  def main(args: Array[String]): Unit = {
    import kiv.fileio.file
    import kiv.parser.Parse

    file.cd("?/lib/basic")
    val specname = "list-del"
    // The returned Devinfo supplies the development graph and the base and spec-lemma bases
    // queried below.
    val devinfo: Devinfo = WorkOnUnit.workonunit(Specname(specname), false)

    val sp = devinfo.rdvg.get_spec_dvg(specname)

    val gens = sp.specgens
    val constrs = gens.flatMap(g => g.genconstlist ::: g.genfctlist)
    // The rewrite bases are asked only about constructors that are Op values; other constructor
    // kinds are filtered out here.
    val opconstrs: List[Op] = constrs.filterType[Op]

    val datasortdefs = sp.datasortdeflist ::: devinfo.rspb.all_datasortdefs_speclemmabases
    val constrrews0 = devinfo.rbas.constr_rewrites(opconstrs) ::: devinfo.rspb.constr_rewrites(opconstrs)

    // One extra rule is prepended in the ((constructor form, matched form), rule) shape that
    // rewrite_to_constrpats expects: the left side of the parsed equation is the matched form and
    // its right side the replacement. Any exception while parsing falls back to the rules from the
    // bases alone.
    val constrrews =
      try {
        val one = Parse.parse_expr("a '", List(), GlobalSig.readcurrentsig)
        val onec = Parse.parse_expr("a + []", List(), GlobalSig.readcurrentsig)
        val oneeqonec = Parse.parse_seq("|- a ' = a + []", List(), GlobalSig.readcurrentsig)
        ((onec, one), Csimpseq(oneeqonec)) :: constrrews0
      }
      catch {
        case _ => constrrews0
      }

    if (residdebug) {
      System.out.println(Prettyprint.xformat("Constrrewrites:~%~{~A~%~}", constrrews))
    }

    // Name, sort definitions, generated clauses, spec variables and rewrites fix the context; the
    // axioms are passed separately on each call.
    val axtodef = AxiomsToDefinition("list-del", datasortdefs, gens, sp.specvars, constrrews)
    val ax1h = Parse.parse_seq("\u22A6 pos(a,[]) = 0", List(), GlobalSig.readcurrentsig)
    val ax2h = Parse.parse_seq("\u22A6 pos(a, a ' + x) = 0", List(), GlobalSig.readcurrentsig)
    val ax3h = Parse.parse_seq("\u22A6  a \u2260 b \u2192 pos(a, b ' + x) = pos(a,x) + 1", List(), GlobalSig.readcurrentsig)
    val axs = List(ax1h, ax2h, ax3h)
    // All three axioms define the same symbol, as nondefpredicate_of_axioms requires; the result
    // pairs the lambda predicate with the rewrites used.
    val constraint_usedrules = axtodef.nondefpredicate_of_axioms(axs)
    System.out.println("residual case = " + constraint_usedrules._1)
    System.out.println("used rewrites = " + constraint_usedrules._2)
  }
}

/**
 * The symbol a DefScheme defines: either an operation (DefOp) or equality at a type (DefEq);
 * defopp and defeqp tell them apart without matching.
 */
sealed abstract class AnyDefOp extends KivType {
  def defopp = false

  def defeqp = false

  def apply_morphism(morph: Morphism): AnyDefOp

  /**
   * Returns a list because a mapping may send one symbol to several; an empty list means the
   * symbol is not carried over.
   */
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp]

  def pprint: String
}

case class DefOp(op: NumOp) extends AnyDefOp {
  override def defopp = true

  /**
   * Only op values that are Op are renamed by the morphism; other NumOp kinds come back unchanged.
   */
  override def apply_morphism(morph: Morphism): AnyDefOp = if (!op.opp) this
  else
    DefOp(op.asInstanceOf[Op].ap_morphism_op_numok(morph))

  def pprint = Prettyprint.xpp(op)

  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp] =
    {
      // Without an Opmap for this operation, or when op is not an Op, the operation maps to
      // itself, wrapped as a single instantiated expression.
      val opmaps = mapp.extsymmaplist.filterType[Opmap]
      val optmappedop = op match {
        case o0: Op => opmaps.find(_.op == o0).map(_.mapexprorproclist)
        case _ => None
      }
      val mapops = optmappedop.getOrElse(List(Isexpr(op.toInstOp)))
      // Every target must be an instantiated operation; one procedure or other expression among
      // the targets makes the whole result empty.
      if (!mapops.forall(x => x.isexprp && x.expr.instopp)) List()
      else {
        val iops = mapops.map(_.expr.asInstanceOf[InstOp])
        // Targets are kept only when each instance's type equals its raw operation's type, since
        // DefOp holds just the raw operation; otherwise the result is empty.
        if (!iops.forall(iop => iop.typ == iop.rawop.typ)) List()
        else {
          iops.map(iop => DefOp(iop.rawop))
        }
      }
    }
}

/**
 * Defines equality at type ty; the first parameter list then holds the two sides of the equation
 * (see lhs).
 */
case class DefEq(ty: Type) extends AnyDefOp {
  override def defeqp = true

  override def apply_morphism(morph: Morphism): AnyDefOp = DefEq(ty.apply_morphism(morph))

  def pprint = "=:" + Prettyprint.xpp(ty)

  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[AnyDefOp] =
    {
      // A type may map to several types, giving one DefEq for each.
      val maptys = ty.apply_mapping(mapp)
      maptys.map(t => DefEq(t))
    }
}

/**
 * One axiom read as a case of a definition: under conds, defop applied to the curried argument
 * lists in params equals rhs; origax keeps the sequent it came from.
 */
case class DefScheme(conds: List[Expr], defop: AnyDefOp, params: List[List[Expr]], rhs: Expr, origax: Seq)
  extends KivType {
  /**
   * Duplicate-free union of allvars over conditions, all parameters and the right side;
   * nondefpredicate_of_axioms uses it so fresh names clash with nothing in any scheme.
   */
  def avars: List[Xov] = detunion_eq(detunion_eq(
    detunionmap_eq((_: Expr).allvars, conds),
    detunionmap_eq((_: Expr).allvars, params.flatten)),
    rhs.allvars)

  /**
   * Same union over vars instead of allvars; it becomes the qvars of the DefConstraint.
   */
  def vars: List[Xov] = detunion_eq(detunion_eq(
    detunionmap_eq((_: Expr).vars, conds),
    detunionmap_eq((_: Expr).vars, params.flatten)),
    rhs.vars)

  /**
   * Rebuilds the left side by applying defop to each parameter list in turn; for DefEq the two
   * entries of the first list form the equation, and later lists are applied to it.
   */
  def lhs =
    defop match
      {
        case DefOp(op) => simplifyaux.mknap(op.toInstOp, params)
        case DefEq(t) => simplifyaux.mknap(mkeq(params(0)(0), params(0)(1)), params.tail)
      }

  def setParams(newparams: List[List[Expr]]) = DefScheme(conds, defop, newparams, rhs, origax)

  def setRhs(newrhs: Expr) = DefScheme(conds, defop, params, newrhs, origax)

  /**
   * Parameters are cast to variables here, so this suits only schemes whose parameters are all
   * variables.
   */
  def replace(varlist: List[Xov], repllist: List[Xov]) =
    DefScheme(SubstRepl.replace_exprs(conds, varlist, repllist, false),
      defop,
      params.asInstanceOf[List[List[Xov]]].map(_.map(_.repl_xov(varlist, repllist))),
      rhs.replace(varlist, repllist, false),
      origax)

  /**
   * Drops defop and rhs: the case analysis needs only the free variables, all variables, the
   * flattened parameters and the conditions.
   */
  def toDefConstraint: DefConstraint = DefConstraint(vars, avars, params.flatten, conds)

  /**
   * Substitutes in conditions and right side only; params are kept as they are.
   */
  def subst(varlist: List[Xov], termlist: List[Expr]): DefScheme =
    DefScheme(conds.map(_.subst(varlist, termlist, false, false)),
      defop,
      params,
      rhs.subst(varlist, termlist, false, false),
      origax)
}

/**
 * Helpers that need no spec context: building guarded equations and reading axioms into
 * DefSchemes.
 */
case object AxiomsToDefinition {
  var debugaxtodef = false

  /**
   * Conjoins init with equations that pair lterms and rterms by position. A false init stays
   * false, and if every pair is syntactically identical init is returned alone. Otherwise the full
   * lists go to mk_con_equation, so identical pairs are not filtered out there; e.g. [x, y] and
   * [x, c] yield equations for both pairs joined with init.
   */
  def mk_t_f_con_eq(lterms: List[Expr], rterms: List[Expr], init: Expr): Expr =
    if (init == GlobalSig.false_op) init
    else {
      val eqs = Primitive.FlatMap2((lt: Expr, rt: Expr) =>
        if (lt == rt) Nil else List(FormulaPattern.Eq(lt, rt)),
        lterms,
        rterms)
      if (eqs.isEmpty) init
      else FormulaFct.mk_t_f_con(Exprfuns.mk_con_equation(lterms, rterms), init)
    }

  /**
   * Antecedent formulas and the premises of a top-level implication become conditions. The
   * conclusion must be an equation, an equivalence, a predicate (right side true) or a negated
   * predicate (right side false). Anything else, or a succedent that is not exactly one formula,
   * fails.
   */
  def seq_to_defscheme(seq0: Seq, specvars: List[Xov]): DefScheme =
    if (seq0.suc.length != 1) fail
    else {
      // The shape checks work on seq0.remnumexpr, while origax still records seq0 as given.
      val seq = seq0.remnumexpr
      val conds1 = seq.ant
      val phi0 = seq.suc.head
      val (conds21, phi1) = if (phi0.impp) (phi0.fma1.split_conjunction, phi0.fma2) else (List(), phi0)
      val (lhs, rhs) = if (phi1.eqp) (phi1.term1, phi1.term2)
      else if (phi1.equivp) (phi1.fma1, phi1.fma2)
      else if (phi1.predp) (phi1, GlobalSig.true_op)
      else if (phi1.negp && phi1.fma.predp) (phi1.fma, GlobalSig.false_op)
      else fail
      // opargs splits the left side into the defined symbol and its argument lists, which become
      // the first parameter lists.
      val (defop, args1) = lhs.opargs

      // adds fresh argument variables while the left hand side still has a function type
      @scala.annotation.tailrec
      def mk_xargs(retargs: List[List[Xov]], forbs: List[Xov], lhstyp: Type): List[List[Xov]] =
        if (!lhstyp.funtypep) retargs
        else {
          val tys = lhstyp.typelist
          val flexs = tys.map(_ => false)
          // Names avoid the sequent's variables and every batch made before, which mk_xargs adds
          // to forbs.
          val newvs = Variables.get_new_vars_for_types(tys, flexs, specvars, forbs, true)
          mk_xargs(retargs ::: List(newvs), forbs ::: newvs, lhstyp.typ)
        }

      // If the left side still has a function type, e.g. f(x) : nat → nat, a fresh list [n] is
      // appended to the parameters and the right side becomes Ap(rhs, [n]), so both sides end up
      // fully applied.
      val xargs = mk_xargs(List(), seq.vars, lhs.typ)

      val finalrhs = xargs.foldLeft(rhs)((rh, args) => Ap(rh, args))
      // Antecedent conditions come before those taken from the implication premise.
      DefScheme(conds1 ::: conds21, defop, args1 ::: xargs, finalrhs, seq0)
    }
}

import AxiomsToDefinition._
import testaxtodef.residdebug

/**
 * Context for one spec: data sort definitions and generated clauses supply the constructors,
 * specvars is passed to every fresh-name choice, and constrrews holds ((constructor form, matched
 * form), rule) entries that turn other terms into constructor terms.
 */
case class AxiomsToDefinition(specname: String, datasortdefs: List[Datasortdef], gens: List[Gen], specvars: List[Xov], constrrews: List[((Expr, Expr), Csimpseq)]) {
  /**
   * When set, every failure prints its reason to stderr before failing.
   */
  var verbose = false
  /**
   * Keyed by type constructor, for each generated sort: the sort with its constants of that sort
   * and its functions whose result is that sort. If two clauses generate sorts with the same type
   * constructor, toMap keeps the later entry.
   */
  val constrmap: Map[TyCo, (Type, List[NumOp])] = gens.flatMap(g => g.gensortlist.map(polysort => {
    val cs = g.genconstlist.filter(_.typ == polysort)
    val fs = g.genfctlist.filter(_.typ.typ == polysort)
    (polysort.tyco -> (polysort, cs ::: fs))
  })).toMap

  /**
   * All constants and functions of all generated clauses; constrtermp and rewrite_to_constrpat
   * test membership here.
   */
  val constrs = gens.flatMap(g => g.genconstlist ::: g.genfctlist)

  /**
   * Needs at least one axiom, and all axioms must define the same symbol, else it fails. The
   * result is a lambda over fresh parameter variables, one per parameter list, wrapping the
   * reduced constraint, paired with all rewrites applied during pattern normalization.
   */
  def nondefpredicate_of_axioms(axioms: List[Seq]): (Expr, List[Csimpseq]) = {
    val schemes = axioms.map(seq_to_defscheme(_, specvars))
    val thedefop = schemes.head.defop
    if (!schemes.tail.forall(_.defop == thedefop)) {
      if (verbose) System.err.println("Axioms define mutually recursive ops " + schemes.map(_.defop).distinct)
      fail
    }
    val normschemes_usedrules: List[(DefScheme, List[Csimpseq])] = schemes.map(rewrite_to_constrpats)
    val normschemes: List[DefScheme] = fsts(normschemes_usedrules)
    val usedrules = normschemes_usedrules.flatMap(_._2)
    // Fresh parameter variables must avoid every variable of every normalized scheme, including
    // those made by renaming repeated variables.
    val allvs = detunionmap_eq((_: DefScheme).avars, normschemes)
    // Parameter types come from the first scheme; the others define the same symbol, so their
    // lists must line up with it.
    val paramvars = fix_paramvars(schemes.head.params, allvs)
    val flatparamvars = paramvars.flatten
    if (residdebug)
      System.out.println("paramvars = " + flatparamvars)
    val constraint = reduce_defconstraints(flatparamvars, normschemes.map(_.toDefConstraint), allvs, specvars)
    // foldRight makes the first parameter list the outermost lambda, e.g. [[x], [y]] gives λ x. λ
    // y. constraint.
    val resexpr = paramvars.foldRight(constraint)((vl, e) => Lambda(vl, e))
    (resexpr, usedrules)
  }

  /**
   * One fresh variable per argument, typed like that argument; forbs grows after each list, so
   * later lists never reuse names chosen for earlier ones.
   */
  def fix_paramvars(args0: List[List[Expr]], allvs: List[Xov]): List[List[Xov]] = {
    var forbs = allvs
    args0.map(args => {
      val tys = args.map(_.typ)
      val flexs = tys.map(_ => false)
      val newvs = Variables.get_new_vars_for_types(tys, flexs, specvars, forbs, true)
      forbs = newvs ::: forbs
      newvs
    })
  }

  // rewrites the parameters to constructor terms; repeated variables are renamed apart
  // and the equations between them are added to the conditions
  def rewrite_to_constrpats(scheme: DefScheme): (DefScheme, List[Csimpseq]) = {
    // State shared by the recursive helper: the rules applied, (original, rewritten) pairs for
    // non-constructor applications, the equations from renaming, and the variables seen so far.
    var usedrews: List[Csimpseq] = List()
    var usedinsts: List[(Expr, Expr)] = List()
    var vareqs: List[Expr] = List()
    var usedvars: List[Xov] = List()

    def rewrite_to_constrpat(e: Expr): Expr = e match {
      case vr: Xov =>
        // A repeated variable is replaced by a fresh one and vr = x0 becomes a condition, so the
        // pattern is linear. Since the traversal goes left to right, the leftmost occurrence keeps
        // its name.
        if (usedvars.contains(vr)) {
          val x0 = DefNewSig.new_xov_list(List(vr), usedvars, usedvars, true).head
          usedvars = x0 :: usedvars
          vareqs = mkeq(vr, x0) :: vareqs
          x0
        }
        else {
          usedvars = vr :: usedvars
          vr
        }
      // String literals are accepted only at the char sort.
      case InstOp(Numstring(_, so), _) =>
        if (so == GlobalSig.char_sort) e
        else {
          if (verbose) System.err.println("Failed to transform " + e + " to constructorterm for spec= " + specname)
          fail
        }
      // Among integer literals only 0 is accepted; any other value fails.
      case InstOp(Numint(n, _), _) =>
        if (n != 0) {
          if (verbose) System.err.println("Failed to transform " + e + " to constructorterm for spec= " + specname)
          fail
        }
        e
      // A non-constructor constant is accepted only if some rule's matched form equals it exactly.
      // The constructor form is then returned without further rewriting and without a usedinsts
      // entry.
      case InstOp(op, _) =>
        if (constrs.contains(op)) e
        else {
          // return leaves rewrite_to_constrpat from inside the loop, so the first matching rule
          // wins.
          for (((constrlhs, rhs), ur) <- constrrews) {
            if (rhs == e) {
              usedrews = ur :: usedrews
              return constrlhs
            }
          }
          if (verbose) System.err.println("Failed to transform " + e + " to constructorterm for spec= " + specname)
          fail
        }
      case Ap(fct, args) =>
        // Constructor applications keep their head and rewrite each argument; if the argument list
        // comes back as the same object, e itself is returned.
        if (fct.instopp && constrs.contains(fct.rawop)) {
          val cargs = smapcar(rewrite_to_constrpat _, args)
          if (cargs.eq(args)) e else Ap(fct, cargs)
        }
        else {
          for (((constrlhs, rhs), ur) <- constrrews) {
            // Each rule's matched form is AC-matched against e. A match instantiates the
            // constructor form, which is rewritten again and then recorded, so the same term can
            // be replaced in the conditions and right side.
            val optmt = orl(Some(e.acmatch_expr(rhs, Simpllist.null_acilist)._1), None)
            if (optmt.isDefined) {
              val mt = optmt.get
              val newe = constrlhs.inst(mt.subst, mt.tysubst, false, false)
              usedrews = ur :: usedrews
              val finale = rewrite_to_constrpat(newe)
              usedinsts = (e, finale) :: usedinsts
              return finale
            }
          }
          // With no matching rule, only a curried application, whose function part is itself an
          // application, is taken apart further; anything else fails.
          if (!fct.app) {
            if (verbose) System.err.println("Failed to transform " + e + " to constructorterm for spec= " + specname)
            fail
          }
          val cfct = rewrite_to_constrpat(fct)
          val cargs = smapcar(rewrite_to_constrpat _, args)
          if (cfct.eq(fct) && cargs.eq(args)) e
          else Ap(cfct, cargs)
        }
      case _ =>
        if (verbose) System.err.println("Failed to transform " + e + " to constructorterm for spec= " + specname)
        fail
    }

    // Lists and their entries are rewritten in order, and this order decides which occurrence of a
    // repeated variable keeps its name.
    val constrparams = scheme.params.map(_.map(rewrite_to_constrpat))
    // usedinsts was built by prepending, so reversing applies the replacements in the order they
    // were found; the renaming equations in vareqs go first and are not subject to them.
    val usedinstsrev = usedinsts.reverse

    (DefScheme(vareqs ::: scheme.conds.map(subst_terms(_, usedinstsrev)),
      scheme.defop,
      constrparams,
      subst_terms(scheme.rhs, usedinstsrev),
      scheme.origax), usedrews)
  }

  /**
   * Replaces each pair's first term by its second, one pair at a time in list order, through
   * subst_term_not_in_prog.
   */
  def subst_terms(e: Expr, termtermsubsts: List[(Expr, Expr)]): Expr =
    termtermsubsts.foldLeft(e)({ case (res, (te1, te2)) => res.subst_term_not_in_prog(te1, te2, Simpllist.null_acilist)._1 })

  // finds the first argument position where the arguments of all parameter lists satisfy allparampred
  def splitallparams(paramslist: List[List[Expr]], allparampred: List[Expr] => Boolean): Option[(Int, List[List[Expr]], List[Expr], List[List[Expr]])] = {
    var rparamslist = paramslist
    var splitpos = 0
    // All lists must have the same length, and the loop stops when the first runs out. E.g. [[x,
    // c(y)], [z, d]] with an all-variables test stops at position 0 and returns (0, [[], []], [x,
    // z], [[c(y)], [d]]).
    while (rparamslist.head.nonEmpty) {
      val heads = rparamslist.map(_.head)
      rparamslist = rparamslist.map(_.tail)
      if (allparampred(heads))
        return Some((splitpos, paramslist.map(_.take(splitpos)), heads, rparamslist))
      splitpos += 1
    }
    None
  }

  /**
   * Walks the constraints together with their prefixes, selected entries and suffixes, one of each
   * per constraint. Each selected entry is a variable: it is removed from the constraint's
   * variables and parameters, and param replaces it in the conditions.
   */
  def subst_defconstraints(dcs: List[DefConstraint], beforeparamsli: List[List[Expr]],
                           selparamli: List[Xov], restparamsli: List[List[Expr]],
                           param: Xov, curparamvars: List[Xov], newparamvars: List[Xov]): List[DefConstraint] =
    if (dcs.isEmpty) List()
    else {
      val selparam: Xov = selparamli.head
      val newdc = DefConstraint(remove(selparam, dcs.head.qvars), remove(selparam, dcs.head.allvs),
        beforeparamsli.head ::: restparamsli.head,
        dcs.head.conds.map(_.subst(List(selparam), List(param), false, false)))
      if (residdebug) {
        System.out.println(Prettyprint.lformat("Substdc on ~A~%with ~A |-> ~A~% gave~% ~A~%",
          dcs.head.pprint(curparamvars), selparam, param, newdc.pprint(newparamvars)))
      }
      newdc :: subst_defconstraints(dcs.tail,
        beforeparamsli.tail,
        selparamli.tail, restparamsli.tail,
        param, curparamvars, newparamvars)
    }

  /**
   * Entry point: no quantified variables yet, the current terms are the parameter variables
   * themselves, and fresh names must avoid both the parameters and all scheme variables.
   */
  def reduce_defconstraints(topparamvars: List[Xov], dcs: List[DefConstraint], allvs: List[Xov], specvars: List[Xov]): Expr =
    reduce_defconstraints(topparamvars, List(), topparamvars, topparamvars,
      dcs, topparamvars ::: allvs,
      specvars)

  /**
   * curparamvars are the variables still to analyse, one per remaining column of every
   * constraint's params. curparamterms express the top parameters through variables introduced by
   * earlier splits, and qvars collects those variables.
   */
  def reduce_defconstraints(topparamvars: List[Xov], qvars: List[Xov], curparamterms: List[Expr], curparamvars: List[Xov],
                            dcs: List[DefConstraint], forbs: List[Xov], specvars: List[Xov]): Expr = {
    if (residdebug) {
      System.out.println(Prettyprint.lformat("Reducing constraints~%~{C[~A]~%~}~%~with forbs = ~A~%and curterms = ~A~% and curparamvars=~A~%",
        dcs.map(_.pprint(curparamvars)), forbs, curparamterms, curparamvars))
    }
    // No constraint left gives false; with no columns left, final_constraint decides from the
    // conditions alone.
    if (dcs.isEmpty) {
      GlobalSig.false_op
    }
    else if (curparamvars.isEmpty) final_constraint(topparamvars, qvars, curparamterms, curparamvars, dcs)
    else {
      val allparams = dcs.map(_.params)

      // A column holding only variables needs no split: each constraint's variable is identified
      // with the current parameter variable, and the column is dropped. E.g. entries [a, b] for
      // paramvar p turn a and b into p in their conditions.
      splitallparams(allparams, _.forall(_.xovp)) match {
        case Some((splitpos, beforeparamsli, selparamli0, restparamsli)) =>
          val selparamli = selparamli0.asInstanceOf[List[Xov]]
          // The pattern needs splitpos below the number of current variables; this holds while
          // every constraint has one entry per current variable.
          val (paramvarsbefore, paramvar ::paramvarsafter) = curparamvars.splitAt(splitpos)
          if (residdebug) {
            System.out.println("Found var splitpos = " + splitpos + " for " + paramvar)
          }
          val newdcs = subst_defconstraints(dcs, beforeparamsli, selparamli,
            restparamsli, paramvar,
            curparamvars, paramvarsbefore ::: paramvarsafter)
          return reduce_defconstraints(topparamvars, qvars, curparamterms, paramvarsbefore ::: paramvarsafter,
            newdcs, forbs, specvars)
        case None => ()
      }

      // A column whose every entry is headed by a constructor is split by constructor. If every
      // column mixes variables and constructor terms, neither test succeeds and final_constraint
      // decides.
      splitallparams(allparams, _.forall(constrtermp)) match {
        case Some((splitpos, beforeparamsli, selparamli, restparamsli)) =>
          if (residdebug) {
            System.out.println("Found constr splitpos = " + splitpos)
          }

          // Only constructors actually used in the column get a branch, one each.
          val constrs = selparamli.map(selconstr).distinct
          val genty = selparamli.head.typ
          val genso: TyCo = genty.tyco
          // A data sort definition for the column's type constructor is preferred; otherwise
          // constrmap must know it, or this fails.
          val optdatasortdef = datasortdefs.find(_.polysort.tyco == genso)

          val tuple1 = if (optdatasortdef.nonEmpty) (optdatasortdef.get.polysort, optdatasortdef.get.constructordeflist.map(_.constructorop))
          else {
            if (!constrmap.isDefinedAt(genso)) {
              if (verbose) System.err.println("No constructors found for type " + Prettyprint.xpp(genso))
              fail
            }
            constrmap(genso)
          }
          val (polysort, allconstrs) = tuple1
          // Maps the sort's type variables to the column type's arguments, e.g. an element
          // variable to nat, so constructor argument types get instantiated.
          val tysubst = polysort.polysortvars.zip(genty.typeargs).toMap

          if (!subsetp_eq(constrs, allconstrs)) {
            System.err.println("Strange. constructors are not contained in a generated clause " +
              Prettyprint.xpp(constrs))
            fail
          }

          // Fresh argument variables for each used constructor, avoiding forbs; constants get an
          // empty list.
          val subparamvarsperconstr = constrs.map(c => {
            if (!c.typ.funtypep) List()
            else {
              Variables.get_new_vars_for_types(c.typ.typelist.map(_.typesubst(tysubst)),
                c.typ.typelist.map(_ => false),
                specvars, forbs, true)
            }
          })

          val iconstrs = constrs.map(c => InstOp(c, c.typ.typesubst(tysubst)))

          val cterms = Map2(mkconstrterm, iconstrs, subparamvarsperconstr)
          val (paramvarsbefore, paramvar ::paramvarsafter) = curparamvars.splitAt(splitpos)

          // For each constructor, keeps the constraints whose column entry has it as head, with
          // the entry replaced by its arguments, so the column may widen into several.
          val dcsperconstr = Map2((ic: InstOp, subs: List[Xov]) => filterdcs(ic, subs,
            dcs, beforeparamsli,
            selparamli, restparamsli),
            iconstrs, subparamvarsperconstr)

          // In each branch the current variable is replaced by that constructor's fresh variables
          // at the same position, matching the widened columns.
          val paramvarsperconstr = subparamvarsperconstr.map(subs => paramvarsbefore ::: subs ::: paramvarsafter)
          if (residdebug) {
            Map3((constr: NumOp, dcsc: List[DefConstraint], subs: List[Xov]) => System.out.println(
              Prettyprint.xformat("For ~A: ~{~A~^, ~}",
                constr, dcsc.map(_.pprint(subs)))),
              constrs, dcsperconstr, paramvarsperconstr)
            val zz = 1
          }

          // Each branch recurses with the parameter terms instantiated by the constructor term,
          // and with the new variables added to qvars and forbs.
          val constrconstraints = ListFct.Map4((ic: InstOp, subs: List[Xov], newparamvars: List[Xov], dcsc: List[DefConstraint]) => {
            val newparamterms = curparamterms.map(_.subst(List(paramvar), List(mkconstrterm(ic, subs)), false, false))
            reduce_defconstraints(topparamvars, subs ::: qvars, newparamterms,
              newparamvars, dcsc,
              subs ::: forbs, specvars)
          },
            iconstrs,
            subparamvarsperconstr,
            paramvarsperconstr,
            dcsperconstr)
          // Each branch result is conjoined with paramvar = constructor term unless it is false.
          val fullcconstraints = Map2((ct: Expr, constraint: Expr) =>
            mk_t_f_con_eq(List(curparamvars(splitpos)), List(ct), constraint),
            cterms,
            constrconstraints
          )
          // Covers the constructors no axiom uses here, taken from the data sort definition's
          // tests or built by hand. If all generated constructors are used, this part is false.
          // Otherwise it says paramvar is built by none of the used ones, and adds that it is
          // built by one of the rest when one constructor remains or all remaining are constants.
          val outtest = optdatasortdef match {
            case Some(dsd)=>
              dsd.get_tests_for_constrs(constrs, paramvar, specvars)._2
            case _ =>
              val restconstrs = detdifference_eq(constrmap(genso)._2, constrs)
              if (restconstrs.isEmpty)
                GlobalSig.false_op
              else {
                val negcon = FormulaFct.mk_conjunction(iconstrs.map(ic => FormulaPattern.Neg(ex_test_for_constr (ic, paramvar, specvars))))
                if (restconstrs.length==1 || restconstrs.forall(_.constp)) { // a single remaining constructor or only constants
                  val irestconstrs = restconstrs.map(op => InstOp(op, op.typ.typesubst(tysubst)))
                  Exprfuns.mkcon (negcon,
                    FormulaFct.mk_disjunction(irestconstrs.map(ic => ex_test_for_constr (ic, paramvar, specvars))))
                }
                else
                  negcon
              }
          }

          // The constructor branches and the uncovered-constructor part are joined by disjunction.
          return FormulaFct.mk_t_f_disjunction(fullcconstraints :+ outtest)

        // No column qualifies for either split, so the conditions alone decide.
        case None => {
          if (residdebug)
            System.out.println("No splitpos found")
          final_constraint(topparamvars, qvars, curparamterms, curparamvars, dcs)
        }
      }
    }
  }

  /**
   * Test that arg is built by ic: arg = ic for a constant, otherwise ∃ vars. arg = ic(vars), with
   * fresh names that avoid arg.
   */
  def ex_test_for_constr (ic : InstOp, arg : Xov, specvars : List[Xov]) : Expr =
    if (!ic.typ.funtypep)
      mkeq (arg, ic)
    else {
    val tyli = ic.typ.typelist
    val newvs = Variables.get_new_vars_for_types(tyli, tyli.map(t=>false), specvars, List(arg), true)
    Ex(newvs, mkeq (arg, mkap (ic, newvs)))
  }

  /**
   * Gives ∃ qvars. (topparamvars = curparamterms ∧ side), where side holds when each remaining
   * constraint has a failing conjunct. E.g. top [x], terms [c(y)] and qvars [y] give ∃ y. x = c(y)
   * ∧ side.
   */
  def final_constraint(topparamvars: List[Xov], qvars: List[Xov], curparamterms: List[Expr], curparamvars: List[Xov],
                       dcs: List[DefConstraint]): Expr = {
    if (residdebug) {
      System.out.println(Prettyprint.lformat("Final constraint for~%~{~[~A]~%~}",
        dcs.map(_.pprint(curparamvars))))
    }
    // Each constraint's formula is split into conjuncts, one list per constraint.
    val sideconstraints = dcs.map(_.toFormula(curparamvars))
    val disofcon = sideconstraints.map(_.split_conjunction)
    // Negated conjuncts are left out of the candidates, since splitting on p also handles ¬ p.
    val singlefmas = disofcon.flatten.distinct.filterNot(_.negp)

    val sideconstraint = simplify_sideconstraints(disofcon, singlefmas)
    val co = FormulaFct.mk_t_f_ex(qvars, mk_t_f_con_eq(topparamvars, curparamterms, sideconstraint))
    if (residdebug) {
      System.out.println(Prettyprint.lformat("Final constraint from~%~{~[~A]~%~}is~%~A",
        dcs.map(_.pprint(curparamvars)), co))
    }
    co
  }

  // case splits on a formula that occurs positively or negatively in all conjunctions
  def simplify_sideconstraints(disofcon: List[List[Expr]], singlefmas: List[Expr]): Expr =
    if (disofcon.isEmpty) GlobalSig.true_op
    else if (disofcon.length == 1)
      FormulaFct.mk_t_f_disjunction(disofcon.head.map(FormulaFct.mk_t_f_neg))
    else {
      // A candidate must occur in every list as itself or negated, where an equation also counts
      // in its reversed form.
      val optsinglefma = singlefmas.find(x => disofcon.forall(con =>
        con.contains(x) || con.contains(FormulaPattern.Neg(x)) ||
          x.eqp && { val xrev = FormulaPattern.Eq(x.term2, x.term1)
          con.contains(xrev) || con.contains(FormulaPattern.Neg(xrev))}))
      if (optsinglefma.isEmpty) {
        // Without such a candidate, the plain conjunction over the lists of disjunctions of
        // negated conjuncts is built.
        FormulaFct.mk_t_f_conjunction(disofcon.map(con => FormulaFct.mk_t_f_disjunction(con.map(FormulaFct.mk_t_f_neg))))
      }
      else {
        val singlefma = optsinglefma.get
        val revsinglefma = if (singlefma.eqp) FormulaPattern.Eq(singlefma.term2, singlefma.term1) else null
        // Lists containing the formula or its reversal form the positive side; the others
        // contained its negation and form the negative side. Both sides drop those forms and are
        // simplified again. E.g. [[a = b, p], [¬ a = b, q]] gives if a = b then ¬ p else ¬ q.
        val (disofconpos0, disofconneg0) =
          if (singlefma.eqp) disofcon.partition(x => x.contains(singlefma) || x.contains(revsinglefma))
          else disofcon.partition(x => x.contains(singlefma))

        val disofconpos1 = disofconpos0.map(remove(singlefma, _))
        val disofconpos = if (singlefma.eqp) disofconpos1.map(remove(revsinglefma, _)) else disofconpos1
        val disofconneg1 = disofconneg0.map(remove(FormulaPattern.Neg(singlefma), _))
        val disofconneg = if (singlefma.eqp) disofconneg1.map(remove(FormulaPattern.Neg(revsinglefma), _)) else disofconneg1
        // Removing the chosen formula from the candidates means each recursion level splits on a
        // different one.
        val restsinglefmas = remove(singlefma, singlefmas)
        val posside = simplify_sideconstraints(disofconpos, restsinglefmas)
        val negside = simplify_sideconstraints(disofconneg, restsinglefmas)
        FormulaFct.mk_t_f_ite(singlefma, posside, negside)
      }
    }

  /**
   * Walks the constraints in step with the column lists and keeps those whose selected entry has
   * head c: the entry itself for a constant, its function part for an application. The entry is
   * replaced by its arguments; the comparison is on the InstOp, so instantiated types must agree
   * too.
   */
  def filterdcs(c: InstOp, subparams: List[Expr], dcs: List[DefConstraint],
                beforeparamsli: List[List[Expr]], selparamli: List[Expr],
                restparamsli: List[List[Expr]]): List[DefConstraint] = {
    if (selparamli.isEmpty) List()
    else {
      val selparam: Expr = selparamli.head
      val (sp, selparamargs) = if (selparam.app) (selparam.fct, selparam.termlist) else (selparam, List())
      val restdcs = filterdcs(c, subparams, dcs.tail, beforeparamsli.tail,
        selparamli.tail, restparamsli.tail)
      if (sp != c) restdcs
      else {
        val newdc = DefConstraint(dcs.head.qvars,
          dcs.head.allvs,
          beforeparamsli.head ::: selparamargs ::: restparamsli.head,
          dcs.head.conds)
        newdc :: restdcs
      }
    }
  }

  /**
   * Constants stay bare; any other constructor is applied to args.
   */
  def mkconstrterm(c: InstOp, args: List[Expr]): Expr = if (args.isEmpty) c else mkap(c, args)

  /**
   * Head operation of a constructor term, reached through nested applications; it is used on
   * column entries that constrtermp accepted.
   */
  def selconstr(e: Expr): NumOp = e match {
    case InstOp(op, _) => op
    case _ => selconstr(e.fct)
  }

  /**
   * True for a constructor constant or for an application whose head, through curried
   * applications, is a constructor; the arguments are not checked.
   */
  def constrtermp(e: Expr): Boolean = e.instopp && constrs.contains(e.rawop) || e.app && constrtermp(e.fct)
}
