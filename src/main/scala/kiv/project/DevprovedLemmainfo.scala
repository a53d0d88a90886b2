package kiv.project

/** A mixin of Lemmainfo0 (its class extends it); no caller uses a member of it yet. */
trait DevprovedLemmainfo { self : kiv.lemmabase.Lemmainfo0 =>
}
