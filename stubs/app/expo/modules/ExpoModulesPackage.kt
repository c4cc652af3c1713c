/*
 * Stand-in for Expo's autolinked ExpoModulesPackage (Expo's React Native glue is not in this
 * repository): the module classes come from the project's expo-module.config.json
 * (`android.modules`), as autolinking would list them.
 */
package expo.modules

import com.facebook.react.ReactPackage
import org.json.JSONObject

class ExpoModulesPackage : ReactPackage {
  val moduleClassNames: List<String> by lazy {
    val text = ExpoModulesPackage::class.java.classLoader!!
      .getResourceAsStream("expo-module.config.json")!!
      .bufferedReader().use { it.readText() }
    val modules = JSONObject(text).getJSONObject("android").getJSONArray("modules")
    List(modules.length()) { modules.getString(it) }
  }
}
