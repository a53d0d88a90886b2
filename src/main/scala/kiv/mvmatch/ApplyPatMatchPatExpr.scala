package kiv.mvmatch

import kiv.expr._
import kiv.util.Basicfuns.orl
import kiv.util.{Typeerror, Brancherror}
import Mv.MVMatch
import kiv.printer.Prettyprint.xformat

trait ApplyPatMatchPatExpr {
  this: PatExpr =>

  /**
   * The pattern must stand for a variable. An Xov stays as it is, an Xmv is looked up, and
   * anything else raises Brancherror.
   */
  def apply_patmatch_var(subst: MVMatch): Xov =
    this match {
      case v: Xov =>
        v
      case v: Xmv =>
        orl(Mv.getMatchingXov(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.xmvsym.name)))
      case _ =>
        throw new Brancherror()
    }

  def apply_patmatch(subst: MVMatch): Expr =
    this match {
      case op: InstOp =>
        op

      case v: Xov =>
        v
      // Function and arguments are instantiated before any beta step, so a substituted body only
      // receives concrete terms.
      case PatAp(fct: PatExpr, termlist: List[PatExpr]) => {
        val cfct =
          fct.apply_patmatch(subst)
        val ctermlist =
          termlist.map(_.apply_patmatch(subst))
        cfct match {
          // Beta-reduces only when the instance is a Lambda and the pattern's function is not
          // itself a pattern lambda. For example, F bound to lambda (x, y). b and applied to (s,
          // t) gives b with x:=s and y:=t.
          case Lambda(argvs, body) if !fct.patlambdap =>
            // Arity must match exactly. A mismatch raises Typeerror rather than building a partial
            // application.
            if (ctermlist.length != argvs.length)
              throw Typeerror(xformat("Illegal application of ~A on ~A", cfct, ctermlist))
            else {
              body.subst(argvs, ctermlist, false, false)
            }

          // Instances that are not lambdas, and lambdas written as pattern lambdas, stay as an Ap.
          case _ =>
            Ap(cfct, ctermlist)
        }
      }

      case PatAll(vl: PatVl, fma: PatExpr) => {
        val svl =
          vl.apply_patmatch(subst)
        val sfma =
          fma.apply_patmatch(subst)
        All(svl, sfma)
      }

      case PatEx(vl: PatVl, fma: PatExpr) => {
        val svl =
          vl.apply_patmatch(subst)
        val sfma =
          fma.apply_patmatch(subst)
        // a quantifier whose variables are all gone (ex $vl0. $tau1 of FolBasic.fol_exx_lst_app) is dropped
        if (svl.isEmpty) sfma else Ex(svl, sfma)
      }

      case PatLambda(vl: PatVl, lambdaexpr: PatExpr) => {
        val svl =
          vl.apply_patmatch(subst)
        val sfma =
          lambdaexpr.apply_patmatch(subst)
        Lambda(svl, sfma)
      }

      case PatBoxe(prog, fma: PatExpr, exceptions: PatEsl) => {
        val sprog =
          prog.apply_patmatch(subst)
        val sfma =
          fma.apply_patmatch(subst)
        val sexcs =
          exceptions.apply_patmatch(subst)
        Boxe(sprog, sfma, sexcs)
      }

      case PatDiae(prog, fma: PatExpr, exceptions: PatEsl) => {
        val sprog =
          prog.apply_patmatch(subst)
        val sfma =
          fma.apply_patmatch(subst)
        val sexcs =
          exceptions.apply_patmatch(subst)
        Diae(sprog, sfma, sexcs)
      }

      case PatSdiae(prog, fma: PatExpr, exceptions: PatEsl) => {
        val sprog =
          prog.apply_patmatch(subst)
        val sfma =
          fma.apply_patmatch(subst)
        val sexcs =
          exceptions.apply_patmatch(subst)
        Sdiae(sprog, sfma, sexcs)
      }

      // Expression, term and variable metavariables each look up their own binding. An unbound one
      // raises Typeerror naming it.
      case v: Exprmv =>
        orl(Mv.getMatchingExpr(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.exprmvsym.name)))

      case v: Termmv =>
        orl(Mv.getMatchingTerm(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.termmvsym.name)))

      case v: Xmv =>
        orl(Mv.getMatchingXov(subst, v),
          throw Typeerror(List("apply_patmatch: No instance for " + v.xmvsym.name)))

     case PatRgbox0(vl, rely, guar, inv, prg, f, exceptions) => {
        val svl = vl.apply_patmatch(subst)
        val srel = rely.apply_patmatch(subst)
        val sgua = guar.apply_patmatch(subst)
        val sprg = prg.apply_patmatch(subst)
        val sfm = f.apply_patmatch(subst)
        val siv = inv.apply_patmatch(subst)
        val sexcs = exceptions.apply_patmatch(subst)
        Rgbox0(svl, srel, sgua, siv, sprg, sfm, sexcs)
      }

      case PatRgdia0(vl, rely, guar, inv, run, prg, f, exceptions) => {
        val svl = vl.apply_patmatch(subst)
        val srel = rely.apply_patmatch(subst)
        val sgua = guar.apply_patmatch(subst)
        val sprg = prg.apply_patmatch(subst)
        val sfm = f.apply_patmatch(subst)
        val siv = inv.apply_patmatch(subst)
        val srun = run.apply_patmatch(subst)
        val sexcs = exceptions.apply_patmatch(subst)
        Rgdia0(svl, srel, sgua, siv, srun, sprg, sfm, sexcs)
      }

      /* TCSL */
      case Laststep =>
        Laststep

      case PatLastExc(patoptop) => {
        val exc = patoptop match {
          case Some(op) => {
            val csop = op.apply_patmatch(subst)
            LastExc(Some(csop))
          }
          case None => LastExc(None)
        }
        exc
      }

      case Blocked =>
        Blocked

      // The instance of v must be a plain variable. Priming any other expression raises Typeerror.
      case PatPrime(v) => {
        val instv = v.apply_patmatch(subst)
        instv match {
          case newv: Xov => Prime(newv)
          case _ => throw(Typeerror(List(xformat("apply_patmatch on prime: ~A is instantiated to ~A", v, instv)))) }
      }

      case PatDprime(v) => {
        val instv = v.apply_patmatch(subst)
        instv match {
          case newv: Xov => Dprime(newv)
          case _ => throw(Typeerror(List(xformat("apply_patmatch on dprime: ~A is instantiated to ~A", v, instv)))) }
      }

      case PatAlw(f) =>
        Alw(f.apply_patmatch(subst))
      case PatStar(f) =>
        Star(f.apply_patmatch(subst))
      case PatEv(f) =>
        Ev(f.apply_patmatch(subst))
      case PatUntil(f1, f2) =>
        Until(f1.apply_patmatch(subst), f2.apply_patmatch(subst))
      case PatUnless(f1, f2) =>
        Unless(f1.apply_patmatch(subst), f2.apply_patmatch(subst))
      case PatSustains(f1, f2) =>
        Sustains(f1.apply_patmatch(subst), f2.apply_patmatch(subst))
      case PatSnx(f) =>
        Snx(f.apply_patmatch(subst))
      case PatWnx(f) =>
        Wnx(f.apply_patmatch(subst))
      case PatTlprefix(f1, f2) =>
        Tlprefix(f1.apply_patmatch(subst), f2.apply_patmatch(subst))
      case PatPall(f) =>
        Pall(f.apply_patmatch(subst))
      case PatPex(f) =>
        Pex(f.apply_patmatch(subst))
      case PatNumexpr(numexpr) =>
        Numexpr(numexpr.apply_patmatch(subst))
      case PatVarprogexpr(svli, prg) => {
        val svli1 = svli.apply_patmatch(subst)
        val sprg = prg.apply_patmatch(subst)
        Varprogexpr(svli1, sprg)
      }

      /* TCSL */

      case PatCE(e) =>
        e
    }
}
