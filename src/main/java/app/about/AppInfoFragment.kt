package app.about

/**
 * The "about the app" screen opened from the registration screen. It is the same screen that the
 * region sign-in opens under the tag "App Info": [AboutFragment].
 */
typealias AppInfoFragment = AboutFragment
