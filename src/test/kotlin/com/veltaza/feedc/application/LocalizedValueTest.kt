/*
 * Checks the order in which K.string texts are looked up. A fresh app gives the bundled text. A
 * config stored through ConfigManager overrides it, a key missing from that config falls back to
 * the bundled file, and an unknown key gives an empty string.
 */
package com.veltaza.feedc.application

import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.testing.TestApp
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizedValueTest {

    @Test
    fun textsComeFromTheConfigThenTheBundledFileThenAreEmpty() {
        TestApp.reset()
        assertEquals("Let's get started", K.string.letsGetStarted())

        ConfigManager.updateConfig(JsonParser.parseString(
            """{"version":2,"localizable":{"letsGetStarted":"Los geht's","errorCharacterMaximum":"höchstens %1${'$'}s Zeichen"}}""").asJsonObject)
        LocalizedValue.setLocalizableJson(null) // as a new process: only the stored config is left
        assertEquals("Los geht's", K.string.letsGetStarted())
        // The config's %1$s placeholder is filled with the argument 40.
        assertEquals("höchstens 40 Zeichen", K.string.errorCharacterMaximum(40))
        assertEquals("About", K.string.about())
        assertEquals("", LocalizedValue["noSuchText"])
    }
}
