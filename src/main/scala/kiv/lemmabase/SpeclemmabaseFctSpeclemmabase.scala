package kiv.lemmabase

/** A mixin of Speclemmabase (its class extends it); no caller uses a member of it yet. */
trait SpeclemmabaseFctSpeclemmabase { self : Speclemmabase =>
}
