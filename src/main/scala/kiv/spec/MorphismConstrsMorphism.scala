/*
 * Views of the morphism's renaming list by kind, recomputed by filtering symrenlist on every call
 * and keeping its order.
 */
package kiv.spec

import kiv.util.ScalaExtensions._

trait MorphismConstrsMorphism { this: Morphism =>
  def sortrenlist : List[Sortren] = symrenlist.filterType[Sortren]
  def oprenlist : List[Symren] = symrenlist.filter (x => x.oprenp || x.extoprenp)
  def procrenlist : List[Procren] = symrenlist.filterType[Procren]
  def varrenlist : List[Varren] = symrenlist.filterType[Varren] }
