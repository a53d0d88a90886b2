package kiv.lemmabase

trait BeginProofLemmabase { self : Lemmabase =>
}
