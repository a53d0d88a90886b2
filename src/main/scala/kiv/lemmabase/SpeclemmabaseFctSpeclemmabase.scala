package kiv.lemmabase

trait SpeclemmabaseFctSpeclemmabase { self : Speclemmabase =>
}
