package kiv.gui

import kiv.spec.TheoremList

/**
 * The editing side of a theorem list, mixed into TheoremList. The files call none of its members.
 */
trait EditTheoremList {
  self: TheoremList =>
}
