package kiv.prog

/**
 * Mixed into Lemmagoal; no file names a member of it yet.
 */
trait RemoveAnnotationsLemmagoal { self: kiv.lemmabase.Lemmagoal => }
