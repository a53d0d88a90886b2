package kiv.gui

import kiv.lemmabase.Lemmabase

/**
 * The dialogs of a theorem base, mixed into Lemmabase. The files call none of its own members:
 * the theorem dialogs are in IOFunctions.
 */
trait EditLemmabase {
  self: Lemmabase =>
}
