package kiv.lemmabase

trait SpeclemmabaseFctLemmabase { self : Lemmabase =>
}
