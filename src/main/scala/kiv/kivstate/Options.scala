/*
 * Holds a unit's boolean switches as one immutable record and converts them to and from the
 * name/value list that the options dialog uses. booloptions reads the fields by reflection in
 * declaration order. set_booloptions takes such a list back, keeps every switch it does not name,
 * and rebuilds the record through its constructor. Both depend on every field being a Boolean and
 * on the dialog using the field names.
 */
package kiv.kivstate

import kiv.util.KivType

/**
 * The switches of a unit that the user sets in the options dialog. Every switch is off by
 * default.
 */
case class Options(usebasicrulesp : Boolean = false,
                   allowonlyprovedlemmasp : Boolean = false,
                   loghistoryfortheoremsp : Boolean = false,
                   keepoldversionp : Boolean = false,
                   dontsorttheoremsinbasep : Boolean = false,
                   addSkipEevenWhenNoElse : Boolean = false,
                   useheapasgp : Boolean = false,
                   usesmt : Boolean = false,
                   usecongruenceclosurep : Boolean = false,
                   checksimpflagsp : Boolean = false,
                   checkreorderingoftlpremises : Boolean = false,
                   contextnotlrulesp : Boolean = false,
                   contextaddweakeningcommandp : Boolean = false,
                   returnpartialmatchesp : Boolean = false,
                   dontupdatestatusoneachstepp : Boolean = false,
                   // proof tree windows
                   dontshowtreesp : Boolean = false,
                   updatetreewindowp : Boolean = false,
                   dontupdateoninteractionp : Boolean = false,
                   dontrecycletreewindowp : Boolean = false,
                   tree_collapse_closed_branchesp : Boolean = false,
                   tree_collapse_symbolic_executionp : Boolean = false,
                   tree_no_reusep : Boolean = false,
                   // replay
                   replaywithextraheusp : Boolean = false,
                   replayadjusttopolymorphic : Boolean = false,
                   replayproofoldsimpp : Boolean = false,
                   replaystepsoldsimpstrongp : Boolean = false,
                   replay_userenaming : Boolean = false,
                   abortifreplayfailedp : Boolean = false,
                   // simplifier debugging
                   opt_simp_debug_success : Boolean = false,
                   opt_simp_debug_fail : Boolean = false,
                   opt_simp_debug2 : Boolean = false,
                   opt_simp_debuggin : Boolean = false,
                   opt_simp_debugging : Boolean = false,
                   opt_simp_debuginseq : Boolean = false,
                   opt_simp_debug_conds_print : Boolean = false,
                   opt_simp_debug_conds_rec : Boolean = false,
                   opt_simp_debug_conds_failed : Boolean = false,
                   opt_simp_debug_fwdconds_print : Boolean = false,
                   opt_simp_debug_fwdconds_rec : Boolean = false,
                   opt_simp_debug_fwdconds_failed : Boolean = false) extends KivType {

  /**
   * The positive form of dontupdateoninteractionp, so with the default false this is true.
   */
  def updateoninteractionp : Boolean = !dontupdateoninteractionp

  /**
   * Each setter returns a copy with only that switch changed; the caller must store the result, as
   * through Systeminfo.setSysoptions.
   */
  def set_dontshowtreesp(b : Boolean) : Options = copy(dontshowtreesp = b)
  def set_updatetreewindowp(b : Boolean) : Options = copy(updatetreewindowp = b)
  def set_dontupdateoninteractionp(b : Boolean) : Options = copy(dontupdateoninteractionp = b)
  def set_tree_collapse_closed_branchesp(b : Boolean) : Options = copy(tree_collapse_closed_branchesp = b)
  def set_tree_collapse_symbolic_executionp(b : Boolean) : Options = copy(tree_collapse_symbolic_executionp = b)
  def set_tree_no_reusep(b : Boolean) : Options = copy(tree_no_reusep = b)

  /** The switches for the options dialog, named as here. */
  def booloptions : List[Booloption] =
    // productElementNames and productIterator walk the same fields in the same order, so zip pairs
    // each name with its own value; a non-Boolean field would make the cast fail.
    productElementNames.zip(productIterator).map { case (na, v) => Booloption(na, v.asInstanceOf[Boolean]) }.toList

  /** Sets the switches that the options dialog gave back; the others stay. */
  def set_booloptions(bopts : List[Booloption]) : Options = {
    // A name given twice keeps its last value, and names matching no field are never looked up.
    val chosen = bopts.map(b => (b.name, b.value)).toMap
    // For example, a list holding only usesmt = true yields every current value with just usesmt
    // replaced.
    val values = productElementNames.zip(productIterator).map { case (na, v) => chosen.getOrElse(na, v).asInstanceOf[AnyRef] }
    // Needs Options to have one public constructor whose parameters follow the field order of
    // productElementNames.
    classOf[Options].getConstructors.head.newInstance(values.toSeq : _*).asInstanceOf[Options]
  }
}

object Options {
  def default_options : Options = Options()
}
