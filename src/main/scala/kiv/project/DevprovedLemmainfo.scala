package kiv.project

trait DevprovedLemmainfo { self : kiv.lemmabase.Lemmainfo0 =>
}
