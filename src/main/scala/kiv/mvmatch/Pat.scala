package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch

/**
 * A pattern for objects of type T, with meta variables. It matches an object (binding its meta
 * variables in a match) and is instantiated by a match; both ways come plain and compiled (the
 * pattern taken apart once, the returned function applied to many objects or matches).
 */
trait Pat[T] {
  def apply_patmatch(subst : MVMatch) : T
  def patmatch(obj : T, matcher : MVMatch) : MVMatch
  def comp_apply_patmatch : MVMatch => T
  def comp_patmatch : (T, MVMatch) => MVMatch
}
