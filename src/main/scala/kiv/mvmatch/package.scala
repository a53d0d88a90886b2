package kiv

package object mvmatch {
  /** The bindings of the meta variables that the temporal logic rules work on. */
  type HSMatchings = mvmatch.Mv.MVMatch
}
