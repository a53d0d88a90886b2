/*
 * Tests whether a sequent's signature and variables fit within a given current signature.
 */
package kiv.signature

import kiv.proof.Seq

trait SignatureFctSeq{this : Seq =>

  def check_currentsig_seq(csig : Currentsig) : Boolean = {
    val seqsig : Currentsig = currentsig
    val seqvars = vars
    seqsig.csig_over_csigp(seqvars,csig)
  }



}
