package kiv

package object proofreuse {

  /** What a signature keeps to print a symbol with: its comment (Csignature's second components). */
  type Printinfo = String
}
