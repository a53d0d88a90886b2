package kiv.lemmabase

trait TocosiLemmabase { self : Lemmabase =>
}
