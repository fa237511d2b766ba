/*
 * Each shortcut pushes one Route onto App's stack. Studios and tags become Filtered scene lists
 * titled by their name.
 */
package com.mo.vault

// Navigation callbacks plus shortcuts for the common destinations.
class Nav(val push: (Route) -> Unit, val back: () -> Unit) {
    fun toScene(id: String) = push(Route.Scene(id))
    fun toPerformer(id: String, name: String) = push(Route.Performer(id, name))
    fun toStudio(id: String, name: String) = push(Route.Filtered(name, studioFilter(id)))
    fun toTag(id: String, name: String) = push(Route.Filtered(name, tagFilter(id)))
}
