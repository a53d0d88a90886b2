package kiv.project

/** A mixin of Lemmabase (its class extends it); no caller uses a member of it yet. */
trait ModreloadLemmabase { self : kiv.lemmabase.Lemmabase =>
}
