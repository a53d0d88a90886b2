package kiv.spec

import kiv.spec.DataASMOptions.GhostMovers

trait ApplyMorphismDataASMOption {
  this: DataASMOption =>

  /** Only GhostMovers carries variables; they are renamed, the other options stay. */
  def apply_morphism(morphism: Morphism): DataASMOption =
    this match {
      case GhostMovers(ghostvars) => GhostMovers(ghostvars.map(_.ap_morphism_xov(morphism)))
      case _ => this
    }
}
