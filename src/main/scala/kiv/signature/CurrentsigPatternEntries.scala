/*
 * Builds a fresh signature from all pattern entries, folded in list order.
 */
package kiv.signature

import kiv.heuristic._

trait CurrentsigPatternEntries {
  self : PatternEntries =>

  def currentsig : Currentsig = 
    Currentsig.cursig_list((x : PatternEntry, cs : Currentsig) => x.cursig(cs), self.patternentries, Currentsig.empty_currentsig) 
}
