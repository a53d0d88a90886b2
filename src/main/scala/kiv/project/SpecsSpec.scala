package kiv.project

/** A mixin of Spec (its class extends it); no caller uses a member of it yet. */
trait SpecsSpec { self : kiv.spec.Spec =>
}
