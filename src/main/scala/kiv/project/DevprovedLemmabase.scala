package kiv.project

trait DevprovedLemmabase { self : kiv.lemmabase.Lemmabase =>
}
