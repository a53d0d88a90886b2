package kiv.command

import kiv.spec.Spec

/** The display of a specification's sequents. No member of it is called on Spec yet. */
trait ShowseqSpec { self: Spec => }
