package kiv.project

trait ReloadLemmabase { self : kiv.lemmabase.Lemmabase =>
}
