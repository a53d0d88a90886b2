package kiv.command

import kiv.spec.Spec

/** The HTML export of a specification. No member of it is called on Spec yet. */
trait HtmlSpec { self: Spec => }
