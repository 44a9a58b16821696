/*
 * Serializes a CachedGoogleSession to JSON with Moshi and stores it as a string preference keyed
 * by the session's email.
 */
package com.login

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import app.prefs.PreferenceStore

class SessionTokenSaver(private val context: Context) {

    private val preferences = PreferenceStore()

    /**
     * KotlinJsonAdapterFactory lets Moshi build the session adapter by reflection over the Kotlin
     * class.
     */
    private val client = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val sessionAdapter = client.adapter(CachedGoogleSession::class.java)

    fun saveSession(session: CachedGoogleSession) {
        val json = sessionAdapter.toJson(session)
        preferences.putString(
            context = context,
            key = session.email,
            value = json
        )
    }
}
