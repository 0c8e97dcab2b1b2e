/*
 * Two-value enum saying whether the user is logged out or logged in.
 */
package it.selvitro.skipper.data

enum class AuthState { LoggedOut, LoggedIn }
