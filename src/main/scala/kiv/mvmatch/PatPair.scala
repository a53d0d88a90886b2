/*
 * Matches and builds pairs with one pattern per component, matching the first before the second.
 * The companion turns a tuple of two patterns into a PatPair implicitly.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._

import scala.reflect.ClassTag
import CompileMatch.{gen_comp_apply_patmatch, gen_comp_patmatch}
import kiv.util.KivType

case class PatPair[T1:ClassTag, T2:ClassTag] (fst: Pat[T1], snd: Pat[T2]) extends KivType with Pat[(T1, T2)] {
  /**
   * Both substitution functions are compiled once; the closure applies them to the same match.
   */
  def comp_apply_patmatch : MVMatch => (T1, T2) = {
    val substf1 = gen_comp_apply_patmatch[T1](fst)
    val substf2 = gen_comp_apply_patmatch[T2](snd)
    mt:MVMatch => (substf1(mt),  substf2(mt))
  }

  // matches the first component, then the second one on the resulting match
  def comp_patmatch : ((T1, T2), MVMatch) => MVMatch = {
    val matchf1 = gen_comp_patmatch[T1](fst)
    val matchf2 = gen_comp_patmatch[T2](snd)
    (y, mt)   => matchf2(y._2, matchf1(y._1, mt))
  }

  def apply_patmatch(subst: MVMatch): (T1, T2)  = (fst.apply_patmatch(subst), snd.apply_patmatch(subst))

  /**
   * Same order as comp_patmatch: fst's result is the starting match for snd.
   */
  def patmatch(y: (T1, T2), mt: MVMatch): MVMatch = snd.patmatch(y._2, fst.patmatch(y._1, mt))
}

object PatPair {
  import scala.language.implicitConversions
  implicit def toPatPair[T1:ClassTag, T2:ClassTag](x: (Pat[T1], Pat[T2])): PatPair[T1, T2] = PatPair(x._1, x._2)
}
