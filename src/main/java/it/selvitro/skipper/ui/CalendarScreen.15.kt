package it.selvitro.skipper.ui
