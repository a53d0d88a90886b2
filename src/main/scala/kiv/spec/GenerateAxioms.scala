package kiv.spec

import kiv.expr._
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.{mkeq, mkequiv, mkneg}
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{GlobalSig, Signature}
import kiv.util.MoreStringFct

/**
 * The axioms that a specification gets from its freely generated sorts and its data sort
 * definitions. A generated axiom is named by its kind (one of kinds) and its symbols, so that
 * split_generated_dataspecaxioms can sort the generated axioms of a data specification by kind.
 */
object GenerateAxioms {

  /**
   * The kinds of generated axioms of data specifications, in the order in which
   * split_generated_dataspecaxioms returns them: distinctness of constructors, selectors of
   * constructors, updates of constructors, selectors of updates, test predicates, injectivity,
   * case distinction, size functions, less predicates, existence, elimination.
   */
  val kinds: List[String] = List("distinct", "sel", "upd", "updsel", "test", "inj", "case", "size", "less", "exists", "elim")

  private def aname(op: NumOp): String = MoreStringFct.opname_to_ascii(op.opsym.name)

  private def theorem(kind: String, name: String, seq: Seq, usedfors: List[String]): Theorem =
    Theorem(kind + "-" + name, seq, usedfors, "")

  private def newvars(tys: List[Type], vars: List[Xov], forbs: List[Xov]): List[Xov] =
    Variables.get_new_vars_for_types(tys, tys.map(_ => false), vars, forbs, false)

  private def argvars(c: NumOp, vars: List[Xov], forbs: List[Xov]): List[Xov] =
    if (c.typ.funtypep) newvars(c.typ.typelist, vars, forbs) else Nil

  private def cterm(c: NumOp, xs: List[Expr]): Expr = if (xs.isEmpty) c.toInstOp else mkap(c.toInstOp, xs)

  private def resulttype(c: NumOp): Type = if (c.typ.funtypep) c.typ.typ else c.typ

  private def conj(fmas: List[Expr]): Expr = FormulaFct.mk_conjunction(fmas)

  private def disj(fmas: List[Expr]): Expr = FormulaFct.mk_disjunction(fmas)

  /** c1(x) ≠ c2(y) for two constructors of the same sort. */
  def distinct_axioms(constrs: List[NumOp], vars: List[Xov]): List[Theorem] =
    for {
      (c1, i) <- constrs.zipWithIndex
      c2 <- constrs.drop(i + 1)
      if resulttype(c1) == resulttype(c2) && !(c1.numeralp && c2.numeralp)
    } yield {
      val xs = argvars(c1, vars, Nil)
      val ys = argvars(c2, vars, xs)
      theorem("distinct", aname(c1) + "-" + aname(c2), mkseq(Nil, List(mkneg(mkeq(cterm(c1, xs), cterm(c2, ys))))), List("s"))
    }

  /** c(x1, ..., xn) = c(y1, ..., yn) ↔ x1 = y1 ∧ ... ∧ xn = yn for a function constructor c. */
  def inj_axioms(constrs: List[NumOp], vars: List[Xov]): List[Theorem] =
    constrs.filter(_.typ.funtypep).map(c => {
      val xs = argvars(c, vars, Nil)
      val ys = argvars(c, vars, xs)
      theorem("inj", aname(c), mkseq(Nil, List(mkequiv(mkeq(cterm(c, xs), cterm(c, ys)),
        conj(xs.zip(ys).map { case (x, y) => mkeq(x, y) })))), List("s"))
    })

  /** The freeness axioms of the freely generated sorts of gens. */
  private def freeaxioms(gens: List[Gen], vars: List[Xov]): List[Theorem] =
    gens.filter(_.freep).flatMap(gen => {
      val constrs = gen.genconstlist ::: gen.genfctlist
      distinct_axioms(constrs, vars) ::: inj_axioms(constrs, vars)
    })

  /**
   * The axioms of the freely generated sorts of an enrichment (of the specifications speclist by
   * the signature sig): distinctness and injectivity of their constructors.
   */
  def generate_freeaxioms_enrichedspec(speclist: List[Spec], sig: Signature, gens: List[Gen], axiomlist: List[Theorem],
                                       rawdecllist: List[Anydeclaration]): List[Theorem] =
    freeaxioms(gens, GlobalSig.readcurrentsig().xovlist)

  /** The same for a generic specification. */
  def generate_freeaxioms_genspec(parameterspec: Spec, usedspeclist: List[Spec], sig: Signature, gens: List[Gen]): List[Theorem] =
    freeaxioms(gens, GlobalSig.readcurrentsig().xovlist)

  /** The generated axioms of one data sort definition, by kind (in the order of kinds). */
  private def datasort_axioms(ds: Datasortdef, vars: List[Xov], sizefcts: List[Op], lessprds: List[Op]): List[List[Theorem]] = {
    val so = ds.polysort
    val soname = MoreStringFct.opname_to_ascii(so.tyco.tycosym.name)
    val cds = ds.constructordeflist
    val constrs = cds.map(_.constructorop)
    val distinct = distinct_axioms(constrs, vars)
    val sels = cds.flatMap(cd => {
      val xs = argvars(cd.constructorop, vars, Nil)
      cd.selectorlist.zip(xs).map { case (sel, x) =>
        theorem("sel", aname(sel.selectorfct), mkseq(Nil, List(mkeq(mkap(sel.selectorfct.toInstOp, List(cterm(cd.constructorop, xs))), x))), List("s"))
      }
    })
    val upds = ds.datasortsetdefopt match {
      case None => Nil
      case Some(updlists) => cds.zip(updlists).flatMap { case (cd, upds) =>
        val xs = argvars(cd.constructorop, vars, Nil)
        upds.zip(xs.zipWithIndex).map { case (upd, (x, k)) =>
          val y = newvars(List(x.typ), vars, xs).head
          theorem("upd", aname(upd) + "-" + aname(cd.constructorop),
            mkseq(Nil, List(mkeq(mkap(upd.toInstOp, List(cterm(cd.constructorop, xs), y)), cterm(cd.constructorop, xs.updated(k, y))))),
            List("s"))
        }
      }
    }
    val tests = cds.filter(_.hasprd).flatMap(cd => {
      val prd = cd.constructorprd
      cds.map(cd2 => {
        val xs = argvars(cd2.constructorop, vars, Nil)
        val test = mkap(prd.toInstOp, List(cterm(cd2.constructorop, xs)))
        theorem("test", aname(prd) + "-" + aname(cd2.constructorop), mkseq(Nil, List(if (cd2 eq cd) test else mkneg(test))), List("s"))
      })
    })
    val inj = inj_axioms(constrs, vars)
    val x = newvars(List(so), vars, Nil).head
    val cased = List(theorem("case", soname, mkseq(Nil, List(FormulaFct.mk_disjunction(ds.get_tests_for_constrs(constrs, x, vars)._1))), Nil))
    val size = sizefcts.find(_.typ.typelist.head == so).toList.flatMap(szfct =>
      cds.map(cd => {
        val xs = argvars(cd.constructorop, vars, Nil)
        val recs = xs.filter(_.typ == so).map(xi => mkap(szfct.toInstOp, List(xi)))
        val rhs = if (recs.isEmpty) GlobalSig.nat_zero.toInstOp
                  else mkap(GlobalSig.nat_succ_op, List(recs.reduceLeft((a: Expr, b: Expr) => mkap(GlobalSig.nat_add_op, List(a, b)))))
        theorem("size", aname(szfct) + "-" + aname(cd.constructorop),
          mkseq(Nil, List(mkeq(mkap(szfct.toInstOp, List(cterm(cd.constructorop, xs))), rhs))), List("s"))
      }))
    val less = lessprds.find(_.typ.typelist.head == so).toList.flatMap(lprd => {
      def lt(a: Expr, b: Expr): Expr = mkap(lprd.toInstOp, List(a, b))
      val List(x1, y1, z1) = newvars(List(so, so, so), vars, Nil)
      theorem("less", aname(lprd) + "-irreflexive", mkseq(Nil, List(mkneg(lt(x1, x1)))), List("s")) ::
      theorem("less", aname(lprd) + "-transitive", mkseq(List(lt(x1, y1), lt(y1, z1)), List(lt(x1, z1))), List("forward")) ::
      cds.map(cd => {
        val xs = argvars(cd.constructorop, vars, List(x1))
        val recs = xs.filter(_.typ == so)
        val below = lt(x1, cterm(cd.constructorop, xs))
        theorem("less", aname(lprd) + "-" + aname(cd.constructorop),
          mkseq(Nil, List(if (recs.isEmpty) mkneg(below)
                          else mkequiv(below, disj(recs.flatMap(xi => List(mkeq(x1, xi), lt(x1, xi))))))), List("s"))
      })
    })
    val elim = cds.filter(_.selectorlist.nonEmpty).map(cd => {
      val c = cd.constructoroplist.head
      val recon = mkeq(x, mkap(c.toInstOp, cd.selectorlist.map(sel => mkap(sel.selectorfct.toInstOp, List(x)))))
      val ant = if (cds.length == 1) Nil else ds.get_tests_for_constrs(List(c), x, vars)._1
      theorem("elim", aname(c), mkseq(ant, List(recon)), List("elim"))
    })
    List(distinct, sels, upds, Nil, tests, inj, cased, size, less, Nil, elim)
  }

  /** The generated axioms of all data sorts, by kind, each kind ordered as datasortdeflist. */
  private def dataspec_axioms(datasortdeflist: List[Datasortdef], vars: List[Xov], sizefctclist: List[(Op, String)],
                              lessprdclist: List[(Op, String)]): List[List[Theorem]] = {
    val perds = datasortdeflist.map(ds => datasort_axioms(ds, vars, sizefctclist.map(_._1), lessprdclist.map(_._1)))
    kinds.indices.toList.map(i => perds.flatMap(_(i)))
  }

  def generate_basicdataspec_axioms(usedspeclist: List[Spec], datasortdeflist: List[Datasortdef], vars: List[Xov],
                                    sizefctclist: List[(Op, String)], lessprdclist: List[(Op, String)]): List[List[Theorem]] =
    dataspec_axioms(datasortdeflist, vars, sizefctclist, lessprdclist)

  def generate_gendataspec_axioms(parameterspec: Spec, usedspeclist: List[Spec], datasortdeflist: List[Datasortdef], vars: List[Xov],
                                  sizefctclist: List[(Op, String)], lessprdclist: List[(Op, String)]): List[List[Theorem]] =
    dataspec_axioms(datasortdeflist, vars, sizefctclist, lessprdclist)

  /** The generated axioms of a data specification by kind (as kinds lists them). */
  def split_generated_dataspecaxioms(datasortdeflist: List[Datasortdef], genaxiomlist: List[Theorem], lessprds: List[Op],
                                     sizefcts: List[Op]): List[List[Seq]] =
    kinds.map(kind => genaxiomlist.filter(_.theoremname.startsWith(kind + "-")).map(_.theoremseq))
}
