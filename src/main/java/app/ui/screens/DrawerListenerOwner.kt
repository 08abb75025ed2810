package app.ui.screens

import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment

/** Holds the navigation drawer whose menu-selection callbacks a NotifyListenerTask notifies. */
internal interface DrawerListenerOwner {
    val fragment: NavigationDrawerFragment
}
