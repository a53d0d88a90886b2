package kiv.simplifier

import kiv.rewrite.Simpllist

/**
 * The rules of a Simpllist are generated in kiv.rewrite.MtermFctSimpllist, so this trait declares
 * no members and mixing it in adds nothing.
 */
trait GenerateRulesSimpllist { self: Simpllist => }
