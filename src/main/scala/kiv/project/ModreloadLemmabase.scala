package kiv.project

trait ModreloadLemmabase { self : kiv.lemmabase.Lemmabase =>
}
