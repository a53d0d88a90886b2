package kiv.project

trait SpecsSpec { self : kiv.spec.Spec =>
}
