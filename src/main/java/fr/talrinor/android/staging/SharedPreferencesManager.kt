/*
 * Wraps one private preferences file, "TalriNorPreferences", behind a single instance that is
 * created on first use. Typed overloads save and read String, Boolean and Long values by key name,
 * and clearValue removes a key. Every write goes through apply.
 */
package fr.talrinor.android.staging

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesManager private constructor(context: Context) {
   private val sharedPreferences: SharedPreferences =
       context.getSharedPreferences("TalriNorPreferences", Context.MODE_PRIVATE)

   fun saveValue(name: String, value: String) {
      val editor = sharedPreferences.edit()
      editor.putString(name, value)
      // apply writes to disk in the background. The new value can be read back at once through
      // getValue.
      editor.apply()
   }

   fun saveValue(name: String, value: Boolean) {
      val editor = sharedPreferences.edit()
      editor.putBoolean(name, value)
      editor.apply()
   }

   fun saveValue(name: String, value: Long) {
      val editor = sharedPreferences.edit()
      editor.putLong(name, value)
      editor.apply()
   }

   /**
    * Returns defaultValue when the key is absent. The nullable type follows getString, which is
    * why callers add ?: "".
    */
   fun getValue(name: String, defaultValue: String): String? {
      return sharedPreferences.getString(name, defaultValue)
   }

   /**
    * Reading a key that was saved with a different type throws ClassCastException.
    */
   fun getValue(name: String, defaultValue: Boolean): Boolean {
      return sharedPreferences.getBoolean(name, defaultValue)
   }

   fun getValue(name: String, defaultValue: Long): Long {
      return sharedPreferences.getLong(name, defaultValue)
   }

   fun clearValue(name: String) {
      val editor = sharedPreferences.edit()
      editor.remove(name)
      editor.apply()
   }

   companion object {
      private var instance: SharedPreferencesManager? = null

      /**
       * The first call builds the instance from its context. Later calls return that same instance
       * and ignore their context argument.
       */
      fun getInstance(context: Context): SharedPreferencesManager {
         if (instance == null) {
            instance = SharedPreferencesManager(context)
         }
         return instance!!
      }
   }
}
