/*
 * Orders a list of pairs topologically, or returns a cycle when the pairs contain one, and negates
 * formulas by pushing the negation inward. topsort_asm starts topsort_h with an empty order, and
 * topsort_h hands over to find_cycle once every remaining pair points at a node that still has
 * successors.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Dis, Neg}
import kiv.util._
import kiv.util.Primitive._
import kiv.util.Basicfuns._
import scala.reflect.ClassTag

object ASM {

// topsort: ((a * a) list) -> (a list * a list)
// returns an ordering of the nodes, or a cycle if the pairs contain one.

@scala.annotation.tailrec
def find_cycle[A](revpath: List[A], pali: List[(A, A)]): List[A]=   {
  // Follows a pair leading out of the newest node on the path. If no pair leaves that node, the
  // walk stops with a Typeerror.
  val next = orl(find((pa: (A, A)) => revpath.head == pa._1, pali), throw Typeerror(List("unexpected case in find-cycle", "dynamic type error in make-asmspec")))
  val pos = revpath.indexOf(next._2)
  if(pos == -1) find_cycle(next._2::revpath, pali);
  else subseq(revpath, 0, pos + 1):::List(revpath.head)
}

@scala.annotation.tailrec
def topsort_h[A: ClassTag](pali: List[(A, A)], order: List[A]): (List[A], List[A]) =
  if(pali.isEmpty) (order, Nil);
  else  {
    val greaters = fsts(pali).distinct
    // Keeps the pairs whose target is no pair's source. For (a,b),(b,c) only (b,c) qualifies, so c
    // is placed first. The next round places a before b, giving the order [a,b,c].
    val nogreaters = pali.filterNot((pa1: (A, A)) => greaters.contains(pa1._2))
    if(nogreaters.isEmpty)  {
      val fstcar = pali.head._1
      val sndcar = pali.head._2
      (Nil, if(fstcar == sndcar) List(fstcar); else find_cycle(List(sndcar, fstcar), pali.tail))
    }
    else  {
      val rest = detdifference(pali, nogreaters)
      val nomore = fsts(nogreaters).distinct.filterNot((x: A) => rest.exists((pa: (A, A)) => pa._1 == x || pa._2 == x))
      topsort_h(rest, nomore:::snds(nogreaters).distinct:::order)  }  }

def topsort_asm[A: ClassTag](pali: List[(A, A)]) = topsort_h(pali, Nil)

  // neg-fma:  calculates the negated matrix of fma, by deleting or inserting negation symbols.

def neg_fma_asm(phi: Expr): Expr =
  if(phi.negp) phi.fma;
  else if(phi.allp) Ex(phi.vl, neg_fma_asm(phi.fma));
  else if(phi.exp) All(phi.vl, neg_fma_asm(phi.fma));
  else if(phi.conp) Dis(neg_fma_asm(phi.fma1), neg_fma_asm(phi.fma2));
  else if(phi.disp) Con(neg_fma_asm(phi.fma1), neg_fma_asm(phi.fma2));
  else Neg(phi);

 }
