package kiv.lemmabase

trait BeginProofSpeclemmabaseList { self : SpeclemmabaseList =>
}
