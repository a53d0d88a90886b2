/*
 * Matches and builds lists element-wise, pairing the i-th subpattern with the i-th element and
 * threading one MVMatch through them from left to right, so each element sees earlier bindings.
 * The companion lets a List[Pat[T]] stand where a Pat[List[T]] is expected.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._

import scala.reflect.ClassTag
import kiv.util.Basicfuns.fail
import CompileMatch.{gen_comp_apply_patmatch, gen_comp_patmatch}
import kiv.util.KivType
import kiv.util.Primitive

case class PatList[T: ClassTag](patlist : List[Pat[T]]) extends KivType with Pat[List[T]] {
  override def comp_apply_patmatch: (MVMatch) => List[T] = {
    // Compiled once; each call maps them over the same match, giving a list as long as patlist.
    val substfuns = patlist.map(gen_comp_apply_patmatch[T])
    (mt: MVMatch) => substfuns.map(_(mt))
  }

  override def comp_patmatch: (List[T], MVMatch) => MVMatch = {
    // Computed outside the closure, so a list of another length calls fail before any element is
    // matched.
    val len = patlist.length
    val compilefuns = patlist.map(gen_comp_patmatch[T])
    (cli:List[T], mt:MVMatch) => {
      if (len == cli.length) {
        // For patterns [p1, p2] and input [a, b] this runs p1's matcher on a with mt, then p2's
        // matcher on b with that result.
        Primitive.foldLeft2[MVMatch, (T, MVMatch) => MVMatch, T]((m:MVMatch, compilefun:(T, MVMatch) => MVMatch, y:T) => compilefun(y, m),
          mt, compilefuns,  cli)
      }
      else fail
    }
  }

  override def apply_patmatch(mt: MVMatch): List[T] = patlist.map(_.apply_patmatch(mt))

  override def patmatch(y:List[T], mt: MVMatch):MVMatch = {
    Primitive.foldLeft2[MVMatch, Pat[T], T]((m:MVMatch, x:Pat[T], y:T) => x.patmatch(y, m), mt, patlist, y)
  }

}

object PatList {
  import scala.language.implicitConversions
  implicit def toPatList[T: ClassTag](x: List[Pat[T]]): PatList[T] = PatList(x)
}
