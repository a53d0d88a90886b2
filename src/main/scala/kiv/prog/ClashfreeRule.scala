/*
 * Turns rule programs (PExpr trees) into first-order formulas. asg gives the condition under which
 * a rule updates a system function at given argument variables, con gives a condition that the
 * rule makes no clashing updates, and rel relates the values of the system functions before the
 * rule to the values pfs after it. Each method recurses over the program constructors and throws
 * Typeerror on anything else; con and rel call asg for their per-function parts, while dep feeds
 * asg's sequential case. Fresh variables come from DefNewSig.new_xov_list against pats and forbs,
 * and the instance prepends each new batch to both, so names stay distinct across all calls on one
 * instance.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{ListFct, Primitive, Typeerror}

import scala.collection.mutable.{HashMap, HashSet}

/**
 * pats and forbs grow with every fresh-variable allocation, so one instance should serve one
 * formula family. specvars is the pool avoided when rel's Forall case picks function-typed
 * variables, and fs_fargs_map0 gives the argument variables that ndep's sequential case uses for
 * intermediate functions.
 */
class ClashfreeRule(var pats: List[Xov], var forbs: List[Xov], val specvars : List[Xov], fs_fargs_map0 : HashMap[Xov, List[Xov]]) {

  import ClashfreeRule._
  import FreeVars._
  import Primitive._

  /**
   * Builds f(fargs) only when f has a function type whose argument types equal those of fargs; a
   * non-function f with no arguments is returned unchanged. Any other combination raises
   * Typeerror, e.g. f : list -> list with one nat argument.
   */
  def mk_ap(f : Expr, fargs: List[Expr]) = {
    if (f.typ.funtypep || !fargs.isEmpty) {
      if (f.typ.funtypep && f.typ.typelist == fargs.map(_.typ))
        Ap(f, fargs)
      else
        throw Typeerror(List(lformat("Illegal application of ~A on ~A", f, fargs)))
    }
    else {
      f
    }
  }

  /* Given a program R compute the set of system functions for which the execution
   * of R depends on the value of the system function f. */
  def dep(R : PExpr, f : Xov) : HashSet[Xov] = R match {
    // Only the first assignment to f counts, and the result is the free variables of its whole
    // right-hand side, which in the update form modfun(f, args, t) include f itself, the arguments
    // and the new value.
    case Parasg1(assignlist1) => assignlist1.find(_.vari == f) match {
      case None => SetOf(Nil)
      case Some(fasg) =>
        val (fargs, rhs) = args_rhs_of_asg(fasg)
        SetOf(fasg.termAsExpr.free)
    }
    case Comp(prog1, prog2) => {
      val dep2 = dep(prog2, f)
      // dep2 is what prog2 reads for f; each function in it is traced back through prog1 with
      // dep(prog1, _), and UnionMap adds these sets on top of dep(prog1, f) ++ dep2.
      UnionMap(dep(prog1, f) ++ dep2, dep(prog1, _ :Xov), dep2)
    }
    case If(bxp, prog1, prog2) =>
      SetOf(bxp.toExpr.free) ++ dep(prog1, f) ++ dep(prog2, f)
    case Call(_, apl) => {  // {g(x) := a} p(x,y) || {f(z) := g(2)} p(x,y)
      // Only var parameters count, each split into its function and argument variables; when f is
      // among them, the argument variables of every var parameter are returned, not just those of
      // f.
      val gsargs = for (e <- apl.avarparams) yield split_accessform(e)
      val gs = Primitive.fsts(gsargs)
      if(gs.contains(f))
        SetOf(free_exprlist(Primitive.snds(gsargs).flatten))
      else
        SetOf(Nil)
    }
    // The body's set is the fold's start; the free variables of each value declaration are added,
    // while random declarations contribute nothing.
    case Let(vdl, prog) => UnionMap(dep(prog, f), {v : Vdecl => if (!v.rvardeclp) SetOf(v.termAsExpr.free) else SetOf(Nil)}, vdl)
    case Skip => SetOf(Nil)
    case Abort => SetOf(Nil)
    // Guards of choose and forall add their free variables regardless of which branch runs.
    case Choose(choosevl1, bxp, prog, prog2) => SetOf(bxp.free) ++ dep(prog, f) ++ dep(prog2, f)
    case Forall(forallvl1, bxp, prog, _) => SetOf(bxp.free) ++ dep(prog, f)
    case Spar(prog1, prog2) => dep(prog1, f) ++ dep(prog2, f)
    case Por(prog1, prog2) => dep(prog1, f) ++ dep(prog2, f)
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  // Condition under which the expression e reads g at the arguments gargs.
  def ndep(e : Expr, g : Xov, gargs: List[Xov]) : Expr = e match {
    // A variable reads g only when it is g itself; otherwise only an application of g can.
    case x:Xov => if (x == g) GlobalSig.true_op else GlobalSig.false_op
    // The arguments' conditions are joined by disjunction; when the head is g itself, the
    // pointwise equation el = gargs is added as a further alternative.
    case Ap(h, el) => {
      val argdep = FormulaFct.mk_t_f_disjunction(el.map(ndep(_:Expr, g, gargs)))
      if (h == g)
        FormulaFct.mk_t_f_dis(Exprfuns.mk_t_f_con_equation(el, gargs), argdep)
      else
        argdep
    }
    // For every binder, including All, the bound variables are existentially quantified in the
    // result.
    case All(vl, fma) => Ex(vl, ndep(fma, g, gargs))
    case Ex(vl, fma) => Ex(vl, ndep(fma, g, gargs))
    case Lambda(vl, lambdaexpr) => Ex(vl, ndep(lambdaexpr, g, gargs))
    case _ => throw Typeerror(List("ndep:Illegal expression " + this))
  }

  // Condition under which the arguments used for updating f in R
  // depend on g at the arguments gargs.
  def ndep(R : PExpr, g : Xov, gargs: List[Xov], f : Xov) : Expr = R match {
    // Only the argument expressions of f's first update are examined, not its new value; their
    // conditions are conjoined.
    case Parasg1(assignlist1) => assignlist1.find(_.vari == f) match {
      case None => GlobalSig.false_op
      case Some(fasg) =>
        val (fargs, rhs) = args_rhs_of_asg(fasg)
        FormulaFct.mk_t_f_conjunction(fargs.map(ndep(_, g, gargs)))
    }
    case Comp(prog1, prog2) => {
      val dep1 = ndep(prog1, g, gargs, f)
      val dep2 = ndep(prog2, g, gargs, f)
      val hs = prog1.asgvars
      // dep3 covers indirect reads: some h assigned by prog1 is read by prog2's update of f at h's
      // own argument variables, while prog1's update of h depends on g. Each h must be a key of
      // fs_fargs_map0, else the lookup throws.
      val dep3 = FormulaFct.mk_t_f_disjunction(hs.map(h => {
        val hargs = fs_fargs_map0(h)
        FormulaFct.mk_t_f_con(ndep(prog2, h, hargs, f), ndep(prog1, g, gargs, h))
        }
      ))
      FormulaFct.mk_t_f_dis(dep1, FormulaFct.mk_t_f_dis(dep2, dep3))
    }
    case If(bxp, prog1, prog2) => FormulaPattern.Ite(bxp.toExpr, ndep(prog1, g, gargs, f), ndep(prog2, g, gargs, f))
    case Call(_, apl) =>{  // {g(x) := a} p(x,y) || {f(z) := g(2)} p(x,y)
      val hsandargs = for (e <- apl.avarparams) yield split_accessform(e)
      val hs = Primitive.fsts(hsandargs)
      // Only a var parameter whose function is f contributes; its argument variables are tested
      // against g.
      val optfandargs = hsandargs.find(p => p._1 == f)
      if(!optfandargs.isEmpty) {
        val fargs = optfandargs.get._2
        FormulaFct.mk_t_f_conjunction(fargs.map(ndep(_, g, gargs)))
      }
      else
        GlobalSig.false_op
    }
    case Let(vdl, prog) => {
      UnionMap(dep(prog, f), {v: Vdecl => if (!v.rvardeclp) SetOf(v.termAsExpr.free) else SetOf(Nil)}, vdl)
      // Only the right-hand sides of value declarations are examined; random declarations give no
      // terms.
      val ts = vdl.flatMap( v => if (v.rvardeclp) List() else List(v.termAsExpr))
      FormulaFct.mk_t_f_conjunction(ts.map(ndep(_, g, gargs)))
    }
    case Skip => GlobalSig.false_op
    case Abort => GlobalSig.false_op
    case Choose(choosevl, bxp, prog, prog2) => {
      val bxpdep = ndep(bxp, g, gargs)
      val p1dep = ndep(prog, g, gargs, f)
      val p2dep = ndep(prog2, g, gargs, f)

      // The chosen variables are bound over the guard and the first branch only; the second
      // branch's condition stays outside the quantifier.
      FormulaFct.mk_t_f_dis(Ex(choosevl, FormulaFct.mk_t_f_dis(bxpdep, p1dep)),p2dep)
    }

    case Forall(forallvl, bxp, prog, _) => {
      val bxpdep = ndep( bxp, g, gargs)
      val pdep = ndep(prog, g, gargs, f)
      Ex(forallvl, FormulaFct.mk_t_f_dis(bxpdep, pdep ))
    }

    case Spar(prog1, prog2) => {
      val p1dep = ndep(prog1, g, gargs, f)
      val p2dep = ndep(prog2, g, gargs, f)
      FormulaFct.mk_t_f_dis( p1dep, p2dep )
    }

    case Por(prog1, prog2) => {
      val p1dep = ndep(prog1, g, gargs, f)
      val p2dep = ndep(prog2, g, gargs, f)
      FormulaFct.mk_t_f_dis( p1dep, p2dep )
    }

    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  // Selects the ndep based encoding of sequential composition in asg.
  var use_ndep = false

  /* Given a program R compute a formula which holds exactly of those
   * interpretations in which the execution of R changes the system function f
   * at the arguments fargs. */
  def asg(R : PExpr, f : Xov, fargs: List[Xov]) : Expr = R match {
    // Only the first assignment to f counts. The update's arguments must match fargs in type; the
    // result equates them pointwise, e.g. f(y) := a + x with fargs [z] gives y = z.
    case Parasg1(assignlist1) => assignlist1.find(_.vari == f) match {
      case None => GlobalSig.false_op
      case Some(fasg) =>
        val (args, rhs) = args_rhs_of_asg(fasg)
        if(args.map(_.typ) != fargs.map(_.typ))
          throw Typeerror(List("Illegal assignment " + fasg))
        Exprfuns.mk_t_f_con_equation(args, fargs)
    }
    case Comp(prog1, prog2) => {
      val asg1 = asg(prog1, f, fargs)
      val asg2 = asg(prog2, f, fargs)
      if (use_ndep) {
        val prog1asg = prog1.asgvars
        FormulaFct.mk_t_f_dis(FormulaFct.mk_t_f_dis(asg1, asg2), FormulaFct.mk_t_f_disjunction(prog1asg.map(g => ???)))
      }  else {
        // When prog2's reads for f include something prog1 assigns, argument precision is given
        // up: the result is true if R assigns f anywhere and false otherwise. Without such an
        // overlap it is the disjunction of both halves.
        if (dep(prog2, f).exists(prog1.asgv.contains(_))) {
          if (R.asgv.contains(f)) GlobalSig.true_op else GlobalSig.false_op
        } else
          FormulaFct.mk_t_f_dis(asg1, asg2)
      }
    }
    case If(bxp, prog1, prog2) => FormulaFct.mk_t_f_ite(bxp.toExpr, asg(prog1, f, fargs), asg(prog2, f, fargs))
    case Call(_, apl) => {
      // f counts only as a var parameter; its argument variables are equated with fargs, and a
      // type mismatch is reported with the access form rebuilt through mk_ap.
      val optfandargs = (for (e <- apl.avarparams) yield split_accessform(e)).find(p => p._1 == f)
      if (optfandargs.isEmpty) return GlobalSig.false_op
      val args = optfandargs.get._2
      if(args.map(_.typ) != fargs.map(_.typ)) {
        throw Typeerror(List("Illegal var parameter " + (if (args.isEmpty) optfandargs.get._1 else mk_ap(optfandargs.get._1, optfandargs.get._2))))
      }
      Exprfuns.mk_t_f_con_equation(args, fargs)
    }
    case Let(vdl, prog) => {
      // critvars are let variables that also occur free in the declared terms; those occurrences
      // inside the terms are renamed to fresh variables, so the quantifier over the let variables
      // does not bind them.
      val critvars = detintersection_eq(vdl.map(_.vari), vdl.flatMap(v => if (v.rvardeclp) List() else v.termAsExpr.free))
      val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      forbs = newvars ::: forbs ;   pats = newvars ::: pats
      val newvdl = vdl.map(v => if (v.rvardeclp) v else Vardecl(v.vari, v.termAsExpr.replace(critvars, newvars, false)))
      val (rvds, vds) = newvdl.partition(v => v.rvardeclp)
      // Every let variable is existentially bound, but only value declarations get an equation, so
      // random declarations stay unconstrained.
      FormulaFct.mk_t_f_ex_simp(newvdl.map(_.vari),
        FormulaFct.mk_t_f_con(
          Exprfuns.mk_t_f_con_equation(vds.map(_.vari), vds.map(_.termAsExpr)),
          asg(prog, f, fargs))
      )
    }
    case Skip => GlobalSig.false_op
    case Abort => GlobalSig.false_op
    case Choose(choosevl, bxp, prog, prog2) =>
    {
      // Some choice satisfies the guard and the body updates f; if the second branch is not Abort,
      // it contributes when no choice satisfies the guard.
      val prog1fma = FormulaFct.mk_t_f_ex_simp(choosevl, FormulaFct.mk_t_f_con(bxp, asg(prog, f, fargs)))
      if (prog2 == Abort)
        prog1fma
      else
        FormulaFct.mk_t_f_dis(prog1fma,
          FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_all_simp(choosevl, FormulaFct.mk_t_f_neg(bxp)), asg(prog2, f, fargs)) )
    }
    case Forall(forallvl, bxp, prog, _) =>
      // The update happens if at least one instance that satisfies the guard performs it.
      FormulaFct.mk_t_f_ex_simp(forallvl, FormulaFct.mk_t_f_con(bxp, asg(prog, f, fargs)))
    // In both parallel forms an update on either side counts.
    case Spar(prog1, prog2) => FormulaFct.mk_t_f_dis(asg(prog1,f,fargs),asg(prog2,f,fargs))
    case Por(prog1, prog2) => FormulaFct.mk_t_f_dis(asg(prog1,f,fargs),asg(prog2,f,fargs))
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  // Computes a formula guaranteeing that R has no clashing updates of the
  // system functions, whose argument variables are given by f_fargs_map.
  def con(R : PExpr, f_fargs_map : HashMap[Xov, List[Xov]]) : Expr = R match {

    // A single parallel assignment and a call yield no clash condition at this level.
    case Parasg1(_) => GlobalSig.true_op

    case Comp(prog1, prog2) => {
      val prog1fs = prog1.asgv

      // The functions prog1 assigns get fresh names, and prog2's condition is rewritten onto them,
      // so it is stated over the state prog1 leaves; e.g. a g assigned by prog1 becomes g0 in
      // prog2's part.
      val newmod1 = DefNewSig.new_xov_list(prog1fs, pats, forbs, true)

      forbs = newmod1 ::: forbs
      pats = newmod1 ::: pats

      val modf_fargs_map = new HashMap[Xov, List[Xov]]() ++ newmod1.zip(prog1fs.map(x => f_fargs_map(x)))

      FormulaFct.mk_t_f_con(
        con(prog1, f_fargs_map),
          con(prog2, f_fargs_map).replace(prog1fs, newmod1, false)
      )
    }
    
    // The guard selects which branch's condition must hold.
    case If(bxp, prog1, prog2) => FormulaFct.mk_t_f_ite(bxp.toExpr, con(prog1, f_fargs_map), con(prog2, f_fargs_map))

    case Call(_, _) => GlobalSig.true_op

    case Let(vdl, prog) => {
        // Same renaming as in asg, but here the body is renamed too, and the let variables are
        // universally quantified over an implication.
        val critvars = detintersection_eq(vdl.map(_.vari), vdl.flatMap(v => if(!v.rvardeclp) v.termAsExpr.free else List()))
        val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
        forbs = newvars ::: forbs ;  pats = newvars ::: pats
        val newvdl = vdl.map(v => if (v.rvardeclp) v else Vardecl(v.vari, v.termAsExpr.replace(critvars, newvars, true)))
        val newprog = prog.replace_prog(critvars,newvars,true)
        val (rvds, vds) = newvdl.partition(v => v.rvardeclp)
        All(newvdl.map(_.vari),
            FormulaFct.mk_t_f_imp(
            Exprfuns.mk_t_f_con_equation(vds.map(_.vari), vds.map(_.termAsExpr)),
            con(newprog, f_fargs_map)) )
    }

    case Skip => GlobalSig.true_op

    case Abort => GlobalSig.true_op

    case Choose(choosevl1, bxp, prog, prog2) => {
            // Every choice satisfying the guard must make the body clash-free; the second branch
            // is only required when no choice satisfies the guard.
            val prog1fma = FormulaFct.mk_t_f_all_simp(choosevl1, FormulaFct.mk_t_f_imp(bxp, con(prog, f_fargs_map)))
            if  (prog2 ==  Abort) {
              prog1fma
              }
            
            else FormulaFct.mk_t_f_con(prog1fma, FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_all_simp(choosevl1, FormulaFct.mk_t_f_neg(bxp)), con(prog2, f_fargs_map)) )
    }
    case Forall(forallvl, bxp, prog, _) =>
      {
        // Two fresh copies of the forall variables stand for two instances of the body; the second
        // copy is drawn with the first added to pats and forbs, so the copies never share a name.
        val newvs1 = DefNewSig.new_xov_list(forallvl, pats, forbs, true)
        forbs = newvs1 ::: forbs;    pats = newvs1 ::: pats
        val newvs2 = DefNewSig.new_xov_list(forallvl, pats ::: newvs1, forbs ::: newvs1, true)
        forbs = newvs2 ::: forbs;    pats = newvs2 ::: pats

        //Der Rumpf wird zwei mal benoetigt, mit verschiedenen Variablen fuer forallvl
        val bxp1 = bxp.replace(forallvl, newvs1, true)
        val bxp2 = bxp.replace(forallvl, newvs2, true)

        val fs = prog.asgv
        // asg is computed once per assigned function, then instantiated for each copy of the bound
        // variables.
        val asgs = fs.map(f => asg(prog, f, f_fargs_map(f)))
        val asgs1 = asgs.map(_.replace(forallvl, newvs1, true))
        val asgs2 = asgs.map(_.replace(forallvl, newvs2, true))

        val args_for_fs = fs.map(f => f_fargs_map(f))

        // two different instances of forallvl must not both update f at the same arguments
        def f(f : Xov, fargs : List[Xov], asg1 : Expr, asg2 : Expr) =
          // Example: forall y with true do f(y) := a + x has asg y = u, so the condition is the
          // negation of ∃ y1, y2, u with y1 ≠ y2, y1 = u and y2 = u, which holds.
          FormulaFct.mk_t_f_neg(FormulaFct.mk_t_f_ex_simp(newvs1:::newvs2:::fargs, FormulaFct.mk_t_f_conjunction(List(FormulaPattern.Neg(Exprfuns.mk_con_equation(newvs1, newvs2)),
        bxp1,asg1,
        bxp2,asg2
      ))))
        // Besides the pairwise check, each guarded instance's body must be clash-free on its own;
        // Map4 walks fs, argument lists and both asg copies in step.
        FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_all_simp(forallvl, FormulaFct.mk_t_f_imp(bxp, con(prog, f_fargs_map))),
                              FormulaFct.mk_t_f_conjunction_simp(ListFct.Map4(f, fs, args_for_fs, asgs1, asgs2)))

      }
    case Spar(prog1, prog2) =>
      {
        // Every function assigned anywhere in R must be a key of f_fargs_map. Example: f(y) := a +
        // x ||s f(z) := x with arguments [u] yields ¬∃u. y = u ∧ z = u, false once y equals z.
        val fs = R.asgv

        val args_for_fs = fs.map(f => f_fargs_map(f))
        def f(fd : Xov, fa : List[Xov]) : Expr = FormulaFct.mk_t_f_neg(FormulaFct.mk_t_f_ex_simp(fa, FormulaFct.mk_t_f_con_simp(asg(prog1, fd, fa), asg(prog2, fd, fa))))
        FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(con(prog1, f_fargs_map), con(prog2, f_fargs_map)),
                                       FormulaFct.mk_t_f_conjunction_simp(Primitive.Map2(f, fs, args_for_fs)))
      }

    case Por(prog1, prog2) =>
      // Only each side's own consistency is required; no cross-side check is made.
      FormulaFct.mk_t_f_con(con(prog1, f_fargs_map), con(prog2, f_fargs_map))

    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

  /* For a program R with possible changed system functions fs compute a formula
   * which associates if these system functions are interpreted with the values pfs
   * making R true. */
  def rel(R : PExpr, fs : List[Xov], pfs: List[Expr], f_fargs_map : HashMap[Xov, List[Xov]]) : Expr = R match {
    case Parasg1(assignlist1) => {
      // Variables of non-asgp assignments are existentially bound and get no equation. For each
      // pair from fs and pfs, an assigned function yields pfv = right-hand side and an unassigned
      // one pfv = fv; e.g. fs [f, h], pfs [f', h'] and f := t give f' = t ∧ h' = h.
      val (asgs, rasgs) = assignlist1.partition(_.asgp)
      val rasgvs = rasgs.map(_.vari)
      FormulaFct.mk_t_f_ex(rasgvs,
        FormulaFct.mk_conjunction(
          Primitive.FlatMap2( (fv:Xov, pfv: Expr) =>
              asgs.indexWhere(_.vari eq fv)  match {
                case _ if (rasgvs.contains(fv)) => List()
                case -1 => List(FormulaPattern.Eq(pfv, fv))
                case pos => List(FormulaPattern.Eq(pfv, asgs(pos).termAsExpr))
              }
            , fs, pfs)))
    }
    case Comp(prog1, prog2) =>
      {
        // dfs name the intermediate state: prog1 relates fs to dfs and prog2 relates dfs to pfs;
        // the new argument map gives each dfs entry the arguments of its original function.
        val dfs = DefNewSig.new_xov_list(fs, pats, forbs, true)
        val df_fargs_map = new HashMap[Xov, List[Xov]]() ++ dfs.zip(fs.map(f_fargs_map(_)))
        forbs = dfs ::: forbs ; pats = dfs ::: pats
        FormulaFct.mk_t_f_ex_simp(dfs, FormulaFct.mk_t_f_con(rel(prog1, fs, dfs, f_fargs_map), rel(prog2, dfs, pfs, df_fargs_map)))
      }
    case If(bxp, prog1, prog2) =>
      FormulaFct.mk_t_f_ite(bxp.toExpr, rel(prog1, fs, pfs, f_fargs_map), rel(prog2, fs, pfs, f_fargs_map))

    // Calls have no relational encoding, so any program containing one fails here.
    case Call(_, _) => throw Typeerror(List("No relational encoding for calls"))
    case Let(vdl, prog) =>
      {
        val letvars = vdl.map(_.vari)
        // Here every variable of a declared term counts toward critvars, not only the free ones,
        // and the original let variables are what is quantified.
        val critvars = detintersection_eq(letvars, vdl.flatMap(v=> if(!v.rvardeclp) v.term.vars else List()))
        val newvars = DefNewSig.new_xov_list(critvars, pats, forbs, true)
        forbs = newvars ::: forbs;    pats = newvars ::: pats
        val newvdl = vdl.map(v => if (v.rvardeclp) v else Vardecl(v.vari, v.termAsExpr.replace(critvars,newvars,true)))
        val newprog = prog.replace_prog(critvars,newvars,true)
        val (rvds, vds) = newvdl.partition(v => v.rvardeclp)
        FormulaFct.mk_t_f_ex(letvars,
          FormulaFct.mk_t_f_con(
            Exprfuns.mk_t_f_con_equation(vds.map(_.vari), vds.map(_.termAsExpr)),
            rel(newprog, fs,pfs, f_fargs_map))) }
    // Skip leaves each function unchanged; Abort has no successor state, hence false.
    case Skip => Exprfuns.mk_con_equation(pfs, fs)

    case Abort => GlobalSig.false_op

    case Choose(choosevl, bxp, prog, prog2) =>
      {
        val prog1fma = FormulaFct.mk_t_f_ex_simp(choosevl, FormulaFct.mk_t_f_con(bxp, rel(prog, fs, pfs, f_fargs_map)))
        if (prog2 == Abort)
          prog1fma
        else
          FormulaFct.mk_t_f_dis(prog1fma,
            FormulaFct.mk_t_f_con(
              FormulaFct.mk_t_f_all_simp(choosevl, FormulaFct.mk_t_f_neg(bxp)), rel(prog2, fs, pfs, f_fargs_map)))
      }      
      
    case Forall(forallvl, bxp, prog, _) =>
      {
        // Each system function f gets a fresh function variable from the forall variables' types
        // to f's type, so each instance has its own post-state fv(forallvl); e.g. with y : list
        // and f : list -> list it has type list -> (list -> list).
        val vltypes = forallvl.map(_.typ)
        val ftys = fs.map(f => Type.mkfuntype(vltypes, f.typ))
        // Fresh names avoid specvars and forbs; only forbs is extended afterwards.
        val fvs = kiv.expr.Variables.get_new_vars_for_types(ftys, ftys.map(f => false), specvars, forbs, true)
        val fvsx = fvs.map(fv => Ap(fv, forallvl))
        forbs = fvs ::: forbs
        val args_for_fs = fs.map(f => f_fargs_map(f))
        FormulaFct.mk_t_f_ex_simp(fvs, FormulaFct.mk_t_f_con(
          FormulaFct.mk_t_f_all(forallvl, FormulaFct.mk_t_f_imp(bxp, rel(prog, fs, fvsx, f_fargs_map))),
          FormulaFct.mk_t_f_conjunction_simp(
          Primitive.Map3((f: Xov, pf: Expr, fx: Expr) => {
            val fargs = f_fargs_map(f)
            val asgf = asg(prog, f, f_fargs_map(f))
            val fy = if (!fargs.isEmpty) mk_ap(f, fargs) else f
            val pfy = if (!fargs.isEmpty) Ap(pf, fargs) else pf
            val fxy = if (!fargs.isEmpty) Ap(fx, fargs) else fx
            // At each argument tuple, pf takes the value of a guarded instance that updates f
            // there, and keeps f's value when no guarded instance updates f there.
            FormulaFct.mk_t_f_all(fargs, FormulaFct.mk_t_f_con(
              FormulaFct.mk_t_f_all_simp(forallvl, FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(bxp, asgf), FormulaPattern.Eq(pfy, fxy))),
              FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_all_simp(forallvl, FormulaFct.mk_t_f_imp(bxp, FormulaFct.mk_t_f_neg(asgf))), FormulaPattern.Eq(pfy, fy))))
          }, fs, pfs, fvsx))))
      } 
    case Spar(prog1, prog2) => 
      {
        // Two fresh state copies fs1 and fs2 hold each side's result; pf then takes fs1's value
        // where prog1 updates f at those arguments, and fs2's value elsewhere.
        val fs1 = DefNewSig.new_xov_list(fs, pats,  forbs, true)
        val forbs1 = fs1:::forbs    ; val pats1 = fs1:::pats
        val fs2 = DefNewSig.new_xov_list(fs, pats1, forbs1, true)
        forbs = fs2:::forbs1 ; pats = fs2:::pats1
        FormulaFct.mk_t_f_ex_simp(fs1:::fs2,
                                          FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(rel(prog1, fs, fs1, f_fargs_map), rel(prog2, fs, fs2, f_fargs_map)),
                                                                         FormulaFct.mk_t_f_conjunction_simp(ListFct.Map4(
           (f : Xov, f1 : Xov, f2 : Xov, pf : Expr) => {
             val fargs = f_fargs_map(f)
             val pf_args = if (!fargs.isEmpty) mk_ap(pf, fargs) else pf
             val f1_args = if (!fargs.isEmpty) mk_ap(f1, fargs) else f1
             val f2_args = if (!fargs.isEmpty) mk_ap(f2, fargs) else f2
             FormulaFct.mk_t_f_all(fargs, FormulaPattern.Eq(pf_args, FormulaFct.mk_t_f_ite(asg(prog1, f, fargs), f1_args, f2_args)))
           }, fs, fs1, fs2, pfs)
                                        )))
      }
    case Por(prog1, prog2) =>
      // Either side's transition is allowed.
      FormulaFct.mk_t_f_dis(rel(prog1, fs, pfs, f_fargs_map), rel(prog2, fs, pfs, f_fargs_map))
    case _ => throw Typeerror(List("Illegal ASM rule " + this))
  }

}

object ClashfreeRule {

  /**
   * Builds a new mutable set from the list; duplicates collapse.
   */
  def SetOf(x : List[Xov])                    = new HashSet[Xov]() ++= x
  /**
   * Folds over li, adding each f(x) to the accumulated set, starting from init.
   */
  def UnionMap[A](init : HashSet[Xov], f : A =>  HashSet[Xov], li : Iterable[A]) = li.foldLeft(init)((s, x) => f(x) ++ s)

  /* Given an access tree e, split it to obtain the system function and
   * the free variables of its arguments */
  def split_accessform(e : Expr) : (Xov, List[Xov]) = e match {
    case f: Xov => (f, List())
    // Nested applications are unwound to their head variable, inner arguments first; e.g. f(n + 1)
    // gives (f, [n]), and a head that is not a variable raises Typeerror.
    case Ap(fe, argse) => {
      val (x, vs) = split_accessform(fe)
      (x, vs ::: FreeVars.free_exprlist(argse))
    }
    case _ => throw Typeerror(List("Illegal accessform" + e))
  }

  /* Given an assignment f := rhs where rhs has the form modfun(f, args..., t),
   * i.e. an update f(args) := t, return the arguments and the proper
   * right-hand side t; otherwise return no arguments and rhs. */
  def args_rhs_of_asg(asg: Assign) : (List[Expr], Expr) = {
    // Non-asgp assignments give no arguments and true; an update such as modfun(f, y, a + x)
    // assigned to f gives ([y], a + x), while x := y gives ([], y).
    if (!asg.asgp) return (List(), GlobalSig.true_op)
    val lhs = asg.vari
    val rhs = asg.termAsExpr

    if(!rhs.app || rhs.termlist.length <= 1 || rhs.termlist.head != lhs ||
      !rhs.fct.opp) return (List(), rhs)
    val symbol = rhs.fct.opsym
  
    // The head must be the modfun operation; any other operation application is treated as a plain
    // right-hand side.
    if(symbol != GlobalSig.modfunsym) return (List(), rhs)
  
    // the arguments lie between the updated function and the new value
    (rhs.termlist.init.tail, rhs.termlist.last)
  }
}
