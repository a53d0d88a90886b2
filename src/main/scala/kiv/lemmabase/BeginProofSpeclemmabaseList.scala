package kiv.lemmabase

/** A mixin of SpeclemmabaseList (its class extends it); no caller uses a member of it yet. */
trait BeginProofSpeclemmabaseList { self : SpeclemmabaseList =>
}
