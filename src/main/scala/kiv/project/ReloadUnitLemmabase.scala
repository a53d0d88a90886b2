package kiv.project

trait ReloadUnitLemmabase { self : kiv.lemmabase.Lemmabase =>
}
