/*
 * Holds global simplifier settings: mutable debug switches, all false at start, plus fixed limits
 * and a flag.
 */
package kiv.simplifier

object GlobalSimpOpts{

  /**
   * Each switch is a var on a singleton, so any change applies program-wide.
   */
  var simp_debug_fail = false
  var simp_debug_success = false
 var simp_debug2 = false
 var simp_debuggin = false

 var simp_debugging = false
var simp_debuginseq = false
var simp_debug_conds_print = false
var simp_debug_conds_failed = false
var simp_debug_conds_rec = false

var simp_debug_fwdconds_print = false
var simp_debug_fwdconds_failed = false
var simp_debug_fwdconds_rec = false

val simp_max_used=2000
val simp_maxlevel = 2
val maxconds_level = 3

val moveToDoneWhenNoLiterals = false

}
