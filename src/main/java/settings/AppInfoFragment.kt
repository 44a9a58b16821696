package settings

/** The "about the app" screen, [app.about.AboutFragment] (also named app.about.AppInfoFragment). */
typealias AppInfoFragment = app.about.AboutFragment
