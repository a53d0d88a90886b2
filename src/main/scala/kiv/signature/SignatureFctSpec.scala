/*
 * Builds a specification's current signature by joining its own signature with the predefined one.
 */
package kiv.signature

import kiv.spec._
import SigdefConstrs._

trait SignatureFctSpec {this:Spec =>
  def currentsig: Currentsig =
    specsignature.rawsignature_union(predef_sig).toCurrentsig
}
