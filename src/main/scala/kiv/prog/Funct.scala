/*
 * Computes a (read, written) variable pair for program calls and for combinations of sub-program
 * results. The first component holds variables read that are not already in the incoming known
 * set, and the second holds variables assigned. The per-program analysis in FunctProg calls these
 * helpers. Choice-like combinators union the reads and intersect the writes, so a variable counts
 * as written only if every alternative writes it. Parallel combinators union both components.
 */
package kiv.prog

import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.expr._

object Funct {
  def call_functionalp(proc: Proc, avals: List[Expr], avars: List[Expr], aouts: List[Expr], vars: Option[List[Xov]])
  : (Option[List[Xov]], Option[List[Xov]]) = {
    // The outermost variable of each out argument is the write target; all its other free
    // variables, such as index terms, are read.
    val toprestouts = aouts.map(x => {
      val y = x.top_fctvar;
      (y, remove(y, x.free))
    })
    val readvars = detunion_eq[Xov](detunionmap_eq((x: Expr) => x.free, avals),
      detunion_eq(detunionmap_eq((x: Expr) => x.free, avars),
        detunionmap_eq((p: (Xov, List[Xov])) => p._2, toprestouts)))
    // Reads are the free variables of value, var and out-index arguments, minus vars. Writes are
    // just the out arguments that are plain variables.
    val functr = tsubsetpdiff(readvars, vars)
    val wvs = Some(aouts.filterType[Xov])
    (functr, wvs)
  }

  def ncall_functionalp(proc: Proc, avals: List[PExpr], avars: List[Expr], aouts: List[Expr], vars: Option[List[Xov]])
  : (Option[List[Xov]], Option[List[Xov]]) = {
    val toprestouts = aouts.map(x => {
      val y = x.top_fctvar;
      (y, remove(y, x.free))
    })
    // Value parameters are programs, so they are analysed recursively and merged as if run in
    // parallel.
    val (valr, valw) = parallelfunctionalp(avals.map(_.functionalp(vars)))
    val readvarout = detunion_eq[Xov](detunionmap_eq((x: Expr) => x.free, avars),
      detunionmap_eq((p: (Xov, List[Xov])) => p._2, toprestouts))
    val functvarout = tsubsetpdiff(readvarout, vars)
    val functr = det_tunion(valr, functvarout)
    val wvs = det_tunion(valw, Some(aouts.filterType[Xov]))
    (functr, wvs)
  }

  /**
   * Example: vs1 = [x, y] with vsb2 = Some([y]) gives Some([x]). With Some([x, y]) the result is
   * None because the difference is empty. With None it is None.
   */
  def tsubsetpdiff[A <: kiv.signature.Sigentry](vs1: List[A], vsb2: Option[List[A]]): Option[List[A]] =
    if (vsb2.isEmpty) None
    else {
      val res = detdifference_eq[A](vs1, vsb2.get)
      if (res.isEmpty) None else Some(res)
    }

  def det_bunion[A <: kiv.signature.Sigentry](vsb1: Option[List[A]], vsb2: Option[List[A]]): Option[List[A]] =
    // None results only when both inputs are None; otherwise a None side counts as empty.
    if (vsb1.isEmpty && vsb2.isEmpty) None else
      Some(detunion_eq(vsb1.getOrElse(List()), vsb2.getOrElse(List())))

  def choicesfunctionalp(choices: List[(Option[List[Xov]], Option[List[Xov]])]): (Option[List[Xov]], Option[List[Xov]]) = {
    // Calls head, so choices must be non-empty.
    var pair_functp = choices.head
    for ((r, w) <- choices.tail) {
      pair_functp = (det_bunion(pair_functp._1, r), det_tintersection(pair_functp._2, w))
    }
    pair_functp
  }

  def parallelfunctionalp(pars: List[(Option[List[Xov]], Option[List[Xov]])]): (Option[List[Xov]], Option[List[Xov]]) = {
    // An empty parallel group reads nothing and writes nothing.
    if (pars.isEmpty) (None, Some(Nil))
    else {
      var pair_functp = pars.head
      for ((r, w) <- pars.tail) {
        pair_functp = (det_bunion(pair_functp._1, r), det_tunion(pair_functp._2, w))
      }
      pair_functp
    }
  }

  def handlerFunctionalp(vars: Option[List[Xov]], handlers: List[ExceptionHandler]): (Option[List[Xov]], Option[List[Xov]]) = {
    // Starts from (None, None) rather than the first handler's pair, so both components are first
    // combined with None.
    var pair_functp: (Option[List[Xov]], Option[List[Xov]]) = (None, None)

    for (handler <- handlers) {
      val (r1, w1) = handler.prog.functionalp(vars)
      pair_functp = (det_bunion(pair_functp._1, r1), det_tintersection(pair_functp._2, w1))
    }

    pair_functp
  }

}
