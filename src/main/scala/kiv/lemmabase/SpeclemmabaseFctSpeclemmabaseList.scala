package kiv.lemmabase

trait SpeclemmabaseFctSpeclemmabaseList { self : SpeclemmabaseList =>
}
