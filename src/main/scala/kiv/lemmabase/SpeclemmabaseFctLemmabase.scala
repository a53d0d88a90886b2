package kiv.lemmabase

/** A mixin of Lemmabase (its class extends it); no caller uses a member of it yet. */
trait SpeclemmabaseFctLemmabase { self : Lemmabase =>
}
