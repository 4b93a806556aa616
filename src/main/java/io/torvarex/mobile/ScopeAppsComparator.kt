package io.torvarex.mobile

import io.torvarex.mobile.apps.InstalledApp

// Orders installed apps so that those in the model's scope come first.

class ScopeAppsComparator(private val model: AppModel) : Comparator<InstalledApp> {
    /**
     * Arguments are swapped because false sorts before true; in-scope apps come first, and ties
     * keep their order under a stable sort.
     */
    override fun compare(first: InstalledApp, second: InstalledApp): Int =
        model.scopeApps.contains(second.pkg).compareTo(model.scopeApps.contains(first.pkg))
}
