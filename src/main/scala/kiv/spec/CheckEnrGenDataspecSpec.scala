package kiv.spec

trait CheckEnrGenDataspecSpec {
  this: Spec =>

  /** This specification is a subspecification of spec (one of the specifications it is built on). */
  def subspecp(spec: Spec): Option[Boolean] =
    Some(spec.sub_specs.exists(sp => (sp eq this) || (specname.nonEmpty && sp.specname == specname) || subspecp(sp).get))
}
